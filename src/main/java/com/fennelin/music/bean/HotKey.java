/*
 * Serializable holder of a single search keyword string, null until setKeyword is called.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A hot search keyword.
 */
public class HotKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mKeyword;

	public String getKeyword() {
		return mKeyword;
	}

	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}
}
