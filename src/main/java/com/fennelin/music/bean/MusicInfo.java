package com.fennelin.music.bean;

import java.io.Serializable;

/**
 * A song the player knows: a song of the local library, or an online song while it plays.
 */
public class MusicInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private long mId; // id in the local library
	private String mTitle;
	private String mArtist;
	private String mAlbum;
	private String mPath; // the file (or, online, the url)
	private int mDuration; // ms
	private long mSize; // bytes
	private String mTitleSorKey; // sort key of the title; "#" when it has no letter
	private String mArtistSortKey; // sort key of the artist; "#" when it has no letter
	private long mAddedDate; // when it entered the library, ms since 1970
	private long mFileID; // the id of the download it came from
	private long mGid; // the online song id
	private String mLyricId;
	private int mCurrentTime; // the play position, ms

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getArtist() {
		return mArtist;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setAlbum(String album) {
		mAlbum = album;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public String getTitleSorKey() {
		return mTitleSorKey;
	}

	public void setTitleSorKey(String titleSorKey) {
		mTitleSorKey = titleSorKey;
	}

	public String getArtistSortKey() {
		return mArtistSortKey;
	}

	public void setArtistSortKey(String artistSortKey) {
		mArtistSortKey = artistSortKey;
	}

	public long getAddedDate() {
		return mAddedDate;
	}

	public void setAddedDate(long addedDate) {
		mAddedDate = addedDate;
	}

	public long getFileID() {
		return mFileID;
	}

	public void setFileID(long fileID) {
		mFileID = fileID;
	}

	public long getGid() {
		return mGid;
	}

	public void setGid(long gid) {
		mGid = gid;
	}

	public String getLyricId() {
		return mLyricId;
	}

	public void setLyricId(String lyricId) {
		mLyricId = lyricId;
	}

	public int getCurrentTime() {
		return mCurrentTime;
	}

	public void setCurrentTime(int currentTime) {
		mCurrentTime = currentTime;
	}
}
