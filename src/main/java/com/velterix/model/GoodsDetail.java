/*
 * Holds one goods item's texts and prices as strings that start empty, plus two lists made with
 * the object and never replaced, so getImageUrls and getProperties never return null.
 */
package com.velterix.model;

import java.util.ArrayList;

/**
 * A goods item's detail; getImageUrls() and getProperties() are live lists the parser fills.
 */
public class GoodsDetail {

	private String id = "";
	private String title = "";
	/**
	 * referencePrice has only a setter, so it cannot be read back through this class.
	 */
	private String referencePrice = "";
	/**
	 * lowestPrice and maxPrice are text, so compare them only after parsing.
	 */
	private String lowestPrice = "";
	private String maxPrice = "";
	/**
	 * Entries keep their insertion order, and duplicates are not removed.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();
	private ArrayList<PropertyItem> properties = new ArrayList<PropertyItem>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setReferencePrice(String referencePrice) {
		this.referencePrice = referencePrice;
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

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public ArrayList<PropertyItem> getProperties() {
		return properties;
	}
}
