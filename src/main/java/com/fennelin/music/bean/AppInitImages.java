/*
 * Bean for the splash answer: a status code that decides whether the image is shown, and that
 * image's url.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * The splash image answer.
 */
public class AppInitImages implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mStatus; // 1 = show the image
	private String mImageUrl;

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}
}
