/*
 * Serializable wrapper holding the list of SingerTypeItem entries.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The singer types.
 */
public class SingerTypeVO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference and null until setAdList is called.
	 */
	private List<SingerTypeItem> mAdList;

	public List<SingerTypeItem> getAdList() {
		return mAdList;
	}

	public void setAdList(List<SingerTypeItem> adList) {
		mAdList = adList;
	}
}
