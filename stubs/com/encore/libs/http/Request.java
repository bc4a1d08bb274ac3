/*
 * Stand-in for com.encore.libs.http.Request (outside library served by no registry), written for this project:
 * one HTTP request for HttpConnectManager, its URL, its listener and an optional JsonParser for the reply.
 */
package com.encore.libs.http;

import com.encore.libs.json.JsonParser;

public class Request {

	String mUrl;
	OnRequestListener mOnRequestListener;
	JsonParser mParser;

	public Request(String url) {
		mUrl = url;
	}

	public void setOnRequestListener(OnRequestListener listener) {
		mOnRequestListener = listener;
	}

	/** With a parser the listener gets the parsed bean (or List); without one, the body as a String. */
	public void setParser(JsonParser parser) {
		mParser = parser;
	}
}
