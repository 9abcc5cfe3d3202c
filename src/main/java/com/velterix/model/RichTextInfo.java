package com.velterix.model;

/**
 * The logged-in user's profile as ApiClient.fetchUserInfo reads it: id in title, username in description,
 * token in subtitle, headimgurl in summary, loginTime in footer, email in content, mobile in remark, openid in note.
 */
public class RichTextInfo {

	private String title = "";
	private String description = "";
	private String subtitle = "";
	private String summary = "";
	private String footer = "";
	private String content = "";
	private String remark = "";
	private String note = "";

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
