/*
 * Carries one design's descriptive text, plan images and scene-file names as independent strings
 * that each start empty; no setter derives one field from another.
 */
package com.velterix.model;

/**
 * A design (whole-house scene or single room). solutionNo names its folder under
 * AppUtils.getScenesDir(); tw4 is its scene file there ("x.tw4") and tw4Name the scene's id ("x");
 * tw4Url is where a saved scene downloads from and customName ("custom_" + tw4Name) the saved
 * scene's file without ".wnw". houseType is the plate type (e.g. 三室两厅), imageUrl the main
 * thumbnail, houseMap and solutionMap the plan images.
 */
public class DesignSolution {

	private String solutionNo = "";
	private String title = "";
	private String imageUrl = "";
	private String buildingName = "";
	private String houseName = "";
	private String houseType = "";
	/**
	 * area is text kept as received, so parse it before any sums.
	 */
	private String area = "";
	private String designerName = "";
	private String owner = "";
	private String majorStory = "";
	private String script = "";
	private String suitableName = "";
	private String style = "";
	/**
	 * rooms and halls are separate text counts; setHouseType does not update them, so they can
	 * disagree with the plate type string.
	 */
	private String rooms = "";
	private String halls = "";
	private String houseMap = "";
	private String solutionMap = "";
	/**
	 * tw4, tw4Name and customName are kept in step only by the caller: setting tw4Name to "hall2"
	 * leaves the other two as they were, so tw4 must also be set to "hall2.tw4" and customName to
	 * "custom_hall2".
	 */
	private String tw4 = "";
	private String tw4Name = "";
	/**
	 * tw4Url starts empty like every other field, so check it before using it as a download
	 * address.
	 */
	private String tw4Url = "";
	/**
	 * customName lacks the ".wnw" suffix, so "custom_hall2" becomes the file "custom_hall2.wnw";
	 * TW4Parser falls back to the first ".wnw" file only when the folder has no ".tw4" file.
	 */
	private String customName = "";

	public String getSolutionNo() {
		return solutionNo;
	}

	public void setSolutionNo(String solutionNo) {
		this.solutionNo = solutionNo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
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

	public String getHouseType() {
		return houseType;
	}

	public void setHouseType(String houseType) {
		this.houseType = houseType;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getDesignerName() {
		return designerName;
	}

	public void setDesignerName(String designerName) {
		this.designerName = designerName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getMajorStory() {
		return majorStory;
	}

	public void setMajorStory(String majorStory) {
		this.majorStory = majorStory;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getSuitableName() {
		return suitableName;
	}

	public void setSuitableName(String suitableName) {
		this.suitableName = suitableName;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getRooms() {
		return rooms;
	}

	public void setRooms(String rooms) {
		this.rooms = rooms;
	}

	public String getHalls() {
		return halls;
	}

	public void setHalls(String halls) {
		this.halls = halls;
	}

	public String getHouseMap() {
		return houseMap;
	}

	public void setHouseMap(String houseMap) {
		this.houseMap = houseMap;
	}

	public String getSolutionMap() {
		return solutionMap;
	}

	public void setSolutionMap(String solutionMap) {
		this.solutionMap = solutionMap;
	}

	public String getTw4() {
		return tw4;
	}

	/**
	 * Stores the value only; it neither checks for the ".tw4" suffix nor touches tw4Name.
	 */
	public void setTw4(String tw4) {
		this.tw4 = tw4;
	}

	public String getTw4Name() {
		return tw4Name;
	}

	public void setTw4Name(String tw4Name) {
		this.tw4Name = tw4Name;
	}

	public String getTw4Url() {
		return tw4Url;
	}

	public void setTw4Url(String tw4Url) {
		this.tw4Url = tw4Url;
	}

	public String getCustomName() {
		return customName;
	}

	/**
	 * No prefix is added here, so pass the whole "custom_" name.
	 */
	public void setCustomName(String customName) {
		this.customName = customName;
	}
}
