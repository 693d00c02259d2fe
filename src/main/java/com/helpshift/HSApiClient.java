/*
 * Performs the support requests over HttpURLConnection, starting a new thread for each one and
 * adding the stored app id and API key to its parameter map. request runs connect and reads the
 * body only on HTTP 200. The body goes through the caller's Reply on that worker thread, and
 * deliver posts the result to the success Handler. Any other status, an IOException or an
 * unparseable body instead posts a status map to the failure Handler. GET and upload send the
 * parameters in the query string, while a plain POST sends them as a form body.
 */
package com.helpshift;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends requests to the support server at the domain given to install, each with the app id and
 * API key, off the UI thread. A success reaches the first handler with what the request's Reply
 * makes of the answer; a failure reaches the second with a HashMap whose "status" is the HTTP
 * status, or NETWORK_UNAVAILABLE when the server could not be reached.
 */
public class HSApiClient {
	public static final String TAG = "HelpShiftDebug";
	public static final int NETWORK_UNAVAILABLE = -1;

	/**
	 * Reads a successful answer; runs on the request's own thread.
	 */
	interface Reply {
		Object read(String body) throws JSONException;
	}

	private final HSStorage storage;

	public HSApiClient(HSStorage storage) {
		this.storage = storage;
	}

	void get(String path, HashMap<String, String> params, Handler success, Handler failure, Reply reply) {
		request("GET", path, params, null, success, failure, reply);
	}

	void post(String path, HashMap<String, String> params, Handler success, Handler failure, Reply reply) {
		request("POST", path, params, null, success, failure, reply);
	}

	/**
	 * The body of an upload is the raw file, so connect puts its other parameters in the URL.
	 */
	void upload(String path, HashMap<String, String> params, File image, Handler success, Handler failure, Reply reply) {
		request("POST", path, params, image, success, failure, reply);
	}

	private void request(final String method, final String path, final HashMap<String, String> params,
			final File image, final Handler success, final Handler failure, final Reply reply) {
		new Thread(new Runnable() {
			public void run() {
				// This map is delivered only when the request does not succeed.
				HashMap<String, Object> failed = new HashMap<String, Object>();
				try {
					HttpURLConnection connection = connect(method, path, params, image);
					int status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						deliver(success, reply.read(read(connection.getInputStream())));
						return;
					}
					// Any status other than 200, including other 2xx codes, is a failure, and its
					// body is not read.
					failed.put("status", status);
				} catch (IOException e) {
					android.util.Log.d(TAG, method + " " + path, e);
					failed.put("status", NETWORK_UNAVAILABLE);
				} catch (JSONException e) {
					android.util.Log.d(TAG, method + " " + path, e);
					// A 200 whose body the Reply cannot parse is reported as failure with status
					// 200. Callers can therefore tell it apart from an unreachable server (-1) and
					// from an HTTP error status.
					failed.put("status", HttpURLConnection.HTTP_OK);
				}
				deliver(failure, failed);
			}
		}).start();
	}

	private HttpURLConnection connect(String method, String path, HashMap<String, String> params, File image)
			throws IOException {
		// The caller's map is changed in place: app_id and api_key are added, replacing any values
		// already under those keys.
		params.put("app_id", storage.getAppId());
		params.put("api_key", storage.getApiKey());
		String domain = storage.getDomain();
		// Without a domain the IOException is caught in request, so the caller sees
		// NETWORK_UNAVAILABLE as if the network were down.
		if (domain == null) {
			throw new IOException("install has not given the support domain");
		}
		String url = (domain.contains("://") ? domain : "https://" + domain) + "/api" + path;
		String query = encode(params);
		// With an image the body is the file, so even a POST carries its parameters in the query
		// string.
		boolean paramsInUrl = method.equals("GET") || image != null;
		HttpURLConnection connection = (HttpURLConnection) new URL(paramsInUrl ? url + "?" + query : url).openConnection();
		connection.setRequestMethod(method);
		// Both timeouts are 15 seconds. Reaching either one throws an IOException, which is
		// reported as NETWORK_UNAVAILABLE.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		if (method.equals("POST")) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					image != null ? "application/octet-stream" : "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			try {
				if (image != null) {
					InputStream in = new FileInputStream(image);
					try {
						copy(in, out);
					} finally {
						in.close();
					}
				} else {
					out.write(query.getBytes("UTF-8"));
				}
			} finally {
				out.close();
			}
		}
		return connection;
	}

	private static String encode(HashMap<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Entries with a null value are skipped, so optional parameters such as an absent
			// "meta" are not sent at all. Keys are appended as they are, values are URL-encoded as
			// UTF-8 (so "x y" becomes "x+y"), and the order follows HashMap iteration.
			if (param.getValue() != null) {
				query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 only at end of stream, so a read of zero bytes just writes nothing and
		// the loop goes on.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		// The body is decoded as UTF-8 whatever charset the response declares.
		return out.toString("UTF-8");
	}

	private static void deliver(Handler handler, Object obj) {
		// A null handler drops the result. Fire-and-forget calls pass null for both handlers.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.obj = obj;
			// sendMessage queues the message on the handler's looper, so handleMessage runs on
			// that thread rather than the request thread.
			handler.sendMessage(msg);
		}
	}
}
