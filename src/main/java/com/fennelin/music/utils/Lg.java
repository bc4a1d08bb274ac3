package com.fennelin.music.utils;

import android.util.Log;

/**
 * Debug log of the app under one tag.
 */
public class Lg {
	private static final String TAG = "Fennelin";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
