package com.fennelin.music.scan;

import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.database.bll.LocalMusicManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finds the audio files in folders and puts them into the local library. The scans block: callers
 * run them on a worker thread and hear about them through the listener.
 */
public class ScanEngine {

	private static final String[] AUDIO_EXTENSIONS = new String[] { ".mp3", ".wma", ".wav", ".m4a", ".aac", ".ogg",
			".flac", ".ape", ".amr", ".mid" };
	private static final String UNKNOWN_ARTIST = "未知歌手";
	private static final String UNKNOWN_ALBUM = "未知专辑";

	private static ScanEngine mInstance;

	private IMediaScannerListener mMediaScannerListener;

	private ScanEngine() {
	}

	public static synchronized ScanEngine newInstance() {
		if (mInstance == null) {
			mInstance = new ScanEngine();
		}
		return mInstance;
	}

	public void setmMediaScannerListener(IMediaScannerListener listener) {
		mMediaScannerListener = listener;
	}

	/**
	 * Scans the whole external storage.
	 */
	public void quickScan() {
		dirScan(new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() });
	}

	/**
	 * Scans the given folders and all below them. A song already in the library (same path) is
	 * counted but not added again.
	 */
	public void dirScan(String[] paths) {
		IMediaScannerListener listener = mMediaScannerListener;
		if (listener != null) {
			listener.onScanMediaBegin();
		}
		List<File> files = new ArrayList<File>();
		if (paths != null) {
			for (String path : paths) {
				findAudioFiles(new File(path), files);
			}
		}
		// One added date for the whole scan, so the list keeps the order the files were found in.
		long addedDate = System.currentTimeMillis();
		int songNum = 0;
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			listener = mMediaScannerListener;
			if (listener != null) {
				listener.onScanFileName(file.getAbsolutePath());
			}
			MusicInfo musicInfo = readMusicInfo(file);
			musicInfo.setAddedDate(addedDate);
			LocalMusicManager.getInstence().insertMusic(musicInfo);
			songNum++;
			if (listener != null) {
				listener.onScanningMediaCountChanged(files.size(), i + 1, songNum);
			}
		}
		listener = mMediaScannerListener;
		if (listener != null) {
			listener.onScanMediaAllCompleted(songNum);
		}
	}

	/**
	 * Adds the audio files in dir and below it to files, by name; hidden folders are skipped.
	 */
	private void findAudioFiles(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.getName().startsWith(".")) {
				continue;
			}
			if (child.isDirectory()) {
				findAudioFiles(child, files);
			} else if (isAudioFile(child.getName())) {
				files.add(child);
			}
		}
	}

	private boolean isAudioFile(String name) {
		String lower = name.toLowerCase(Locale.US);
		for (String extension : AUDIO_EXTENSIONS) {
			if (lower.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the tags of the file; without a title the file name is the title, without an artist or
	 * album they are unknown.
	 */
	private MusicInfo readMusicInfo(File file) {
		String title = null;
		String artist = null;
		String album = null;
		String duration = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getAbsolutePath());
			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		} catch (RuntimeException e) {
			// Unreadable tags: the file name stands in below.
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}

		MusicInfo musicInfo = new MusicInfo();
		musicInfo.setPath(file.getAbsolutePath());
		if (isBlank(title)) {
			String name = file.getName();
			title = name.substring(0, name.lastIndexOf('.'));
		}
		musicInfo.setTitle(title.trim());
		musicInfo.setArtist(isBlank(artist) ? UNKNOWN_ARTIST : artist.trim());
		musicInfo.setAlbum(isBlank(album) ? UNKNOWN_ALBUM : album.trim());
		try {
			musicInfo.setDuration(isBlank(duration) ? 0 : Integer.parseInt(duration.trim()));
		} catch (NumberFormatException e) {
		}
		musicInfo.setSize(file.length());
		return musicInfo;
	}

	private boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
