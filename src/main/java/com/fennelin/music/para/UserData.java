package com.fennelin.music.para;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennelin.music.Fennelin;

/**
 * What the app remembers about this user's use of it: the playing list to restore on the next
 * start, and which first-run steps are done. Kept in the application's SharedPreferences.
 */
public class UserData {
	private static final String SP_NAME = "fennelin_user_data";

	private static final String KEY_PLAYING_LIST_ID = "current_playing_music_list_id";
	private static final String KEY_PLAYING_LIST_SQL = "current_playing_music_list_sql";
	private static final String KEY_PLAYING_POSITION = "current_playing_position";
	private static final String KEY_PLAYING_TYPE = "current_playing_type";
	private static final String KEY_SHOWED_NEW_USER_GUIDE = "showed_new_user_guide";
	private static final String KEY_SHOWED_WELCOM_ACTIVITY = "showed_welcom_activity";
	private static final String KEY_FIRST_START_TIME = "first_start_time";
	private static final String KEY_SAVED_LOCAL_MSG = "saved_local_msg";

	private static UserData mInstance = new UserData();

	private UserData() {
	}

	public static UserData getInstence() {
		return mInstance;
	}

	private SharedPreferences getSP() {
		return Fennelin.newInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The id of the playing local list, or null when none was saved.
	 */
	public String getCurrentPlayingMusicListID() {
		return getSP().getString(KEY_PLAYING_LIST_ID, null);
	}

	public void setCurrentPlayingMusicListID(String id) {
		getSP().edit().putString(KEY_PLAYING_LIST_ID, id).commit();
	}

	/**
	 * The SQL that selects the playing local list, or null when none was saved.
	 */
	public String getCurrentPlayingMusicListSql() {
		return getSP().getString(KEY_PLAYING_LIST_SQL, null);
	}

	public void setCurrentPlayingMusicListSql(String sql) {
		getSP().edit().putString(KEY_PLAYING_LIST_SQL, sql).commit();
	}

	/**
	 * The index of the playing song in that list; 0 by default.
	 */
	public int getCurrentPlayingPosition() {
		return getSP().getInt(KEY_PLAYING_POSITION, 0);
	}

	public void setCurrentPlayingPosition(int position) {
		getSP().edit().putInt(KEY_PLAYING_POSITION, position).commit();
	}

	/**
	 * The play mode (PlayLogicManager.setPlayType); 0 by default.
	 */
	public int getCurrentPlayingType() {
		return getSP().getInt(KEY_PLAYING_TYPE, 0);
	}

	public void setCurrentPlayingType(int type) {
		getSP().edit().putInt(KEY_PLAYING_TYPE, type).commit();
	}

	public boolean isShowedNewUserGuide() {
		return getSP().getBoolean(KEY_SHOWED_NEW_USER_GUIDE, false);
	}

	public void setShowedNewUserGuide(boolean showed) {
		getSP().edit().putBoolean(KEY_SHOWED_NEW_USER_GUIDE, showed).commit();
	}

	public void setShowedWelcomActivity(boolean showed) {
		getSP().edit().putBoolean(KEY_SHOWED_WELCOM_ACTIVITY, showed).commit();
	}

	/**
	 * Records the start time in seconds.
	 */
	public void setFirstStartTime(long seconds) {
		getSP().edit().putLong(KEY_FIRST_START_TIME, seconds).commit();
	}

	/**
	 * Whether a scan has filled the local library once; false until then.
	 */
	public boolean isSavedLocalMsg() {
		return getSP().getBoolean(KEY_SAVED_LOCAL_MSG, false);
	}

	public void setSavedLocalMsg(boolean saved) {
		getSP().edit().putBoolean(KEY_SAVED_LOCAL_MSG, saved).commit();
	}
}
