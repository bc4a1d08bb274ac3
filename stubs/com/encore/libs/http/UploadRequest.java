/*
 * Stand-in for com.encore.libs.http.UploadRequest (outside library served by no registry), written for this
 * project: a Request that sends one file (see UploadUtil).
 */
package com.encore.libs.http;

public class UploadRequest extends Request {

	String mUploadFilePath;

	public UploadRequest() {
		super(null);
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setUploadFilePath(String path) {
		mUploadFilePath = path;
	}
}
