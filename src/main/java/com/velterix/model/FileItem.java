/*
 * Holds a listed file's six text fields, all starting empty, through setters only, so none can be
 * read back through this class.
 */
package com.velterix.model;

/**
 * A file entry of a design listing.
 */
public class FileItem {

	private String name = "";
	private String uptime = "";
	private String file = "";
	private String thumb = "";
	/**
	 * md5 is stored as given, with no check on its length or case.
	 */
	private String md5 = "";
	private String map = "";

	public void setName(String name) {
		this.name = name;
	}

	public void setUptime(String uptime) {
		this.uptime = uptime;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setMap(String map) {
		this.map = map;
	}
}
