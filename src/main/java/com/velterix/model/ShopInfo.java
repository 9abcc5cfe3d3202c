package com.velterix.model;

/**
 * A shop selling a goods item. salePrice is the shop price, or the event price where the reply gives one.
 */
public class ShopInfo {

	/**
	 * Fields start as empty strings. salePrice stays text, with no number parsing here, and id has
	 * a setter but no getter.
	 */
	private String id = "";
	private String name = "";
	private String address = "";
	private String salePrice = "";
	private String actionId = "";

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(String salePrice) {
		this.salePrice = salePrice;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}
}
