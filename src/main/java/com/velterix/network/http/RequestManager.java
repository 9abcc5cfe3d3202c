/*
 * Runs HTTP requests on a shared pool of three background threads and reports each result on the
 * main thread. send() records a Task in the shared tasks list and queues it. The Task calls
 * execute(), which writes a form or multipart body for POST, requires status 200 and reads the
 * whole body. The outcome is then posted to the main looper, where the Task leaves the list and
 * its callback fires unless cancel() has flagged it first.
 */
package com.velterix.network.http;

import android.os.Handler;
import android.os.Looper;

import com.velterix.common.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends HttpRequests on background threads and hands the answers to their ResponseCallback on
 * the main thread. NOMAL_GET and POST answer with the body as a String, DOWN_GET with the body's
 * bytes. Only an HTTP 200 counts as success; anything else, or an I/O error, reaches onFailure.
 * cancel(tag) drops every pending request whose tag equals the given one: its callback is not
 * called any more.
 */
public class RequestManager {

	private static final String TAG = "RequestManager";
	/**
	 * Milliseconds, applied separately to the connect phase and to each read, so a slow download
	 * can take longer than 10 s in total.
	 */
	private static final int TIMEOUT = 10000;
	private static RequestManager instance;

	/**
	 * With at most three requests running at once, any further tasks wait in the executor's queue.
	 * Daemon threads do not keep the process alive.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "RequestManager");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Bound to the main looper, so every callback runs on the UI thread whichever worker finished
	 * the request.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds each task from send() until its result is handled on the main thread. Every access
	 * locks on the list itself.
	 */
	private final List<Task> tasks = new ArrayList<Task>();

	public static synchronized RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	public HttpRequest createRequest(HttpRequest.HttpMethod method) {
		return new HttpRequest(method);
	}

	/**
	 * The task is added to the list before it is queued, so cancel() finds it even if it has not
	 * started yet.
	 */
	public <T> void send(HttpRequest request, ResponseCallback<T> callback) {
		Task task = new Task(request, callback);
		synchronized (tasks) {
			tasks.add(task);
		}
		executor.execute(task);
	}

	/**
	 * Sets a flag only: the connection keeps running and just its callback is skipped. Tasks with
	 * a null tag never match, and cancel(null) flags nothing.
	 */
	public void cancel(Object tag) {
		synchronized (tasks) {
			for (Task task : tasks) {
				Object taskTag = task.request.getTag();
				if (taskTag != null && taskTag.equals(tag)) {
					task.cancelled = true;
				}
			}
		}
	}

	private class Task implements Runnable {
		final HttpRequest request;
		final ResponseCallback callback;
		/**
		 * Volatile because cancel() can write it from any thread while the main thread reads it in
		 * the posted runnable.
		 */
		volatile boolean cancelled;

		Task(HttpRequest request, ResponseCallback callback) {
			this.request = request;
			this.callback = callback;
		}

		@Override
		public void run() {
			Object result = null;
			String error = null;
			try {
				byte[] body = execute(request);
				if (request.getMethod() == HttpRequest.HttpMethod.DOWN_GET) {
					result = body;
				} else {
					// NOMAL_GET and POST bodies are always decoded as UTF-8, whatever charset the
					// server declares.
					result = new String(body, "UTF-8");
				}
			} catch (Exception e) {
				LogUtil.error(TAG, "请求失败: " + request.getUrl() + " " + e);
				// Falls back to toString() so the message is never null, because a null message is
				// what marks success below.
				error = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			final Object response = result;
			final String message = error;
			mainHandler.post(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					synchronized (tasks) {
						// Removal happens before the cancelled check, so a cancelled task still
						// leaves the list.
						tasks.remove(Task.this);
					}
					if (cancelled) {
						return;
					}
					if (message == null) {
						callback.onSuccess(response);
					} else {
						callback.onFailure(message);
					}
				}
			});
		}
	}

	private byte[] execute(HttpRequest request) throws Exception {
		// Without a body, HttpURLConnection sends a GET by default; NOMAL_GET and DOWN_GET rely on
		// this.
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			if (request.getMethod() == HttpRequest.HttpMethod.POST) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				Map<String, ?> files = request.getFiles();
				// A POST becomes multipart only when the files map is non-null and non-empty;
				// otherwise the params go out url-encoded, even if empty.
				if (files != null && !files.isEmpty()) {
					writeMultipart(connection, request.getParams(), files);
				} else {
					byte[] form = encodeForm(request.getParams()).getBytes("UTF-8");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(form);
					out.close();
				}
			}
			int code = connection.getResponseCode();
			// Any other status fails, including other 2xx codes. For example, 204 reaches
			// onFailure as "HTTP 204".
			if (code != 200) {
				throw new Exception("HTTP " + code);
			}
			return readAll(connection.getInputStream());
		} finally {
			// Runs on success and on failure alike, releasing the connection after the body has
			// been read or the exception thrown.
			connection.disconnect();
		}
	}

	/**
	 * Joins the entries as key=value with &, each side URL-encoded in UTF-8. For example {a: "x
	 * y", b: "1"} gives "a=x+y&b=1" (order follows the map). Null params give an empty body, and a
	 * null value is sent as "null".
	 */
	private String encodeForm(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private void writeMultipart(HttpURLConnection connection, Map<String, String> params, Map<String, ?> files)
			throws Exception {
		// The current time in the boundary makes it vary between requests; the same string opens
		// each part and, with a trailing --, closes the body.
		String boundary = "----KeeBoundary" + System.currentTimeMillis();
		String end = "\r\n";
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				out.writeBytes("--" + boundary + end);
				out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + end + end)
						.getBytes("UTF-8"));
				out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
				out.writeBytes(end);
			}
		}
		for (Map.Entry<String, ?> entry : files.entrySet()) {
			// Each value must be a File, or this cast throws and the request fails through
			// onFailure.
			File file = (File) entry.getValue();
			out.writeBytes("--" + boundary + end);
			out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
					+ file.getName() + "\"" + end).getBytes("UTF-8"));
			out.writeBytes("Content-Type: application/octet-stream" + end + end);
			// Streams the file in 4 KB chunks, so the whole file never sits in memory at once.
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.writeBytes(end);
		}
		out.writeBytes("--" + boundary + "--" + end);
		out.flush();
		out.close();
	}

	/**
	 * Buffers the entire body in memory, so a DOWN_GET of a large file needs that much heap.
	 */
	private byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
