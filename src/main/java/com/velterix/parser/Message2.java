/*
 * ORMLite entity for rows of the kee_notify table: a notification with action id, content, time,
 * read flag, title and owning user id. Getters pass the stored strings through Html.fromHtml and
 * return its plain text, so markup is removed and entities are decoded on every read.
 */
package com.velterix.parser;

import android.text.Html;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "kee_notify")
public class Message2 {

	@DatabaseField(generatedId = true, columnName = "id")
	private int id;

	@DatabaseField(columnName = "notify_action_id")
	private String actionId = "";

	@DatabaseField(columnName = "notify_content")
	private String content = "";

	@DatabaseField(columnName = "notify_time")
	private String time = "";

	/**
	 * Stored as text; new messages start as "0", and setFlag and getFlag write and read this
	 * column.
	 */
	@DatabaseField(columnName = "notify_isreaded")
	private String isRead = "0";

	@DatabaseField(columnName = "notify_title")
	private String title = "";

	@DatabaseField(columnName = "notify_user_id")
	private int userId = -1;

	public String getActionId() {
		return Html.fromHtml(actionId).toString();
	}

	public void setFlag(String isRead) {
		this.isRead = isRead;
	}

	public String getContent() {
		return Html.fromHtml(content).toString();
	}

	public String getFlag() {
		return Html.fromHtml(isRead).toString();
	}

	public String getTime() {
		return Html.fromHtml(time).toString();
	}

	public int getUid() {
		return userId;
	}

}
