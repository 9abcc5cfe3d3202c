package com.velterix.model;

/**
 * A house type of a building (house_type_id, house_type_name).
 */
public class HouseUnit {

	/**
	 * Both fields start as empty strings until a setter runs.
	 */
	private String id = "";
	private String name = "";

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
}
