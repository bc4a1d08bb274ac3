/*
 * Serializable wrapper holding the list of HotSaleItem charts.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The charts.
 */
public class HotSaleVO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference; null until setAdList is called.
	 */
	private List<HotSaleItem> mAdList;

	public List<HotSaleItem> getAdList() {
		return mAdList;
	}

	public void setAdList(List<HotSaleItem> adList) {
		mAdList = adList;
	}
}
