package com.fennelin.music.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A user matched by taste, with his songs or the songs both like.
 */
public class LocalSongSimilar implements Serializable {
	private static final long serialVersionUID = 1L;

	private AppUser mTargetUser;
	private int mSimilarity; // percent
	private int mSimilarSongSize; // number of songs both like
	private List<AppSongPlaycount> mSongPlaycounts; // the matched user's songs
	private List<AppLocalSong> mLocalSongs; // the songs both like

	public AppUser getTargetUser() {
		return mTargetUser;
	}

	public void setTargetUser(AppUser targetUser) {
		mTargetUser = targetUser;
	}

	public int getSimilarity() {
		return mSimilarity;
	}

	public void setSimilarity(int similarity) {
		mSimilarity = similarity;
	}

	public int getSimilarSongSize() {
		return mSimilarSongSize;
	}

	public void setSimilarSongSize(int similarSongSize) {
		mSimilarSongSize = similarSongSize;
	}

	public List<AppSongPlaycount> getSongPlaycounts() {
		return mSongPlaycounts;
	}

	public void setSongPlaycounts(List<AppSongPlaycount> songPlaycounts) {
		mSongPlaycounts = songPlaycounts;
	}

	public List<AppLocalSong> getLocalSongs() {
		return mLocalSongs;
	}

	public void setLocalSongs(List<AppLocalSong> localSongs) {
		mLocalSongs = localSongs;
	}
}
