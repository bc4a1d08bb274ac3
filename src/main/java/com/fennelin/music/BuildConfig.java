package com.fennelin.music;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
