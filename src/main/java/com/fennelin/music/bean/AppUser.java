/*
 * Plain serializable holder for another user's id, nick name, avatar url and signature; setters
 * store their arguments unchecked and getters return them unchanged.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * Another user, as topics, messages and matches show him.
 */
public class AppUser implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An Integer, not int, so it stays null until set; unboxing it to int before then throws
	 * NullPointerException.
	 */
	private Integer mUserId;
	private String mNickName;
	private String mPicUrl; // avatar url
	private String mSignature; // "" when there is none

	public Integer getUserId() {
		return mUserId;
	}

	public void setUserId(Integer userId) {
		mUserId = userId;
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
}
