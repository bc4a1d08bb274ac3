package com.fennelin.music.scan;

/**
 * Hears a scan of ScanEngine. Every call comes from the scanning thread.
 */
public interface IMediaScannerListener {
	/** The scan starts. */
	void onScanMediaBegin();

	/**
	 * Progress: maxLen audio files were found in the chosen folders, currLen of them are read,
	 * songNum of those are in the library.
	 */
	void onScanningMediaCountChanged(int maxLen, int currLen, int songNum);

	/** The file (its path) being read now. */
	void onScanFileName(String fileName);

	/** The scan is over; songNum songs were found and are in the library. */
	void onScanMediaAllCompleted(int songNum);
}
