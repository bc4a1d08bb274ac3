/*
 * Serializable record of one chart: numeric id, name and introduction text, each set and read
 * through plain accessors.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A chart.
 */
public class HotSaleItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 0 until set; an int, so it can never be null.
	 */
	private int mId;
	private String mName;
	private String mIntor; // the chart's introduction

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

	public String getIntor() {
		return mIntor;
	}

	public void setIntor(String intor) {
		mIntor = intor;
	}
}
