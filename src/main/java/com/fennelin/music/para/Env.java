package com.fennelin.music.para;

import android.content.pm.PackageManager;
import android.os.Build;

import com.fennelin.music.Fennelin;

/**
 * Facts about the app and the device: version, channel, model and the screen size that the splash
 * screen measures.
 */
public class Env {
	/**
	 * The distribution channel sent with requests.
	 */
	private static final String CHANNEL = "fennelin";

	private static int mScreenDensity;
	private static int mScreenWidth;
	private static int mScreenHeight;

	/**
	 * The app's own version name (the manifest's versionName), or null when it cannot be read.
	 */
	public static String getVersion() {
		Fennelin app = Fennelin.newInstance();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getChannel() {
		return CHANNEL;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static int getScreenDensity() {
		return mScreenDensity;
	}

	public static void setScreenDensity(int screenDensity) {
		mScreenDensity = screenDensity;
	}

	public static int getScreenWidth() {
		return mScreenWidth;
	}

	public static void setScreenWidth(int screenWidth) {
		mScreenWidth = screenWidth;
	}

	public static int getScreenHeight() {
		return mScreenHeight;
	}

	public static void setScreenHeight(int screenHeight) {
		mScreenHeight = screenHeight;
	}
}
