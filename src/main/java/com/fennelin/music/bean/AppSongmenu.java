/*
 * Serializable topic bean holding its id, creator (as an id and as a nested user), text, review
 * status, counts and creation time, plus the songs posted to it. It has accessors only, and
 * nothing here ties mCreator to mCreatorUser or the counts to the song list.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A topic (song menu).
 */
public class AppSongmenu implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it stays null in a new topic built with only a creator and text; unboxing it then
	 * throws.
	 */
	private Integer mSongmenuId;
	private Integer mCreator; // the creator's user id
	private AppUser mCreatorUser;
	private String mListDesc; // the topic's text
	private int mStatus; // 0 rejected, 1 approved, 2 waiting for review
	private int mCreatorsCount; // number of people who joined
	/**
	 * A stored count, separate from mAppSongmenuSongs. The list may hold fewer songs, since a
	 * topic request asks for at most songCount of them.
	 */
	private int mSongsCount;
	private Date mCreateTime;
	private List<AppSongmenuSong> mAppSongmenuSongs;

	public Integer getSongmenuId() {
		return mSongmenuId;
	}

	public void setSongmenuId(Integer songmenuId) {
		mSongmenuId = songmenuId;
	}

	public Integer getCreator() {
		return mCreator;
	}

	public void setCreator(Integer creator) {
		mCreator = creator;
	}

	public AppUser getCreatorUser() {
		return mCreatorUser;
	}

	public void setCreatorUser(AppUser creatorUser) {
		mCreatorUser = creatorUser;
	}

	public String getListDesc() {
		return mListDesc;
	}

	public void setListDesc(String listDesc) {
		mListDesc = listDesc;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public int getCreatorsCount() {
		return mCreatorsCount;
	}

	public void setCreatorsCount(int creatorsCount) {
		mCreatorsCount = creatorsCount;
	}

	public int getSongsCount() {
		return mSongsCount;
	}

	public void setSongsCount(int songsCount) {
		mSongsCount = songsCount;
	}

	public Date getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(Date createTime) {
		mCreateTime = createTime;
	}

	public List<AppSongmenuSong> getAppSongmenuSongs() {
		return mAppSongmenuSongs;
	}

	public void setAppSongmenuSongs(List<AppSongmenuSong> appSongmenuSongs) {
		mAppSongmenuSongs = appSongmenuSongs;
	}
}
