package com.fennelin.music.net;

import com.fennelin.music.Fennelin;
import com.fennelin.music.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The last answer of a request, kept by its URL in the app's cache folder, so a list can show
 * before the network answers.
 */
public class NetCache {

	private static File getFile(String url) {
		File dir = new File(Fennelin.newInstance().getCacheDir(), "netcache");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, CommonUtils.MD5(url));
	}

	/** Stores a Serializable answer under the URL, replacing the last. */
	public static void saveCache(Object data, String url) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(url)));
		try {
			out.writeObject(data);
		} finally {
			out.close();
		}
	}

	/** The answer stored under the URL, or null when there is none or it cannot be read. */
	public static Object readCache(String url) {
		File file = getFile(url);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
