/*
 * Holds one event's values as set through its setters; every text field starts as an empty string
 * and state starts as 0, so the getters return "" rather than null until a setter stores something
 * else.
 */
package com.velterix.model;

/**
 * An event ("activity") as XmlListParser.parseActivities reads it. status is the server's "2"/"3"/"4"
 * (not started / running / ended); state is the sign-up state ActionInfoActivity works out itself.
 * registrationTime and signEndTime open and close the sign-up; signupFlag "1" offers sign-up.
 */
public class ActionItem {

	private String id = "";
	private String title = "";
	private String imageUrl = "";
	private String address = "";
	private String phone = "";
	private String script = "";
	private String majorContent = "";
	private String storeName = "";
	private String code = "";
	/**
	 * All four time fields are stored unparsed with no format check, and an unset one is "".
	 */
	private String startTime = "";
	private String endTime = "";
	private String registrationTime = "";
	private String signEndTime = "";
	/**
	 * status is kept as the server's text code, so compare it as a string such as "3", not as a
	 * number.
	 */
	private String status = "";
	/**
	 * signupNum and maxNum stay text, so any sum or comparison needs parsing first, and an unset
	 * one is "", which Integer.parseInt rejects.
	 */
	private String signupNum = "";
	private String signupFlag = "";
	private String maxNum = "";
	/**
	 * state is the only int field; setState stores the value exactly as given, and nothing in this
	 * class derives it from status or from the sign-up times.
	 */
	private int state = 0;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getMajorContent() {
		return majorContent;
	}

	public void setMajorContent(String majorContent) {
		this.majorContent = majorContent;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getRegistrationTime() {
		return registrationTime;
	}

	public void setRegistrationTime(String registrationTime) {
		this.registrationTime = registrationTime;
	}

	public String getSignEndTime() {
		return signEndTime;
	}

	public void setSignEndTime(String signEndTime) {
		this.signEndTime = signEndTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSignupNum() {
		return signupNum;
	}

	public void setSignupNum(String signupNum) {
		this.signupNum = signupNum;
	}

	public String getSignupFlag() {
		return signupFlag;
	}

	public void setSignupFlag(String signupFlag) {
		this.signupFlag = signupFlag;
	}

	public String getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(String maxNum) {
		this.maxNum = maxNum;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
