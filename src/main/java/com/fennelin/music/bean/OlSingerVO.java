package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of online songs (search, category, chart, singer and album lists).
 */
public class OlSingerVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mStart; // singer name found by a search
	private String mStartImg; // singer picture url
	private boolean mHasNext;
	private int mNextPage;
	private List<OlSongVO> mDataList;

	public String getStart() {
		return mStart;
	}

	public void setStart(String start) {
		mStart = start;
	}

	public String getStartImg() {
		return mStartImg;
	}

	public void setStartImg(String startImg) {
		mStartImg = startImg;
	}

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

	public List<OlSongVO> getDataList() {
		return mDataList;
	}

	public void setDataList(List<OlSongVO> dataList) {
		mDataList = dataList;
	}
}
