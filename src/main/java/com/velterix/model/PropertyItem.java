/*
 * Holds one property row's id, name and value as strings. Each starts empty, so a field that was
 * never set reads as "" rather than null.
 */
package com.velterix.model;

/**
 * One name/value row of a goods item's properties.
 */
public class PropertyItem {

	private String id = "";
	private String name = "";
	private String value = "";

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
