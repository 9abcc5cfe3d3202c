package com.velterix.model;

import java.util.ArrayList;

/**
 * A building with its house types; getUnits() is the live list the parser fills.
 */
public class BuildingGroup {

	private String id = "";
	private String name = "";
	private ArrayList<HouseUnit> units = new ArrayList<HouseUnit>();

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

	/**
	 * Returns the list itself, not a copy. There is no setter, so it is never null, and adding to
	 * it changes this group.
	 */
	public ArrayList<HouseUnit> getUnits() {
		return units;
	}
}
