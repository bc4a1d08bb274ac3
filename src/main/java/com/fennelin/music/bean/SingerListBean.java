/*
 * Serializable page of SingerBean entries, with the same has-next flag and next page number that
 * OlSpecialVO carries.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the singers of a singer type.
 */
public class SingerListBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * false and 0 by default; the list below is stored by reference and stays null until set.
	 */
	private boolean mHasNext;
	private int mNextPage;
	private List<SingerBean> mDataList;

	public boolean isHasNext() {
		return mHasNext;
	}

	public void setHasNext(boolean hasNext) {
		mHasNext = hasNext;
	}

	public int getNextPage() {
		return mNextPage;
	}

	public void setNextPage(int nextPage) {
		mNextPage = nextPage;
	}

	public List<SingerBean> getDataList() {
		return mDataList;
	}

	public void setDataList(List<SingerBean> dataList) {
		mDataList = dataList;
	}
}
