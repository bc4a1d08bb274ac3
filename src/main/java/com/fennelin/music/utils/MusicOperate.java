package com.fennelin.music.utils;

import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.database.bll.LocalMusicManager;

import java.io.File;
import java.util.List;

/**
 * What the local list does to its songs.
 */
public class MusicOperate {

	private static MusicOperate mInstance;

	private MusicOperate() {
	}

	public static synchronized MusicOperate newInstance() {
		if (mInstance == null) {
			mInstance = new MusicOperate();
		}
		return mInstance;
	}

	/**
	 * Removes the songs at indexs of musicInfos from the library and, with deleteFile, their files
	 * too. The list itself is left as it is. False when a song or a file could not be removed.
	 */
	public boolean deleteMusicInLocal(List<MusicInfo> musicInfos, int[] indexs, boolean deleteFile) {
		boolean isSuccess = true;
		for (int index : indexs) {
			MusicInfo musicInfo = musicInfos.get(index);
			if (!LocalMusicManager.getInstence().deleteMusic(musicInfo)) {
				isSuccess = false;
			}
			if (deleteFile && musicInfo.getPath() != null) {
				File file = new File(musicInfo.getPath());
				if (file.exists() && !file.delete()) {
					isSuccess = false;
				}
			}
		}
		return isSuccess;
	}
}
