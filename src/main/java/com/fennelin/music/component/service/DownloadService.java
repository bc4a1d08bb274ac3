package com.fennelin.music.component.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.download.DownloadEngine;

import java.io.File;
import java.util.List;

/**
 * The download service. The screens reach it through newInstance() without starting or binding
 * it; its binder hands every call on to DownloadEngine, which does the work on its own threads.
 * Call it on the main thread.
 */
public class DownloadService extends Service {

	private static DownloadService mInstance;

	private final DownloadBinder mBinder = new DownloadBinder();

	public static synchronized DownloadService newInstance() {
		if (mInstance == null) {
			mInstance = new DownloadService();
		}
		return mInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public DownloadBinder getBinder() {
		return mBinder;
	}

	/**
	 * Deletes a downloaded song's file and takes the song out of the local library.
	 */
	public void deleteLocalFile(DownloadFile file) {
		if (file.getSavePath() == null) {
			return;
		}
		new File(file.getSavePath()).delete();
		List<MusicInfo> musicInfos = LocalMusicManager.getInstence().getMusicListByFileID(file.getFileID());
		for (int i = 0; i < musicInfos.size(); i++) {
			if (file.getSavePath().equals(musicInfos.get(i).getPath())) {
				LocalMusicManager.getInstence().deleteMusic(musicInfos.get(i));
			}
		}
	}

	public class DownloadBinder extends Binder {

		/**
		 * Queues a new file (isNew) or goes on with a paused or failed one; false when refused (see
		 * DownloadEngine.startDownloadTask).
		 */
		public boolean startDownloadTask(DownloadFile file, boolean isNew) {
			return DownloadEngine.newInstance().startDownloadTask(file, isNew);
		}

		public void pauseDownloadTask(DownloadFile file) {
			DownloadEngine.newInstance().pauseDownloadTask(file);
		}

		public void deleteDownloadTask(DownloadFile file) {
			DownloadEngine.newInstance().deleteDownloadTask(file);
		}
	}
}
