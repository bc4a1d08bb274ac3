/*
 * Serializable pair of a category's numeric id and its name, with plain getters and setters.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A music category.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 0 until setId is called.
	 */
	private int mId;
	private String mType; // the category's name

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}
}
