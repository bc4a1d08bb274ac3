/*
 * Serializable bean pairing a song's gid, title and singer with a play count, filled and read
 * through plain accessors.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A song with how often a user played it.
 */
public class AppSongPlaycount implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer mGid;
	private String mSong;
	private String mSinger;
	/**
	 * Being a primitive, it is 0 until set.
	 */
	private int mCount;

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

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}
}
