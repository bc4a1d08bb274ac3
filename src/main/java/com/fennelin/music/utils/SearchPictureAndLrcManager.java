package com.fennelin.music.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fennelin.music.net.FennelinAsyncImageLoader;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Finds a song's lyric (.lrc) on the music service and keeps it in the app's cache, one file a
 * song, so that a song's lyric is fetched once. The screen hears of it on the main thread.
 */
public class SearchPictureAndLrcManager {

	private static final String LRC_CACHE = "lrc";

	private static SearchPictureAndLrcManager mInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private SearchPictureAndLrcManager() {
	}

	public static synchronized SearchPictureAndLrcManager getInstance() {
		if (mInstance == null) {
			mInstance = new SearchPictureAndLrcManager();
		}
		return mInstance;
	}

	/**
	 * Reports onFinishLoadedLRC(path of the .lrc file, song name), or onError(false, ...) when the
	 * service has no lyric for the song. The song name is the title before its first "_" ("Song_Live"
	 * is "Song"), as the screens compare it. The service finds lyrics by title and singer, so
	 * lyricId is not sent.
	 */
	public void getLrcUrlFromNet(Context context, final FennelinAsyncImageLoader.ILoadedImage loadedImage,
			String title, String artist, String lyricId) {
		if (title == null) {
			postError(loadedImage, new IOException("no title"));
			return;
		}
		final String songName = title.contains("_") ? title.split("_")[0] : title;
		File dir = new File(context.getCacheDir(), LRC_CACHE);
		final File lrcFile = new File(dir, CommonUtils.MD5(songName + "_" + artist) + ".lrc");
		if (lrcFile.exists()) {
			postLrc(loadedImage, lrcFile, songName);
			return;
		}
		Request request = new Request(CommonUtils.getLrcRequestUrl(songName, artist));
		request.setOnRequestListener(new OnRequestListener() {
			@Override
			public void onResponse(String url, int state, Object result, int requestCode) {
				if (state != 1 || result == null || ((String) result).length() == 0) {
					postError(loadedImage, new IOException("no lyric for " + songName + " (state " + state + ")"));
					return;
				}
				try {
					writeFile(lrcFile, (String) result);
					postLrc(loadedImage, lrcFile, songName);
				} catch (IOException e) {
					// No half-written lyric stays in the cache.
					lrcFile.delete();
					postError(loadedImage, e);
				}
			}
		});
		HttpConnectManager.getInstance(context).doGet(request);
	}

	private static void writeFile(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private void postLrc(final FennelinAsyncImageLoader.ILoadedImage loadedImage, final File lrcFile,
			final String songName) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				loadedImage.onFinishLoadedLRC(lrcFile.getAbsolutePath(), songName);
			}
		});
	}

	private void postError(final FennelinAsyncImageLoader.ILoadedImage loadedImage, final Exception e) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				loadedImage.onError(false, e);
			}
		});
	}
}
