package com.fennelin.music.net;

/**
 * The answer of a plain request: the HTTP status and the body text.
 */
public class FennelinHttpResponse {
	private int mResponseCode;
	private String mContent;

	public FennelinHttpResponse(int responseCode, String content) {
		mResponseCode = responseCode;
		mContent = content;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	/** The body as UTF-8 text; null when the status was not 2xx. */
	public String getContent() {
		return mContent;
	}
}
