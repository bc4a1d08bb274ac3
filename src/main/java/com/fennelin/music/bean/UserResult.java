/*
 * Serializable shape of the server's login or register answer, split into three static nested
 * parts so each can be built and serialized without an enclosing UserResult; the outer getters
 * return the parts as set, or null.
 */
package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The answer to a login or register request: head.ret "0" means success, body.user is the
 * account, and desc holds the error texts otherwise.
 */
public class UserResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private Head mHead;
	private Body mBody;
	/**
	 * A list, so one failed request can carry several error texts; stored by reference.
	 */
	private List<Desc> mDesc;

	public Head getHead() {
		return mHead;
	}

	public void setHead(Head head) {
		mHead = head;
	}

	public Body getBody() {
		return mBody;
	}

	public void setBody(Body body) {
		mBody = body;
	}

	public List<Desc> getDesc() {
		return mDesc;
	}

	public void setDesc(List<Desc> desc) {
		mDesc = desc;
	}

	public static class Head implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Kept as a String, so test success with "0".equals(getRet()), which also stays false when
		 * ret is null.
		 */
		private String mRet; // "0" = success

		public String getRet() {
			return mRet;
		}

		public void setRet(String ret) {
			mRet = ret;
		}
	}

	public static class Body implements Serializable {
		private static final long serialVersionUID = 1L;

		private User mUser;

		public User getUser() {
			return mUser;
		}

		public void setUser(User user) {
			mUser = user;
		}
	}

	public static class User implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * An int, so an unset id reads as 0 rather than null.
		 */
		private int mId; // the user id
		private String mNickName;
		private String mName; // the account (login) name

		public int getId() {
			return mId;
		}

		public void setId(int id) {
			mId = id;
		}

		public String getNickName() {
			return mNickName;
		}

		public void setNickName(String nickName) {
			mNickName = nickName;
		}

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			mName = name;
		}
	}

	public static class Desc implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Read every error text by walking getDesc() and calling getD() on each entry.
		 */
		private String mD; // an error text

		public String getD() {
			return mD;
		}

		public void setD(String d) {
			mD = d;
		}
	}
}
