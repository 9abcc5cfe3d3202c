package com.velterix.network.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velterix.ServerTestBase;
import com.velterix.common.MyApplication;
import com.velterix.location.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

/** RequestManager's GET, form and multipart POST, download and cancel against the stand-in server. */
public class RequestManagerTest extends ServerTestBase {

	/** Sends the request and waits for its callback: {body or bytes, failure message}. */
	private Object[] send(HttpRequest.HttpMethod method, String url, Map<String, String> params, Map<String, ?> files)
			throws Exception {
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
		return new JSONObject((String) send(method, url, params, files)[0]);
	}

	private static String xml(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		assertTrue(body, m.find());
		return m.group(1);
	}

	/** Logs in by SMS code with plain GETs; returns the params a signed-in caller adds. */
	private Map<String, String> logIn(String phone) throws Exception {
		String boss = MyApplication.bossUrl;
		send(HttpRequest.HttpMethod.NOMAL_GET, boss + "VerificationCode?" + AppUtils.getRequestParams() + "&shoujihao=" + phone, null, null);
		String body = (String) send(HttpRequest.HttpMethod.NOMAL_GET, boss + "VerificationUser?" + AppUtils.getRequestParams()
				+ "&code=" + server.lastCode(phone) + "&shoujihao=" + phone, null, null)[0];
		Map<String, String> params = AppUtils.getParamMap();
		params.put("uid", xml(body, "uid"));
		params.put("token", xml(body, "token"));
		params.put("type", "2");
		return params;
	}

	private File file(String name, byte[] bytes) throws Exception {
		File file = new File(AppUtils.getTempDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	@Test
	public void savedSceneIsUploadedListedDownloadedAndDeleted() throws Exception {
		Map<String, String> params = logIn("13900000001");
		byte[] scene = "scene D1001\r\n--not a boundary\r\n".getBytes("UTF-8");
		params.put("goods_ids", "1001_1003");
		params.put("designId", "D1001");
		params.put("upfile", "upfile");
		Map<String, File> files = new HashMap<String, File>();
		files.put("upfile", file("custom_sunshine_a.wnw", scene));
		assertEquals("0", json(HttpRequest.HttpMethod.POST, MyApplication.bossUrl + "userMatchDesign?", params, files).getString("status"));

		String auth = "&uid=" + params.get("uid") + "&token=" + params.get("token") + "&type=2";
		JSONObject list = json(HttpRequest.HttpMethod.NOMAL_GET, MyApplication.bossUrl + "userMatchDesignList?" + AppUtils.getRequestParams() + auth, null, null);
		JSONObject match = list.getJSONArray("matchs").getJSONObject(0);
		assertEquals("1001_1003", match.getString("goods_ids"));
		assertArrayEquals(scene, (byte[]) send(HttpRequest.HttpMethod.DOWN_GET, match.getString("tw4"), null, null)[0]);

		json(HttpRequest.HttpMethod.NOMAL_GET, MyApplication.bossUrl + "deleteUserMatchDesign?" + AppUtils.getRequestParams() + auth
				+ "&match_id=" + match.getString("id"), null, null);
		list = json(HttpRequest.HttpMethod.NOMAL_GET, MyApplication.bossUrl + "userMatchDesignList?" + AppUtils.getRequestParams() + auth, null, null);
		assertEquals(0, list.getJSONArray("matchs").length());
	}

	@Test
	public void avatarFeedbackAnd360ShareAreUploaded() throws Exception {
		Map<String, String> params = logIn("13900000002");
		byte[] png = (byte[]) send(HttpRequest.HttpMethod.DOWN_GET, MyApplication.bossUrl + "files/img/design_D1001.png", null, null)[0];
		assertEquals('P', png[1]); // a placeholder PNG
		Map<String, File> files = new HashMap<String, File>();
		files.put("upfile", file("my_icon.jpg", png));
		JSONObject head = json(HttpRequest.HttpMethod.POST, MyApplication.baseUrl + "UploadHeadImg", params, files);
		assertArrayEquals(png, (byte[]) send(HttpRequest.HttpMethod.DOWN_GET, head.getString("headimgurl"), null, null)[0]);

		Map<String, String> form = AppUtils.getParamMap();
		form.put("type", "2");
		form.put("content", "场景加载太慢 & 卡顿");
		form.put("email", "a@b.cn");
		assertEquals("0", json(HttpRequest.HttpMethod.POST, MyApplication.baseUrl + "userFeedback?", form, null).getString("status"));
		assertEquals("场景加载太慢 & 卡顿", server.feedbacks().get(0).get("content"));

		File zip = file("file360.zip", new byte[] { 'P', 'K', 3, 4, 0, (byte) 0xff, 13, 10 });
		files.put("upfile", zip);
		Map<String, String> share = new HashMap<String, String>();
		share.put("designId", "D1002");
		share.put("mmd5", AppUtils.md5OfFile(zip));
		share.put("type", "2");
		JSONObject shared = json(HttpRequest.HttpMethod.POST, MyApplication.d360Url, share, files);
		assertEquals("阳光花园B户型·现代简约", shared.getString("design_title"));
		assertTrue(new String((byte[]) send(HttpRequest.HttpMethod.DOWN_GET, shared.getString("url"), null, null)[0], "UTF-8")
				.contains("阳光花园B户型"));
		share.put("mmd5", "0");
		assertEquals("1", json(HttpRequest.HttpMethod.POST, MyApplication.d360Url, share, files).getString("status"));
	}

	@Test
	public void failuresReachOnFailureAndCancelledRequestsAreDropped() throws Exception {
		assertEquals("HTTP 404", send(HttpRequest.HttpMethod.NOMAL_GET, MyApplication.bossUrl + "noSuchThing?", null, null)[1]);
		ServerSocket socket = new ServerSocket(0);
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
		RequestManager.getInstance().cancel("Request_rooms");
		JSONObject rooms = json(HttpRequest.HttpMethod.NOMAL_GET, request.getUrl(), null, null); // the same request, untagged
		assertEquals("客厅", rooms.getJSONArray("roomlist").getJSONObject(0).getString("room_dic"));
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(dropped[0]);
	}
}
