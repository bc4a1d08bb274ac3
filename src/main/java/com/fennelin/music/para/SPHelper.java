package com.fennelin.music.para;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.fennelin.music.Fennelin;
import com.fennelin.music.bean.UserInfo;

/**
 * The app's settings and small saved values, kept in the application's SharedPreferences.
 */
public class SPHelper {
	private static final String SP_NAME = "fennelin_settings";

	private static final String KEY_IS_FRIST_START_ACTIVITY = "is_frist_start_activity";
	private static final String KEY_PLAY_BG = "play_bg";
	private static final String KEY_LRC_SCREEN_ON = "lrc_screen_on";
	private static final String KEY_EAR_OFF_PAUSE = "ear_off_pause";
	private static final String KEY_SPLASH_IMAGE_URL = "splash_image_url";
	private static final String KEY_SPLASH_STATE = "splash_state";
	private static final String KEY_SPLASH_HISTORY_IMAGE = "splash_history_image";
	private static final String KEY_LENOV_KEY = "lenov_key";
	private static final String KEY_HOT_KEYS = "hot_keys";
	private static final String KEY_IS_FIRST_TO_SETTING = "is_first_to_setting";
	private static final String KEY_IS_SONG_DETAIL_SECOND = "is_song_detail_second";
	private static final String KEY_VERSION = "version";
	private static final String KEY_UPLOAD_MUSIC_TIME = "upload_music_time";
	private static final String KEY_USER_INFO = "user_info";
	private static final String KEY_USER_NAME = "user_name";

	private static SPHelper mInstance = new SPHelper();

	private SPHelper() {
	}

	public static SPHelper newInstance() {
		return mInstance;
	}

	private SharedPreferences getSP() {
		return Fennelin.newInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The play-screen tips state: MainActivity.STATE_PLAY_ACTIVITY_NOMAL (0, the default),
	 * _FRIST (1) or _SHOW_TIPS (2).
	 */
	public int getIsFristStartActivity() {
		return getSP().getInt(KEY_IS_FRIST_START_ACTIVITY, 0);
	}

	public void setIsFristStartActivity(int state) {
		getSP().edit().putInt(KEY_IS_FRIST_START_ACTIVITY, state).commit();
	}

	/**
	 * The chosen player background, 0 to 2; 0 by default.
	 */
	public int getPlayBG() {
		return getSP().getInt(KEY_PLAY_BG, 0);
	}

	public void setPlayBG(int index) {
		getSP().edit().putInt(KEY_PLAY_BG, index).commit();
	}

	/**
	 * Keep the screen on while lyrics show; off by default.
	 */
	public boolean getLrcScreenOn() {
		return getSP().getBoolean(KEY_LRC_SCREEN_ON, false);
	}

	public void setLrcScreenOn(boolean on) {
		getSP().edit().putBoolean(KEY_LRC_SCREEN_ON, on).commit();
	}

	/**
	 * Pause when the headset is pulled out; on by default.
	 */
	public boolean getEarOffPause() {
		return getSP().getBoolean(KEY_EAR_OFF_PAUSE, true);
	}

	public void setEarOffPause(boolean pause) {
		getSP().edit().putBoolean(KEY_EAR_OFF_PAUSE, pause).commit();
	}

	/**
	 * The splash image url from the last answer, or null.
	 */
	public String getSplashImageUrl() {
		return getSP().getString(KEY_SPLASH_IMAGE_URL, null);
	}

	public void setSplashImageUrl(String url) {
		getSP().edit().putString(KEY_SPLASH_IMAGE_URL, url).commit();
	}

	/**
	 * The splash status from the last answer (1 = show the image); 0 when none came.
	 */
	public int getSplashState() {
		return getSP().getInt(KEY_SPLASH_STATE, 0);
	}

	public void setSplashState(int state) {
		getSP().edit().putInt(KEY_SPLASH_STATE, state).commit();
	}

	/**
	 * Records the last splash image url that was offered for showing.
	 */
	public void setSplashHistoryImage(String url) {
		getSP().edit().putString(KEY_SPLASH_HISTORY_IMAGE, url).commit();
	}

	/**
	 * The search history joined with "_", or null when there is none.
	 */
	public String getLenovKey() {
		return getSP().getString(KEY_LENOV_KEY, null);
	}

	/**
	 * Saves the "_"-joined search history; null clears it.
	 */
	public void saveLenovKey(String keys) {
		getSP().edit().putString(KEY_LENOV_KEY, keys).commit();
	}

	/**
	 * The hot keywords joined with "_", or null when none were saved.
	 */
	public String getHotKeys() {
		return getSP().getString(KEY_HOT_KEYS, null);
	}

	public void setHotKeys(String keys) {
		getSP().edit().putString(KEY_HOT_KEYS, keys).commit();
	}

	/**
	 * Whether the late-night sleep timer hint was offered; false until setIsFirstToSetting.
	 */
	public boolean getIsFirstToSetting() {
		return getSP().getBoolean(KEY_IS_FIRST_TO_SETTING, false);
	}

	public void setIsFirstToSetting() {
		getSP().edit().putBoolean(KEY_IS_FIRST_TO_SETTING, true).commit();
	}

	/**
	 * The counter of the song-detail tip; 0 by default.
	 */
	public int getIsSongDetailSecond() {
		return getSP().getInt(KEY_IS_SONG_DETAIL_SECOND, 0);
	}

	public void setIsSongDetailSecond(int num) {
		getSP().edit().putInt(KEY_IS_SONG_DETAIL_SECOND, num).commit();
	}

	/**
	 * The last remote version offered for update, or null.
	 */
	public String getVersion() {
		return getSP().getString(KEY_VERSION, null);
	}

	public void setVersion(String version) {
		getSP().edit().putString(KEY_VERSION, version).commit();
	}

	/**
	 * When the local song list was last uploaded (ms); 0 when never.
	 */
	public long getUploadMusicTime() {
		return getSP().getLong(KEY_UPLOAD_MUSIC_TIME, 0);
	}

	public void setUploadMusicTime(long time) {
		getSP().edit().putLong(KEY_UPLOAD_MUSIC_TIME, time).commit();
	}

	/**
	 * The logged-in user, or null when nobody is logged in. The account name saved with
	 * setUserName is filled in when the saved user has none.
	 */
	public UserInfo getUserInfo() {
		String json = getSP().getString(KEY_USER_INFO, null);
		if (json == null) {
			return null;
		}
		UserInfo userInfo = JSON.parseObject(json, UserInfo.class);
		if (userInfo != null && userInfo.getUserName() == null) {
			userInfo.setUserName(getSP().getString(KEY_USER_NAME, null));
		}
		return userInfo;
	}

	/**
	 * Saves the user as JSON; null logs out.
	 */
	public void setUserInfo(UserInfo userInfo) {
		getSP().edit().putString(KEY_USER_INFO, userInfo == null ? null : JSON.toJSONString(userInfo)).commit();
	}

	/**
	 * Saves the account name (the login name), which the server's user info does not carry.
	 */
	public void setUserName(String userName) {
		getSP().edit().putString(KEY_USER_NAME, userName).commit();
	}
}
