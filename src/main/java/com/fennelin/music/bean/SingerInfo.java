/*
 * Serializable holder of a single introduction text for a singer, null until setIntro is called.
 */
package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A singer's introduction.
 */
public class SingerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mIntro;

	public String getIntro() {
		return mIntro;
	}

	public void setIntro(String intro) {
		mIntro = intro;
	}
}
