package com.fennelin.music.database.bll;

import com.fennelin.music.database.MusicDBHelper;

/**
 * The queries that select a whole local list. Callers store them (UserData) as the source of the
 * playing list, and LocalMusicManager runs them again to restore it.
 */
public class SqlString {

	/**
	 * Every song, the latest added first; songs added together (one scan) in the order they were
	 * found.
	 */
	public static String getSqlForSelectAllMusicOrderByAddedDate() {
		return "SELECT * FROM " + MusicDBHelper.TABLE_MUSIC + " ORDER BY " + MusicDBHelper.MUSIC_ADDED_DATE + " DESC, "
				+ MusicDBHelper.MUSIC_ID + " ASC";
	}

	/**
	 * Every song by the first letter of its title, A to Z, and the titles without a letter ("#")
	 * last; within a letter by the title's pinyin.
	 */
	public static String getSqlForSelectAllMusicOrderByLetter() {
		return "SELECT * FROM " + MusicDBHelper.TABLE_MUSIC + " ORDER BY " + MusicDBHelper.MUSIC_TITLE_KEY + " = '#', "
				+ MusicDBHelper.MUSIC_TITLE_KEY + ", " + MusicDBHelper.MUSIC_TITLE_PINYIN + ", " + MusicDBHelper.MUSIC_ID;
	}
}
