/*
 * Serializable bean for one message, with plain getters and setters. Besides the text, type and
 * time, it carries who produced it and the topic and post it concerns, both as nested beans and as
 * bare ids.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A message to the user: a review notice or a reply.
 */
public class AppMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed ids can be null when they are not set, and unboxing a null one into an int throws.
	 */
	private Integer mMessageId;
	private int mType; // 3 = a reply to my comment
	private String mContent;
	private Date mCreateTime;
	private AppUser mProducer; // who caused the message
	private AppSongmenu mSongmenu;
	private AppSongmenuGroup mSongmenuGroup;
	/**
	 * Bare ids of the post and topic, set separately from mSongmenuGroup and mSongmenu; nothing
	 * here keeps the two in step.
	 */
	private Integer mSongGroupId;
	private Integer mSongmenuId;

	public Integer getMessageId() {
		return mMessageId;
	}

	public void setMessageId(Integer messageId) {
		mMessageId = messageId;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public Date getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(Date createTime) {
		mCreateTime = createTime;
	}

	public AppUser getProducer() {
		return mProducer;
	}

	public void setProducer(AppUser producer) {
		mProducer = producer;
	}

	public AppSongmenu getSongmenu() {
		return mSongmenu;
	}

	public void setSongmenu(AppSongmenu songmenu) {
		mSongmenu = songmenu;
	}

	public AppSongmenuGroup getSongmenuGroup() {
		return mSongmenuGroup;
	}

	public void setSongmenuGroup(AppSongmenuGroup songmenuGroup) {
		mSongmenuGroup = songmenuGroup;
	}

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
}
