package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * The logged-in user.
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mUserId = -1; // -1 while the server has given no id
	private String mUserName; // the account (login) name
	private String mNickName;
	private String mPicUrl; // avatar url
	private String mSignature = ""; // "" for none: the screens read it without a null check
	private boolean mSex; // true = female
	private long mUpdateTime; // ms since 1970

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		mNickName = nickName;
	}

	public String getPicUrl() {
		return mPicUrl;
	}

	public void setPicUrl(String picUrl) {
		mPicUrl = picUrl;
	}

	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String signature) {
		mSignature = signature;
	}

	public boolean isSex() {
		return mSex;
	}

	public void setSex(boolean sex) {
		mSex = sex;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(long updateTime) {
		mUpdateTime = updateTime;
	}
}
