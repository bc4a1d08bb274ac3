package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * An online song. All values are text: gid and the ids are numeric strings, the sizes are numbers of MB
 * (e.g. "3.5").
 */
public class OlSongVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mSong;
	private String mSinger;
	private String mGid;
	private String mHighId; // id of the high-quality file; blank when there is none
	private String mHighSize;
	private String mHighUrl; // download url
	private String mHighPrtUrl; // source page url
	private String mLowId; // id of the low-quality file; blank when there is none
	private String mLowSize;
	private String mLowUrl; // download url
	private String mLowPrtUrl; // source page url

	public String getSong() {
		return mSong;
	}

	public void setSong(String song) {
		mSong = song;
	}

	public String getSinger() {
		return mSinger;
	}

	public void setSinger(String singer) {
		mSinger = singer;
	}

	public String getGid() {
		return mGid;
	}

	public void setGid(String gid) {
		mGid = gid;
	}

	public String getHighId() {
		return mHighId;
	}

	public void setHighId(String highId) {
		mHighId = highId;
	}

	public String getHighSize() {
		return mHighSize;
	}

	public void setHighSize(String highSize) {
		mHighSize = highSize;
	}

	public String getHighUrl() {
		return mHighUrl;
	}

	public void setHighUrl(String highUrl) {
		mHighUrl = highUrl;
	}

	public String getHighPrtUrl() {
		return mHighPrtUrl;
	}

	public void setHighPrtUrl(String highPrtUrl) {
		mHighPrtUrl = highPrtUrl;
	}

	public String getLowId() {
		return mLowId;
	}

	public void setLowId(String lowId) {
		mLowId = lowId;
	}

	public String getLowSize() {
		return mLowSize;
	}

	public void setLowSize(String lowSize) {
		mLowSize = lowSize;
	}

	public String getLowUrl() {
		return mLowUrl;
	}

	public void setLowUrl(String lowUrl) {
		mLowUrl = lowUrl;
	}

	public String getLowPrtUrl() {
		return mLowPrtUrl;
	}

	public void setLowPrtUrl(String lowPrtUrl) {
		mLowPrtUrl = lowPrtUrl;
	}
}
