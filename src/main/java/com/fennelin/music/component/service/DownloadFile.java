package com.fennelin.music.component.service;

import com.fennelin.music.download.IDownloadFileListener;

/**
 * One song download: what to fetch, where it is saved and how far it has come. Two
 * DownloadFiles are equal when their file ids are equal (the id of the chosen quality of the song).
 */
public class DownloadFile {

	public enum DownloadType {
		DOWNLOAD_TYPE_MUSIC,
		/** A download booked to run later. */
		DOWNLOAD_TYPE_MUSIC_APPOINTMENT
	}

	private String mFileID;
	private String mGid;
	private String mUrl;
	private String mFileName;
	private String mSongName;
	private String mSingerName;
	private String mSavePath;
	private long mCreateTime;
	private DownloadType mFileType = DownloadType.DOWNLOAD_TYPE_MUSIC;
	private volatile IDownloadFileListener.DownloadState mState = IDownloadFileListener.DownloadState.STATE_WAITING;
	// Written by the download thread, read by the screens.
	private volatile long mFileTotalSize;
	private volatile long mFileCurrentSize;
	private volatile IDownloadFileListener mDownloadListener;

	public DownloadFile(String id, String gid, String url, String fileName, String song, String singer) {
		mFileID = id;
		mGid = gid;
		mUrl = url;
		mFileName = fileName;
		mSongName = song;
		mSingerName = singer;
	}

	public String getFileID() {
		return mFileID;
	}

	public String getGid() {
		return mGid;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public String getSongName() {
		return mSongName;
	}

	public String getSingerName() {
		return mSingerName;
	}

	/**
	 * The file in the music folder; set by the engine when the download is queued.
	 */
	public String getSavePath() {
		return mSavePath;
	}

	public void setSavePath(String savePath) {
		mSavePath = savePath;
	}

	public void setCreateTime(long createTime) {
		mCreateTime = createTime;
	}

	public DownloadType getFileType() {
		return mFileType;
	}

	public void setFileType(DownloadType fileType) {
		mFileType = fileType;
	}

	public IDownloadFileListener.DownloadState getState() {
		return mState;
	}

	public void setState(IDownloadFileListener.DownloadState state) {
		mState = state;
	}

	/**
	 * The size of the whole file in bytes; 0 until the server has told it.
	 */
	public long getFileTotalSize() {
		return mFileTotalSize;
	}

	public void setFileTotalSize(long fileTotalSize) {
		mFileTotalSize = fileTotalSize;
	}

	/**
	 * The bytes saved so far.
	 */
	public long getFileCurrentSize() {
		return mFileCurrentSize;
	}

	public void setFileCurrentSize(long fileCurrentSize) {
		mFileCurrentSize = fileCurrentSize;
	}

	public IDownloadFileListener getDownloadListener() {
		return mDownloadListener;
	}

	/**
	 * Who hears this download's events; null for nobody.
	 */
	public void setDownloadListener(IDownloadFileListener listener) {
		mDownloadListener = listener;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DownloadFile))
			return false;
		String id = ((DownloadFile) o).mFileID;
		return mFileID == null ? id == null : mFileID.equals(id);
	}

	@Override
	public int hashCode() {
		return mFileID == null ? 0 : mFileID.hashCode();
	}
}
