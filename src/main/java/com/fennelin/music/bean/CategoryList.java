/*
 * Serializable wrapper around a list of Category entries.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A group of categories.
 */
public class CategoryList implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored by reference and null until setDataList is called.
	 */
	private List<Category> mDataList;

	public List<Category> getDataList() {
		return mDataList;
	}

	public void setDataList(List<Category> dataList) {
		mDataList = dataList;
	}
}
