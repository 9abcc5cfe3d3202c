/*
 * Holds the id, title, story, plate map and url of a share reply as strings. Each starts empty, so
 * a field that was never set reads as "" rather than null. The setters store values unchanged.
 */
package com.velterix.model.share;

/**
 * The reply of the 360° share upload.
 */
public class ShareInfo {

	private String id = "";
	private String title = "";
	private String story = "";
	private String plateMap = "";
	private String url = "";

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStory() {
		return story;
	}

	public void setStory(String story) {
		this.story = story;
	}

	public String getPlateMap() {
		return plateMap;
	}

	public void setPlateMap(String plateMap) {
		this.plateMap = plateMap;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
