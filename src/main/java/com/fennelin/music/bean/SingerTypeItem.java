/*
 * Serializable pair of a singer type's numeric id and its name.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A singer type (e.g. one group of singers).
 */
public class SingerTypeItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 until setId is called.
	 */
	private int mId;
	private String mName;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
