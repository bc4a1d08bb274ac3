/*
 * Stand-in for com.encore.libs.imagecache.ImageCache (outside library served by no registry), written for this
 * project: the two caches of an ImageFetcher: decoded bitmaps in memory (an LruCache sized as a share of the
 * heap), and the same bitmaps as files in a folder of the app's cache dir, each named hashKeyForDisk(url) and
 * written in ImageCacheParams.compressFormat.
 */
package com.encore.libs.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {

	public static class ImageCacheParams {
		/** The format of the disk cache files. */
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
		final File diskCacheDir;
		/** Memory cache size in KB. */
		int memCacheSize = 5 * 1024;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
		}

		/** Sizes the memory cache as this share (e.g. 0.25f) of the largest heap the VM allows. */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private static final int JPEG_QUALITY = 70;

	private final ImageCacheParams mParams;
	private final LruCache<String, Bitmap> mMemoryCache;

	ImageCache(ImageCacheParams params) {
		mParams = params;
		mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSize)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	/** Decodes the disk cache file of url; null when there is none or it does not decode. Worker thread only. */
	Bitmap getBitmapFromDiskCache(String url) {
		File file = new File(mParams.diskCacheDir, hashKeyForDisk(url));
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** Keeps the bitmap in memory and, when it has no file yet, writes it to the disk cache. Worker thread only. */
	void addBitmapToCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
		File file = new File(mParams.diskCacheDir, hashKeyForDisk(url));
		if (file.exists()) {
			return;
		}
		mParams.diskCacheDir.mkdirs();
		File temp = new File(mParams.diskCacheDir, file.getName() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				bitmap.compress(mParams.compressFormat, JPEG_QUALITY, out);
			} finally {
				out.close();
			}
			temp.renameTo(file);
		} catch (Exception e) {
			temp.delete();
		}
	}

	void clearMemCache() {
		mMemoryCache.evictAll();
	}

	/** The MD5 of key as 32 lower-case hex digits: a file name for the key. */
	public static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				String hex = Integer.toHexString(0xff & hash[i]);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/** The folder uniqueName in the app's cache dir (not created here). */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}
}
