/*
 * Stand-in for com.encore.libs.http.HttpConnectManager (outside library served by no registry), written for this
 * project: runs Requests over java.net.HttpURLConnection on a small pool of worker threads and answers through
 * the request's OnRequestListener, on the worker thread: state 1 = done (HTTP 2xx; the body, UTF-8, parsed by the
 * request's JsonParser when it has one, else the body String), 2 = timeout (SocketTimeoutException), 3 = any other
 * failure (refused or failed connection, unknown host, bad URL, HTTP status not 2xx, a reply the parser rejects),
 * with a null result.
 */
package com.encore.libs.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpConnectManager {

	static final int STATE_DONE = 1;
	static final int STATE_TIMEOUT = 2;
	static final int STATE_FAILED = 3;

	static final int CONNECT_TIMEOUT = 15 * 1000;
	static final int READ_TIMEOUT = 20 * 1000;

	/** Worker threads shared by all requests and uploads; daemons, so they never keep a process alive. */
	static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "encore-http");
			thread.setDaemon(true);
			return thread;
		}
	});

	private static HttpConnectManager sInstance;

	private HttpConnectManager() {
	}

	public static synchronized HttpConnectManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HttpConnectManager();
		}
		return sInstance;
	}

	public void doGet(Request request) {
		execute(request, null);
	}

	/** Posts body as an HTML form (application/x-www-form-urlencoded, UTF-8). */
	public void doPost(Request request, String body) {
		execute(request, body);
	}

	private void execute(final Request request, final String body) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				int state;
				Object result = null;
				HttpURLConnection conn = null;
				try {
					conn = open(request.mUrl);
					if (body != null) {
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						try {
							out.write(body.getBytes("UTF-8"));
						} finally {
							out.close();
						}
					}
					String text = readBody(conn);
					if (text == null) {
						state = STATE_FAILED;
					} else if (request.mParser != null) {
						result = request.mParser.parse(text);
						state = STATE_DONE;
					} else {
						result = text;
						state = STATE_DONE;
					}
				} catch (Exception e) {
					state = stateOf(e);
					result = null;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				respond(request, state, result);
			}
		});
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	/** The body as UTF-8 text for an HTTP 2xx answer; null for any other status. */
	static String readBody(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			return null;
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	static int stateOf(Exception e) {
		return e instanceof SocketTimeoutException ? STATE_TIMEOUT : STATE_FAILED;
	}

	static void respond(Request request, int state, Object result) {
		if (request.mOnRequestListener != null) {
			request.mOnRequestListener.onResponse(request.mUrl, state, result, 0);
		}
	}
}
