package com.velterix.network.http;

import android.content.Context;

import java.util.Map;

/**
 * A request made by RequestManager.createRequest and filled in by the caller. A POST sends its
 * params as a form, or as multipart/form-data together with its files when it has any.
 */
public class HttpRequest {

	/**
	 * NOMAL_GET and DOWN_GET both send a plain GET; RequestManager returns the body as a String
	 * for the first and as bytes for the second.
	 */
	public enum HttpMethod {
		POST, NOMAL_GET, DOWN_GET
	}

	private HttpMethod method;
	/**
	 * RequestManager.cancel compares this with equals; a request whose tag is null can never be
	 * cancelled.
	 */
	private Object tag;
	private String url;
	private Map<String, String> params;
	private Map<String, ?> files;
	private Context context;

	/**
	 * Package-private, so requests are made through RequestManager.createRequest.
	 */
	HttpRequest(HttpMethod method) {
		this.method = method;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * The files to upload, by form field name; each value is a java.io.File.
	 */
	public Map<String, ?> getFiles() {
		return files;
	}

	public void setFiles(Map<String, ?> files) {
		this.files = files;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
