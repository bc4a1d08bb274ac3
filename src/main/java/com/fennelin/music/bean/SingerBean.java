package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A singer in a singer list.
 */
public class SingerBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mAuthor; // the singer's name
	private String mImgUrl;
	private String mLetterSortKey; // the first letter of the name, set by the app for sorting

	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	public String getImgUrl() {
		return mImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		mImgUrl = imgUrl;
	}

	public String getLetterSortKey() {
		return mLetterSortKey;
	}

	public void setLetterSortKey(String letterSortKey) {
		mLetterSortKey = letterSortKey;
	}
}
