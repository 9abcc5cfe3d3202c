/*
 * Checks RequestManager's failure path and its cancel by tag. The send helper builds a request
 * with createRequest, sends it, and collects either the success value or the failure message into
 * a two-slot array. A 404 and a refused connection both reach onFailure, while a request cancelled
 * by tag right after sending delivers nothing.
 */
package com.velterix.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.location.AppUtils;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** RequestManager's failures and cancel against the stand-in server (its uploads and downloads run in the screens' tests). */
public class RequestManagerTest extends ServerTestBase {

	/** Sends the request and waits for its callback: {body or bytes, failure message}. */
	private Object[] send(HttpRequest.HttpMethod method, String url, Map<String, String> params, Map<String, ?> files)
			throws Exception {
		// Slot 0 takes the success value and slot 1 the failure message; waiting ends when either
		// slot is set.
		final Object[] result = new Object[2];
		HttpRequest request = RequestManager.getInstance().createRequest(method);
		request.setUrl(url);
		request.setParams(params);
		request.setFiles(files);
		RequestManager.getInstance().send(request, new ResponseCallback<Object>() {
			@Override
			public void onSuccess(Object response) {
				result[0] = response;
			}

			@Override
			public void onFailure(String message) {
				result[1] = message;
			}
		});
		waitFor(() -> result[0] != null || result[1] != null);
		return result;
	}

	private JSONObject json(HttpRequest.HttpMethod method, String url, Map<String, String> params, Map<String, ?> files)
			throws Exception {
		// This helper assumes success: it casts the body in slot 0 to String, so a failed request
		// leaves null there and the JSONObject constructor throws.
		return new JSONObject((String) send(method, url, params, files)[0]);
	}

	@Test
	public void failuresReachOnFailureAndCancelledRequestsAreDropped() throws Exception {
		// An unknown path on the server reaches onFailure with the status written as "HTTP 404".
		assertEquals("HTTP 404", send(HttpRequest.HttpMethod.NOMAL_GET, MyApplication.bossUrl + "noSuchThing?", null, null)[1]);
		ServerSocket socket = new ServerSocket(0);
		// A freshly closed port gives a URL whose connection is refused; only the presence of a
		// failure message is checked, not its text.
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/api/getRoomList?type=2";
		socket.close();
		assertTrue(send(HttpRequest.HttpMethod.NOMAL_GET, closed, null, null)[1] != null);

		final Object[] dropped = new Object[1];
		HttpRequest request = RequestManager.getInstance().createRequest(HttpRequest.HttpMethod.NOMAL_GET);
		request.setUrl(MyApplication.bossUrl + "getRoomList?" + AppUtils.getRequestParams() + "&type=2");
		request.setTag("Request_rooms");
		RequestManager.getInstance().send(request, new ResponseCallback<String>() {
			@Override
			public void onSuccess(String response) {
				dropped[0] = response;
			}

			@Override
			public void onFailure(String message) {
				dropped[0] = message;
			}
		});
		// The request is cancelled straight after send, before a reply can arrive.
		RequestManager.getInstance().cancel("Request_rooms");
		JSONObject rooms = json(HttpRequest.HttpMethod.NOMAL_GET, request.getUrl(), null, null); // the same request, untagged
		assertEquals("客厅", rooms.getJSONArray("roomlist").getJSONObject(0).getString("room_dic"));
		// The sleep and the waitFor give any late callback from the cancelled request time to
		// arrive before dropped is checked to still be null.
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(dropped[0]);
	}
}
