package com.fennelin.music.api;

import android.content.Context;

import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.bean.LocalSongSimilar;
import com.fennelin.music.utils.CommonUtils;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.json.JsonParser;

/**
 * Play counts and people of similar taste.
 */
public class SimilarHttpApi {

	/**
	 * Shake: page 1 matches the user with someone else (LocalSongSimilar with targetUser,
	 * similarity, similarSongSize and a page of their songPlaycounts); later pages go on through the
	 * same person's play counts.
	 */
	public static void randomUserLocalSongs(Context context, OnRequestListener l, int pageSize, int pageNum,
			int userId) {
		MusicHttpApi.get(context, CommonUtils.APP_URL + "randomUser?userId=" + userId + "&page=" + pageNum + "&size="
				+ pageSize, new JsonParser(LocalSongSimilar.class, false), l);
	}

	/** A page of the user's play counts, most played first: List<AppSongPlaycount>. */
	public static void getUserPlaycounts(Context context, OnRequestListener l, int pageSize, int pageNum,
			int userId) {
		MusicHttpApi.get(context, CommonUtils.APP_URL + "playcounts?userId=" + userId + "&page=" + pageNum + "&size="
				+ pageSize, new JsonParser(AppSongPlaycount.class, true), l);
	}

	/** The songs both users have (LocalSongSimilar.localSongs), a page at a time. */
	public static void getSimilarLocalSongs(Context context, OnRequestListener l, int pageSize, int pageNum,
			int userId, int targetUserId) {
		MusicHttpApi.get(context, CommonUtils.APP_URL + "similarSongs?userId=" + userId + "&targetUserId="
				+ targetUserId + "&page=" + pageNum + "&size=" + pageSize, new JsonParser(LocalSongSimilar.class,
				false), l);
	}
}
