package com.velterix.model;

import java.util.ArrayList;

/**
 * A goods category with its goods types; getBrands() is the live list the parser fills.
 */
public class CategoryGroup {

	private String id = "";
	private String name = "";
	private String goodsNum = "";
	private ArrayList<Brand> brands = new ArrayList<Brand>();

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGoodsNum() {
		return goodsNum;
	}

	public void setGoodsNum(String goodsNum) {
		this.goodsNum = goodsNum;
	}

	/**
	 * The list itself, not a copy. There is no setter, so it is never null; the parser appends
	 * goods types to it in place.
	 */
	public ArrayList<Brand> getBrands() {
		return brands;
	}
}
