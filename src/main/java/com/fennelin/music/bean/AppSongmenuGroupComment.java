/*
 * Serializable reply bean: who wrote it and whom it answers, each as an id plus a nickname, the
 * text, and the post and topic it belongs to. sendReply serializes the whole object to JSON as the
 * request content.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A reply to a post in a topic.
 */
public class AppSongmenuGroupComment implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer mSongGroupId;
	private Integer mSongmenuId;
	private Integer mCreator; // the replier's user id
	private String mCreatorNickname;
	private Integer mTarget; // the user id replied to
	/**
	 * Nicknames travel beside the ids, and nothing here keeps a nickname in step with its id.
	 */
	private String mTargetNickname;
	private String mComment;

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

	public Integer getCreator() {
		return mCreator;
	}

	public void setCreator(Integer creator) {
		mCreator = creator;
	}

	public String getCreatorNickname() {
		return mCreatorNickname;
	}

	public void setCreatorNickname(String creatorNickname) {
		mCreatorNickname = creatorNickname;
	}

	public Integer getTarget() {
		return mTarget;
	}

	public void setTarget(Integer target) {
		mTarget = target;
	}

	public String getTargetNickname() {
		return mTargetNickname;
	}

	public void setTargetNickname(String targetNickname) {
		mTargetNickname = targetNickname;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String comment) {
		mComment = comment;
	}
}
