package com.fennelin.music.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Sharing text through another installed app, chosen by its package name.
 */
public class IntentShareUtil {

	public static boolean checkInstallation(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sends text to the app packageName; subject, when not empty, goes with it as the subject.
	 */
	public static void shareIntent(Context context, String packageName, String text, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(packageName);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (subject != null && subject.length() > 0) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
