/*
 * Serializable post bean: the comment, its like count, time and author, the attached songs and the
 * replies beneath it, each list held as given. The group id and topic id are what the like and
 * reply requests name.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A post (group) in a topic: a comment with its song and replies.
 */
public class AppSongmenuGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer mSongGroupId;
	private Integer mSongmenuId;
	private String mComment;
	private int mCommendCount; // number of likes
	private Date mCreateTime;
	/**
	 * The author is held as a nested user bean, not as a bare id as in the reply and song beans.
	 */
	private AppUser mCreateUser;
	private List<AppSongmenuSong> mAppSongmenuSongs;
	/**
	 * Each reply carries its own mSongGroupId and mSongmenuId; this list does not set or check
	 * them.
	 */
	private List<AppSongmenuGroupComment> mAppSongmenuGroupComments;

	public Integer getSongGroupId() {
		return mSongGroupId;
	}

	public void setSongGroupId(Integer songGroupId) {
		mSongGroupId = songGroupId;
	}

	public Integer getSongmenuId() {
		return mSongmenuId;
	}

	public void setSongmenuId(Integer songmenuId) {
		mSongmenuId = songmenuId;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String comment) {
		mComment = comment;
	}

	public int getCommendCount() {
		return mCommendCount;
	}

	public void setCommendCount(int commendCount) {
		mCommendCount = commendCount;
	}

	public Date getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(Date createTime) {
		mCreateTime = createTime;
	}

	public AppUser getCreateUser() {
		return mCreateUser;
	}

	public void setCreateUser(AppUser createUser) {
		mCreateUser = createUser;
	}

	public List<AppSongmenuSong> getAppSongmenuSongs() {
		return mAppSongmenuSongs;
	}

	public void setAppSongmenuSongs(List<AppSongmenuSong> appSongmenuSongs) {
		mAppSongmenuSongs = appSongmenuSongs;
	}

	public List<AppSongmenuGroupComment> getAppSongmenuGroupComments() {
		return mAppSongmenuGroupComments;
	}

	public void setAppSongmenuGroupComments(List<AppSongmenuGroupComment> appSongmenuGroupComments) {
		mAppSongmenuGroupComments = appSongmenuGroupComments;
	}
}
