package com.velterix.model;

import java.util.ArrayList;

/**
 * A recommended template; getTemplates() is the live list the parser fills.
 */
public class GoodsMode {

	private String id = "";
	private String name = "";
	/**
	 * Starts empty and is never replaced, since there is no setter; callers add templates to this
	 * list.
	 */
	private ArrayList<TemplateGoods> templates = new ArrayList<TemplateGoods>();

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<TemplateGoods> getTemplates() {
		return templates;
	}
}
