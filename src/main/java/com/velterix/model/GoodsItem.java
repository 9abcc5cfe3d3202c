package com.velterix.model;

/**
 * A goods item of a list. partnerCount is the number of shops selling it; price is the event price and
 * originPrice the unit price; actionType is the number of its events (1 opens that event, more list them)
 * and actionId the event's id.
 */
public class GoodsItem {

	/**
	 * All fields start as "", so a GoodsItem never hands out null unless a setter was given it.
	 */
	private String goodsId = "";
	private String name = "";
	private String imageUrl = "";
	/**
	 * A count of shops kept as text; parse it before comparing.
	 */
	private String partnerCount = "";
	private String lowestPrice = "";
	private String maxPrice = "";
	/**
	 * price is the event price and originPrice the unit price, both text. lowestPrice and maxPrice
	 * hold the range as text too.
	 */
	private String price = "";
	private String originPrice = "";
	private String actionId = "";
	/**
	 * Number of events as text. "1" opens the single event named by actionId; a larger count lists
	 * the events instead.
	 */
	private String actionType = "";
	private String status = "";

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPartnerCount() {
		return partnerCount;
	}

	public void setPartnerCount(String partnerCount) {
		this.partnerCount = partnerCount;
	}

	public String getLowestPrice() {
		return lowestPrice;
	}

	public void setLowestPrice(String lowestPrice) {
		this.lowestPrice = lowestPrice;
	}

	public String getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(String maxPrice) {
		this.maxPrice = maxPrice;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getOriginPrice() {
		return originPrice;
	}

	public void setOriginPrice(String originPrice) {
		this.originPrice = originPrice;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
