package com.velterix.network.http;

/**
 * The answer to a request sent through RequestManager, delivered on the main thread. T is String
 * for NOMAL_GET and POST, and byte[] for DOWN_GET.
 */
public abstract class ResponseCallback<T> {

	/**
	 * Called on the main thread, and for one request never together with onFailure.
	 */
	public abstract void onSuccess(T response);

	public abstract void onFailure(String message);
}
