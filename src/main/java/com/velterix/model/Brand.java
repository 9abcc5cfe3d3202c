/*
 * Holds one goods type's id, name, icon URL and count, all as strings that start empty.
 */
package com.velterix.model;

/**
 * A goods type inside a CategoryGroup (goods_type_id, goods_type_name, goods_type_icon, num).
 */
public class Brand {

	private String id = "";
	private String name = "";
	private String imageUrl = "";
	/**
	 * num stays text, so parse it before any arithmetic; an unset num is "".
	 */
	private String num = "";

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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}
}
