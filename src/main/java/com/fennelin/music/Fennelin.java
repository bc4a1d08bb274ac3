package com.fennelin.music;

import android.app.Application;
import android.content.Intent;

import com.fennelin.music.component.service.DownloadFile;
import com.fennelin.music.download.DownloadEngine;
import com.fennelin.music.download.IDownloadFileListener;
import com.fennelin.music.download.IDownloadListener;
import com.fennelin.music.play.PlayLogicManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. It keeps the running instance for code that needs a Context without one at
 * hand, and owns the one sleep timer that the screens share. Every download reports to it (it is
 * the downloads' listener and the engine's), and it hands each event on to its OnDownLoadListeners.
 */
public class Fennelin extends Application implements IDownloadFileListener, IDownloadListener {

	/**
	 * Hears every download's events, on the main thread.
	 */
	public interface OnDownLoadListener {
		void onDownloadStateChanged(DownloadFile file);

		void onDownloadProgressChanged(DownloadFile file, long totalSize, long downloadedSize);

		void onDownloadFileNameChanged(DownloadFile file, String newFileName);

		void onDownloadFileCompleted(DownloadFile file);

		void onDownloadingFileCountChanged(int count);

		void onDownloadError(DownloadFile file, IDownloadListener.DownloadErrorType errorType);
	}

	/**
	 * The action every screen listens for to finish itself (BaseActivity.RECEVICE_EXIT_APP).
	 */
	private static final String ACTION_EXIT_APP = "ExitApp";

	private static Fennelin mInstance;

	/**
	 * Downloads queued since the user last opened the downloads list (the badge).
	 */
	private static int mNewDownLoadCount = 0;

	private SleepTimer mSleepTimer = new SleepTimer();

	private final List<OnDownLoadListener> mOnDownLoadListeners = new ArrayList<OnDownLoadListener>();

	/**
	 * Whether the user started the last booked download by hand.
	 */
	private boolean mIsDownloadFromUserOperate = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		DownloadEngine.newInstance().setDownloadListener(this);
	}

	/**
	 * Returns the running application, set in onCreate.
	 */
	public static Fennelin newInstance() {
		return mInstance;
	}

	public SleepTimer getSleepTimer() {
		return mSleepTimer;
	}

	/**
	 * Leaves the app: the shared sleep timer and the player stop, and every open screen finishes on
	 * the ExitApp broadcast.
	 */
	public void exit() {
		mSleepTimer.cancelTimer();
		PlayLogicManager.newInstance().stop();
		sendBroadcast(new Intent(ACTION_EXIT_APP));
	}

	public static int getNewDownLoadCount() {
		return mNewDownLoadCount;
	}

	public static void setNewDownLoadCount(int count) {
		mNewDownLoadCount = count;
	}

	public void setDownloadFromeUserOperate(boolean isUserOperate) {
		mIsDownloadFromUserOperate = isUserOperate;
	}

	public void addDownloadListener(OnDownLoadListener l) {
		if (!mOnDownLoadListeners.contains(l)) {
			mOnDownLoadListeners.add(l);
		}
	}

	public void removeDownloadListener(OnDownLoadListener l) {
		mOnDownLoadListeners.remove(l);
	}

	/**
	 * A copy, so that a listener may remove itself while the event is handed on.
	 */
	private List<OnDownLoadListener> downloadListeners() {
		return new ArrayList<OnDownLoadListener>(mOnDownLoadListeners);
	}

	@Override
	public void onDownloadStateChanged(DownloadFile file) {
		for (OnDownLoadListener l : downloadListeners()) {
			l.onDownloadStateChanged(file);
		}
	}

	@Override
	public void onDownloadProgressChanged(DownloadFile file, long totalSize, long downloadedSize) {
		for (OnDownLoadListener l : downloadListeners()) {
			l.onDownloadProgressChanged(file, totalSize, downloadedSize);
		}
	}

	@Override
	public void onDownloadFileNameChanged(DownloadFile file, String newFileName) {
		for (OnDownLoadListener l : downloadListeners()) {
			l.onDownloadFileNameChanged(file, newFileName);
		}
	}

	@Override
	public void onDownloadFileCompleted(DownloadFile file) {
		for (OnDownLoadListener l : downloadListeners()) {
			l.onDownloadFileCompleted(file);
		}
	}

	@Override
	public void onDownloadError(DownloadFile file, IDownloadListener.DownloadErrorType errorType) {
		for (OnDownLoadListener l : downloadListeners()) {
			l.onDownloadError(file, errorType);
		}
	}

	@Override
	public void onDownloadingFileCountChanged(int count) {
		for (OnDownLoadListener l : downloadListeners()) {
			l.onDownloadingFileCountChanged(count);
		}
	}
}
