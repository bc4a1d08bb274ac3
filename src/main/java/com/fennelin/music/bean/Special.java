/*
 * Serializable pair of an album's id and title, both kept as strings.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * An album.
 */
public class Special implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A String, unlike the int ids elsewhere; compare with equals.
	 */
	private String mId;
	private String mTitle;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
