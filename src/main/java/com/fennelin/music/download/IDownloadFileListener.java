package com.fennelin.music.download;

import com.fennelin.music.component.service.DownloadFile;

/**
 * Hears what happens to one download (DownloadFile.setDownloadListener). Called on the main
 * thread.
 */
public interface IDownloadFileListener {

	public enum DownloadState {
		/** The file is whole and in the local library. */
		STATE_DOWNCOMPLETE,
		STATE_DOWNING,
		/** Stopped by an error; starting it again resumes it. */
		STATE_FAILED,
		STATE_PAUSED,
		/** Queued behind the downloads that run. */
		STATE_WAITING
	}

	void onDownloadStateChanged(DownloadFile file);

	void onDownloadProgressChanged(DownloadFile file, long totalSize, long downloadedSize);

	/**
	 * The file is saved under another name, because one of that name was already in the music
	 * folder.
	 */
	void onDownloadFileNameChanged(DownloadFile file, String newFileName);

	void onDownloadFileCompleted(DownloadFile file);

	void onDownloadError(DownloadFile file, IDownloadListener.DownloadErrorType errorType);
}
