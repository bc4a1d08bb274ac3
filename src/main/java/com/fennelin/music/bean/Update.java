package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * The newest version of the app.
 */
public class Update implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mVersion;
	private String mDescribe; // what is new
	private String mUrl; // the APK url

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getDescribe() {
		return mDescribe;
	}

	public void setDescribe(String describe) {
		mDescribe = describe;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
