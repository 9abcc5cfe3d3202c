/*
 * Holds one recommended house entry as four strings, which parseHouseItems fills from
 * house_type_id, building_name, house_name and house_img. Every field starts as an empty string,
 * so one that was never set reads as "" rather than null.
 */
package com.velterix.model;

/**
 * A recommended house type on the home tab.
 */
public class HouseItem {

	private String id = "";
	private String buildingName = "";
	private String houseName = "";
	private String imageUrl = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBuildingName() {
		return buildingName;
	}

	public void setBuildingName(String buildingName) {
		this.buildingName = buildingName;
	}

	public String getHouseName() {
		return houseName;
	}

	public void setHouseName(String houseName) {
		this.houseName = houseName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
