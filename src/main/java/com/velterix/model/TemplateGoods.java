/*
 * Holds one goods entry of a template as strings: mode id, goods id, site, title, subtitle, price
 * and image. The price stays text and is not parsed as a number. Every field starts as an empty
 * string until its setter runs.
 */
package com.velterix.model;

/**
 * A goods item of a recommended template (GoodsMode).
 */
public class TemplateGoods {

	private String modeId = "";
	private String goodsId = "";
	private String site = "";
	private String title = "";
	private String subtitle = "";
	private String price = "";
	private String image = "";

	public void setModeId(String modeId) {
		this.modeId = modeId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
