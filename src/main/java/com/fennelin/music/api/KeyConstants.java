/*
 * Groups app-wide string keys as constants in nested classes, so callers share one spelling.
 */
package com.fennelin.music.api;

/**
 * Keys shared by the app.
 */
public class KeyConstants {

	/**
	 * Analytics event ids; each id is the constant's own name.
	 */
	public static class Umeng {
		/**
		 * The string values are the ids, not the field names. Editing a value separates later
		 * events from earlier ones under the old id, while renaming a field leaves the id as it
		 * was.
		 */
		public static final String umeng_down_song = "umeng_down_song";
		public static final String umeng_huting = "umeng_huting";
		public static final String umeng_local_random = "umeng_local_random";
		public static final String umeng_my_card = "umeng_my_card";
		public static final String umeng_play_discover_tab = "umeng_play_discover_tab";
		public static final String umeng_play_local = "umeng_play_local";
		public static final String umeng_play_online = "umeng_play_online";
		public static final String umeng_play_search_tab = "umeng_play_search_tab";
		public static final String umeng_play_singer_tab = "umeng_play_singer_tab";
		public static final String umeng_play_sort_tab = "umeng_play_sort_tab";
		public static final String umeng_play_top_tab = "umeng_play_top_tab";
		public static final String umeng_rock_num = "umeng_rock_num";
		public static final String umeng_scan_sucess = "umeng_scan_sucess";
		public static final String umeng_search_num = "umeng_search_num";
		public static final String umeng_share_my_card = "umeng_share_my_card";
	}
}
