package com.fennelin.music.download;

/**
 * Hears about the download queue as a whole (the engine's listener, see
 * DownloadEngine.setDownloadListener). Called on the main thread.
 */
public interface IDownloadListener {

	/**
	 * Why a download stopped before its file was whole.
	 */
	public enum DownloadErrorType {
		/** The connection failed or broke off. */
		ERROR_NETWORK,
		/** The server did not answer in time. */
		ERROR_TIMEOUT,
		/** The server answered with a status other than 200 or 206. */
		ERROR_SERVER,
		/** The file could not be created or written. */
		ERROR_FILE
	}

	/**
	 * The number of files in the downloading list changed (one queued, done or deleted).
	 */
	void onDownloadingFileCountChanged(int count);
}
