package com.fennelin.music.para;

import android.os.Environment;

/**
 * Fixed values of the app.
 */
public class Constant {

	/**
	 * Folders on the external storage.
	 */
	public static class SdcardPath {
		/**
		 * Where update APKs are saved. It lies directly under the external storage because the
		 * callers create it with mkdir, which makes one level only. No trailing slash.
		 */
		public static final String UPDATE_APK_SAVEPATH = Environment.getExternalStorageDirectory().getPath()
				+ "/fennelin";

		/**
		 * Where downloaded songs are saved (the engine creates it). No trailing slash.
		 */
		public static final String MUSIC_SAVEPATH = UPDATE_APK_SAVEPATH + "/music";
	}
}
