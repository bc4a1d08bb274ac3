package com.fennelin.music.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the local music library and the play counts. Callers hold LOCK while they
 * use a database from here and close it when they are done.
 */
public class MusicDBHelper extends SQLiteOpenHelper {

	public static final Object LOCK = new Object();

	private static final String DB_NAME = "fennelin_music.db";
	private static final int DB_VERSION = 1;

	/** The local music library, one row a song file. */
	public static final String TABLE_MUSIC = "music_info";
	public static final String MUSIC_ID = "_id";
	public static final String MUSIC_PATH = "_path";
	public static final String MUSIC_TITLE = "_title";
	public static final String MUSIC_ARTIST = "_artist";
	public static final String MUSIC_ALBUM = "_album";
	public static final String MUSIC_DURATION = "_duration";
	public static final String MUSIC_SIZE = "_size";
	public static final String MUSIC_ADDED_DATE = "_added_date";
	// the first letter of the title ("#" when none), as MusicInfo.getTitleSorKey()
	public static final String MUSIC_TITLE_KEY = "_title_key";
	// the whole title in pinyin, to order the songs within one letter
	public static final String MUSIC_TITLE_PINYIN = "_title_pinyin";
	public static final String MUSIC_ARTIST_KEY = "_artist_key";
	public static final String MUSIC_FILE_ID = "_file_id";
	public static final String MUSIC_GID = "_gid";
	public static final String MUSIC_LYRIC_ID = "_lyric_id";

	public MusicDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_MUSIC + " (" + MUSIC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MUSIC_PATH + " TEXT UNIQUE, " + MUSIC_TITLE + " TEXT, " + MUSIC_ARTIST + " TEXT, "
				+ MUSIC_ALBUM + " TEXT, " + MUSIC_DURATION + " INTEGER, " + MUSIC_SIZE + " INTEGER, "
				+ MUSIC_ADDED_DATE + " INTEGER, " + MUSIC_TITLE_KEY + " TEXT, " + MUSIC_TITLE_PINYIN + " TEXT, "
				+ MUSIC_ARTIST_KEY + " TEXT, " + MUSIC_FILE_ID + " INTEGER, " + MUSIC_GID + " INTEGER, "
				+ MUSIC_LYRIC_ID + " TEXT)");
		db.execSQL("CREATE TABLE play_music_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, _song TEXT, _singer TEXT, _num INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getWritableDB() {
		return getWritableDatabase();
	}

	public SQLiteDatabase getReadableDB() {
		return getReadableDatabase();
	}
}
