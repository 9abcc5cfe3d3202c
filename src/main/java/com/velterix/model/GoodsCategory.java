/*
 * Holds one top goods category's id, name and goods count as strings that start empty; goodsNum
 * needs parsing before arithmetic.
 */
package com.velterix.model;

/**
 * A top goods category (goods_category_id, goods_category_name, goods_num).
 */
public class GoodsCategory {

	private String id = "";
	private String name = "";
	private String goodsNum = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGoodsNum() {
		return goodsNum;
	}

	public void setGoodsNum(String goodsNum) {
		this.goodsNum = goodsNum;
	}
}
