/*
 * Holds a user's profile as plain strings: id, username, token, head image URL, login time, email,
 * mobile and openid. Each starts empty, so a field that was never set reads as "" rather than
 * null. Values are stored as given; the login time is not parsed and the email and mobile are not
 * checked.
 */
package com.velterix.model;

/**
 * The logged-in user's profile as ApiClient.fetchUserInfo reads it.
 */
public class RichTextInfo {

	private String id = "";
	private String username = "";
	private String token = "";
	private String headImgUrl = "";
	private String loginTime = "";
	private String email = "";
	private String mobile = "";
	private String openid = "";

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}
}
