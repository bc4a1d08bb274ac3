/*
 * Keeps per-song play counts in the SQLite table "play_music_list". Each public method holds
 * MusicDBHelper.LOCK while it opens a database through the helper, runs one update, insert, query
 * or delete, and closes the database before returning. Both query methods build their results
 * through selcetSongListDatasBySQL. When nothing matches, callers get false or null rather than an
 * empty result.
 */
package com.fennelin.music.database.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.database.MusicDBHelper;
import com.fennelin.music.database.dao.IPlayMusicListDao;

import java.util.ArrayList;
import java.util.List;

public class PlayMusicListDaoImpl implements IPlayMusicListDao{
	
	/**
	 * Created per DAO instance from the constructor's Context; every method asks it for a fresh
	 * database handle and closes that handle itself.
	 */
	private MusicDBHelper dbHelper;
	
	public PlayMusicListDaoImpl(Context context) {
		dbHelper = new MusicDBHelper(context);
	}
	
	@Override
	public boolean updateAppSongPlaycountData(AppSongPlaycount appSongPlaycount) {
		// The shared static lock stops one call's open-use-close sequence from interleaving with
		// another call that also locks it.
		synchronized (MusicDBHelper.LOCK) {
			boolean isSuccess = false;
			
			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDB();
			
			ContentValues values = new ContentValues();
			values.put("_num", appSongPlaycount.getCount());
			values.put("_singer", appSongPlaycount.getSinger());
			values.put("_song", appSongPlaycount.getSong());
			
			// Rows match on _song alone, so every row with that song name receives the new count
			// and singer; an absent song changes 0 rows and the method returns false.
			int count = sqLiteDatabase.update("play_music_list", values, "_song = ?", new String[]{appSongPlaycount.getSong()});
			if (count > 0) {
				isSuccess = true;
			}
			
			if (sqLiteDatabase!=null&&sqLiteDatabase.isOpen()) {
				sqLiteDatabase.close();
			}
			
			return isSuccess;
		}
	}
	
	@Override
	public List<AppSongPlaycount> selectAppSongPlaycountDatas() {
		synchronized (MusicDBHelper.LOCK) {
			String selectSQL = "SELECT * FROM play_music_list";
			return selcetSongListDatasBySQL(selectSQL, null);
		}
	}
	
	@Override
	public List<AppSongPlaycount> selectAppSongPlaycountBySong(String song) {
		synchronized (MusicDBHelper.LOCK) {
			String selectSQL = "SELECT * FROM play_music_list WHERE _song=?";
			return selcetSongListDatasBySQL(selectSQL, new String[]{song});
		}
	}
	
	/**
	 * Returns null, not an empty list, when the query yields no rows. Re-locking LOCK when called
	 * from the select methods is fine because Java monitors are reentrant.
	 */
	public List<AppSongPlaycount> selcetSongListDatasBySQL(String selectSQL,String args[]) {
		synchronized (MusicDBHelper.LOCK) {
			SQLiteDatabase sqliteDatabase = dbHelper.getReadableDB();
			Cursor cursor = sqliteDatabase.rawQuery(selectSQL, args);
			// With a count of 0 the loop is skipped entirely, and the method falls through to
			// close the cursor and database and return null.
			int count = cursor.getCount();
			if (count > 0) {
				List<AppSongPlaycount> songListInfos = new ArrayList<AppSongPlaycount>();
				while(cursor.moveToNext()){
					// Column indexes are looked up by name on every row, so the query must return
					// _song, _singer and _num.
					String song = cursor.getString(cursor.getColumnIndex("_song"));
					String singer = cursor.getString(cursor.getColumnIndex("_singer"));
					int num = cursor.getInt(cursor.getColumnIndex("_num"));
					AppSongPlaycount appSongPlaycount = new AppSongPlaycount();
					appSongPlaycount.setSinger(singer);
					appSongPlaycount.setSong(song);
					appSongPlaycount.setCount(num);
					songListInfos.add(appSongPlaycount);
				}
				cursor.close();
				if (sqliteDatabase!=null&&sqliteDatabase.isOpen()) {
					sqliteDatabase.close();
				}
				return songListInfos;
			}
			cursor.close();
			
			if (sqliteDatabase!=null&&sqliteDatabase.isOpen()) {
				sqliteDatabase.close();
			}
			return null;
		}
	}
	
	@Override
	public boolean insertAppSongPlaycount(AppSongPlaycount appSongPlaycount) {
		synchronized (MusicDBHelper.LOCK) {
			boolean isSuccess = false;
			
			SQLiteDatabase sqliteDatabase = dbHelper.getWritableDB();
			ContentValues values = new ContentValues();
			values.put("_num", appSongPlaycount.getCount());
			values.put("_singer", appSongPlaycount.getSinger());
			values.put("_song", appSongPlaycount.getSong());
			// The nullColumnHack argument only matters for an empty ContentValues. No check for an
			// existing _song row is made here, so inserting a song twice may leave two rows for
			// it. insert reports failure as -1.
			long rowId = sqliteDatabase.insert("play_music_list", BaseColumns._ID, values);
			
			if (rowId!=-1) {
				isSuccess = true;
			}
			
			if (sqliteDatabase!=null&&sqliteDatabase.isOpen()) {
				sqliteDatabase.close();
			}
			
			return isSuccess;
		}
	}

	@Override
	public boolean deleteAllData() {
		synchronized (MusicDBHelper.LOCK) {
			boolean isSuccess = false;
			
			SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDB();
			// A null where clause deletes every row; the returned row count makes the method
			// return false when the table was already empty.
			int count = sqLiteDatabase.delete("play_music_list", null, null);
			
			if (count>0) {
				isSuccess = true;
			}
			
			if (sqLiteDatabase!=null&&sqLiteDatabase.isOpen()) {
				sqLiteDatabase.close();
			}
			
			return isSuccess;
		}
	}
}
