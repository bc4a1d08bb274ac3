/*
 * Serializable record of one phone's uploaded song list with its id, model, rom value and create
 * and update times; setters store what they get without checks or copies.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * This phone's song list, as it is uploaded.
 */
public class AppUserMobile implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The setter keeps the caller's list itself, so later changes to that list show through
	 * getLocalSongs; null until set.
	 */
	private List<AppLocalSong> mLocalSongs;
	private String mMobileId;
	/**
	 * Date objects are shared the same way: changing a returned Date changes this record.
	 */
	private Date mCreateTime;
	private Date mUpdateTime;
	private String mMobileType; // the device model
	private int mMobileRom;

	public List<AppLocalSong> getLocalSongs() {
		return mLocalSongs;
	}

	public void setLocalSongs(List<AppLocalSong> localSongs) {
		mLocalSongs = localSongs;
	}

	public String getMobileId() {
		return mMobileId;
	}

	public void setMobileId(String mobileId) {
		mMobileId = mobileId;
	}

	public Date getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(Date createTime) {
		mCreateTime = createTime;
	}

	public Date getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(Date updateTime) {
		mUpdateTime = updateTime;
	}

	public String getMobileType() {
		return mMobileType;
	}

	public void setMobileType(String mobileType) {
		mMobileType = mobileType;
	}

	public int getMobileRom() {
		return mMobileRom;
	}

	public void setMobileRom(int mobileRom) {
		mMobileRom = mobileRom;
	}
}
