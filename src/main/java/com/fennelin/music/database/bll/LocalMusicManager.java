package com.fennelin.music.database.bll;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.fennelin.music.Fennelin;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.database.MusicDBHelper;
import com.fennelin.music.database.dao.impl.PlayMusicListDaoImpl;
import com.fennelin.music.para.UserData;
import com.fennelin.music.utils.PinYinUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The local music library. Every call holds MusicDBHelper.LOCK and closes the database before it
 * returns. The asynchronous calls query on a worker thread and answer on the main thread.
 */
public class LocalMusicManager {

	private static LocalMusicManager mInstance;

	private LocalMusicManager() {
	}

	public static synchronized LocalMusicManager getInstence() {
		if (mInstance == null) {
			mInstance = new LocalMusicManager();
		}
		return mInstance;
	}

	private MusicDBHelper getDBHelper() {
		return new MusicDBHelper(Fennelin.newInstance());
	}

	/**
	 * Every song, the latest added first, handed to l on the main thread.
	 */
	public void getAllMusic(Context context, OnDataPreparedListener<List<MusicInfo>> l) {
		queryAsync(SqlString.getSqlForSelectAllMusicOrderByAddedDate(), l);
	}

	/**
	 * Every song, the latest added first.
	 */
	public List<MusicInfo> getAllMusic() {
		return query(SqlString.getSqlForSelectAllMusicOrderByAddedDate(), null);
	}

	/**
	 * Every song by the first letter of its title, handed to l on the main thread.
	 */
	public void getAllMusicOrderByLetter(Context context, OnDataPreparedListener<List<MusicInfo>> l) {
		queryAsync(SqlString.getSqlForSelectAllMusicOrderByLetter(), l);
	}

	/**
	 * The list that was playing, selected again by the query saved in UserData; null when none
	 * was saved.
	 */
	public List<MusicInfo> getCurrentPlayingMusicList() {
		String sql = UserData.getInstence().getCurrentPlayingMusicListSql();
		if (sql == null) {
			return null;
		}
		return query(sql, null);
	}

	/**
	 * The songs that the download with this file id brought in.
	 */
	public List<MusicInfo> getMusicListByFileID(String fileId) {
		return query("SELECT * FROM " + MusicDBHelper.TABLE_MUSIC + " WHERE " + MusicDBHelper.MUSIC_FILE_ID + " = ?",
				new String[] { fileId });
	}

	/**
	 * Whether the song of this download is already in the library.
	 */
	public boolean existMusicByFileId(String fileId) {
		return getMusicListByFileID(fileId).size() > 0;
	}

	/**
	 * Adds a song to the library unless a song with the same path is already there. The sort keys
	 * are made from the title and the artist; the added date is now unless it is set. On success
	 * the song gets its new id.
	 */
	public boolean insertMusic(MusicInfo musicInfo) {
		synchronized (MusicDBHelper.LOCK) {
			SQLiteDatabase db = getDBHelper().getWritableDB();
			try {
				Cursor cursor = db.query(MusicDBHelper.TABLE_MUSIC, new String[] { MusicDBHelper.MUSIC_ID },
						MusicDBHelper.MUSIC_PATH + " = ?", new String[] { musicInfo.getPath() }, null, null, null);
				boolean exists = cursor.getCount() > 0;
				cursor.close();
				if (exists) {
					return false;
				}
				if (musicInfo.getAddedDate() == 0) {
					musicInfo.setAddedDate(System.currentTimeMillis());
				}
				musicInfo.setTitleSorKey(PinYinUtil.getSortKey(musicInfo.getTitle()));
				musicInfo.setArtistSortKey(PinYinUtil.getSortKey(musicInfo.getArtist()));

				ContentValues values = new ContentValues();
				values.put(MusicDBHelper.MUSIC_PATH, musicInfo.getPath());
				values.put(MusicDBHelper.MUSIC_TITLE, musicInfo.getTitle());
				values.put(MusicDBHelper.MUSIC_ARTIST, musicInfo.getArtist());
				values.put(MusicDBHelper.MUSIC_ALBUM, musicInfo.getAlbum());
				values.put(MusicDBHelper.MUSIC_DURATION, musicInfo.getDuration());
				values.put(MusicDBHelper.MUSIC_SIZE, musicInfo.getSize());
				values.put(MusicDBHelper.MUSIC_ADDED_DATE, musicInfo.getAddedDate());
				values.put(MusicDBHelper.MUSIC_TITLE_KEY, musicInfo.getTitleSorKey());
				values.put(MusicDBHelper.MUSIC_TITLE_PINYIN, PinYinUtil.getPinYin(musicInfo.getTitle()));
				values.put(MusicDBHelper.MUSIC_ARTIST_KEY, musicInfo.getArtistSortKey());
				values.put(MusicDBHelper.MUSIC_FILE_ID, musicInfo.getFileID());
				values.put(MusicDBHelper.MUSIC_GID, musicInfo.getGid());
				values.put(MusicDBHelper.MUSIC_LYRIC_ID, musicInfo.getLyricId());
				long id = db.insert(MusicDBHelper.TABLE_MUSIC, null, values);
				if (id == -1) {
					return false;
				}
				musicInfo.setId(id);
				return true;
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Removes the song from the library (the file stays). False when it was not there.
	 */
	public boolean deleteMusic(MusicInfo musicInfo) {
		synchronized (MusicDBHelper.LOCK) {
			SQLiteDatabase db = getDBHelper().getWritableDB();
			try {
				return db.delete(MusicDBHelper.TABLE_MUSIC, MusicDBHelper.MUSIC_ID + " = ?",
						new String[] { String.valueOf(musicInfo.getId()) }) > 0;
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Clears the play list kept for the user (the play counts, table play_music_list), as a
	 * change of user needs. The songs of the library stay.
	 */
	public boolean deleteAllData() {
		return new PlayMusicListDaoImpl(Fennelin.newInstance()).deleteAllData();
	}

	private void queryAsync(final String sql, final OnDataPreparedListener<List<MusicInfo>> l) {
		new Thread() {
			public void run() {
				final List<MusicInfo> musicInfos = query(sql, null);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (l != null) {
							l.onDataPrepared(musicInfos);
						}
					}
				});
			}
		}.start();
	}

	private List<MusicInfo> query(String sql, String[] args) {
		synchronized (MusicDBHelper.LOCK) {
			List<MusicInfo> musicInfos = new ArrayList<MusicInfo>();
			SQLiteDatabase db = getDBHelper().getReadableDB();
			try {
				Cursor cursor = db.rawQuery(sql, args);
				while (cursor.moveToNext()) {
					MusicInfo m = new MusicInfo();
					m.setId(cursor.getLong(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_ID)));
					m.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_PATH)));
					m.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_TITLE)));
					m.setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_ARTIST)));
					m.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_ALBUM)));
					m.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_DURATION)));
					m.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_SIZE)));
					m.setAddedDate(cursor.getLong(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_ADDED_DATE)));
					m.setTitleSorKey(cursor.getString(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_TITLE_KEY)));
					m.setArtistSortKey(cursor.getString(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_ARTIST_KEY)));
					m.setFileID(cursor.getLong(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_FILE_ID)));
					m.setGid(cursor.getLong(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_GID)));
					m.setLyricId(cursor.getString(cursor.getColumnIndexOrThrow(MusicDBHelper.MUSIC_LYRIC_ID)));
					musicInfos.add(m);
				}
				cursor.close();
			} finally {
				db.close();
			}
			return musicInfos;
		}
	}
}
