/*
 * Serializable page of Special albums, carrying a has-next flag and the next page number next to
 * the list.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a singer's albums.
 */
public class OlSpecialVO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both paging fields start as false and 0; nothing here ties mNextPage to mHasNext, so set
	 * them together.
	 */
	private boolean mHasNext;
	private int mNextPage;
	private List<Special> mDataList;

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

	public List<Special> getDataList() {
		return mDataList;
	}

	public void setDataList(List<Special> dataList) {
		mDataList = dataList;
	}
}
