package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A song of a phone's local library, as it is uploaded and matched.
 */
public class AppLocalSong implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer mGid;
	private String mSong;
	private String mSinger; // "" when unknown
	private long mSize; // bytes

	public Integer getGid() {
		return mGid;
	}

	public void setGid(Integer gid) {
		mGid = gid;
	}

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

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		mSize = size;
	}
}
