/*
 * Stand-in for com.encore.libs.http.OnRequestListener (outside library served by no registry), written for this
 * project: the callback of an HTTP request. state 1 = done (HTTP 2xx), 2 = timeout, 3 = any other failure
 * (connection refused, unknown host, HTTP error status, unreadable reply). It is called on a worker thread.
 */
package com.encore.libs.http;

public interface OnRequestListener {

	/**
	 * @param url the request's URL
	 * @param state 1 done, 2 timeout, 3 failed
	 * @param result with a JsonParser the parsed bean or List of beans, else the body as a String; null on failure
	 * @param requestCode always 0 here (no caller sets one)
	 */
	void onResponse(String url, int state, Object result, int requestCode);
}
