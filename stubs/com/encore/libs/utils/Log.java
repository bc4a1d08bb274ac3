/*
 * Stand-in for com.encore.libs.utils.Log (outside library served by no registry), written for this project: hands
 * log lines on to android.util.Log.
 */
package com.encore.libs.utils;

public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
