package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * An entry of the recent plays: a local song or an online song, with its place in the list.
 */
public class RecentPlay implements Serializable {
	private static final long serialVersionUID = 1L;

	private MusicInfo mMusicInfo;
	private OlSongVO mOlSongVO;
	private int mSortNum; // 1 = the oldest entry
	private boolean mNetData; // true = an online song

	public RecentPlay(MusicInfo musicInfo, int sortNum, boolean netData) {
		mMusicInfo = musicInfo;
		mSortNum = sortNum;
		mNetData = netData;
	}

	public RecentPlay(OlSongVO olSongVO, int sortNum, boolean netData) {
		mOlSongVO = olSongVO;
		mSortNum = sortNum;
		mNetData = netData;
	}

	public MusicInfo getMusicInfo() {
		return mMusicInfo;
	}

	public OlSongVO getOlSongVO() {
		return mOlSongVO;
	}

	public void setSortNum(int sortNum) {
		mSortNum = sortNum;
	}

	public boolean isNetData() {
		return mNetData;
	}
}
