/*
 * Serializable bean for a song posted to a topic, holding its own id, the gid, title, singer,
 * picture url, time, poster and topic. addAppSongmenuGroup sends it as JSON, and an empty instance
 * means no song.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A song posted to a topic.
 */
public class AppSongmenuSong implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every id is a boxed Integer, so a fresh or empty instance leaves them null, and unboxing one
	 * then throws.
	 */
	private Integer mSongId;
	private Integer mGid;
	private String mSong;
	private String mSinger;
	private String mImgUrl;
	private Date mCreateTime;
	private Integer mCreator; // the poster's user id
	private Integer mSongmenuId;

	public Integer getSongId() {
		return mSongId;
	}

	public void setSongId(Integer songId) {
		mSongId = songId;
	}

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

	public String getImgUrl() {
		return mImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		mImgUrl = imgUrl;
	}

	public Date getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(Date createTime) {
		mCreateTime = createTime;
	}

	public Integer getCreator() {
		return mCreator;
	}

	public void setCreator(Integer creator) {
		mCreator = creator;
	}

	public Integer getSongmenuId() {
		return mSongmenuId;
	}

	public void setSongmenuId(Integer songmenuId) {
		mSongmenuId = songmenuId;
	}
}
