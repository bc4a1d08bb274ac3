package com.fennelin.music.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.fennelin.music.bean.AppSongmenu;
import com.fennelin.music.bean.AppSongmenuGroupComment;
import com.fennelin.music.bean.AppSongmenuSong;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.utils.CommonUtils;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests of songs and topics. Each answers its listener on a worker thread: with a parser the
 * parsed bean (or List), else the body String, which is "true" when an action succeeded.
 */
public class MusicHttpApi {

	static void get(Context context, String url, JsonParser parser, OnRequestListener l) {
		Request request = new Request(url);
		request.setParser(parser);
		request.setOnRequestListener(l);
		HttpConnectManager.getInstance(context.getApplicationContext()).doGet(request);
	}

	static void post(Context context, String url, Map<String, Object> params, JsonParser parser,
			OnRequestListener l) {
		Request request = new Request(url);
		request.setParser(parser);
		request.setOnRequestListener(l);
		HttpConnectManager.getInstance(context.getApplicationContext()).doPost(request,
				CommonUtils.createParams(params));
	}

	/** The songs of a comma list of gids, in that order: List<OlSongVO>. */
	public static void requestsOnlineMuiscByGIDS(Context context, String gids, OnRequestListener l) {
		get(context, CommonUtils.MUSIC_URL + "songs.e?gids=" + CommonUtils.encode(gids),
				new JsonParser(OlSongVO.class, true), l);
	}

	/** Links this phone (its id) to the user who just logged in or registered. */
	public static void createUser(Context context, String mobileId, UserInfo userInfo, OnRequestListener l) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobileId", mobileId);
		params.put("content", JSON.toJSONString(userInfo));
		post(context, CommonUtils.APP_URL + "createUser", params, null, l);
	}

	/** A new topic (creator and text). */
	public static void createSongmenu(Context context, AppSongmenu appSongmenu, OnRequestListener l) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", JSON.toJSONString(appSongmenu));
		post(context, CommonUtils.APP_URL + "createSongmenu", params, null, l);
	}

	/** A reply to a group. */
	public static void sendReply(Context context, AppSongmenuGroupComment comment, OnRequestListener l) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", JSON.toJSONString(comment));
		post(context, CommonUtils.APP_URL + "reply", params, null, l);
	}

	/** One topic (AppSongmenu) with up to songCount of its songs. */
	public static void getAppSongmenuById(Context context, int songmenuId, int songCount, OnRequestListener l) {
		get(context, CommonUtils.APP_URL + "songmenu?id=" + songmenuId + "&songs=" + songCount,
				new JsonParser(AppSongmenu.class, false), l);
	}

	/** "true" when the user follows the topic. */
	public static void isSongmenuFollow(Context context, OnRequestListener l, int userId, int songmenuId) {
		get(context, CommonUtils.APP_URL + "isFollow?userId=" + userId + "&songmenuId=" + songmenuId, null, l);
	}

	public static void addSongmenuFollow(Context context, OnRequestListener l, int userId, int songmenuId) {
		get(context, CommonUtils.APP_URL + "follow?userId=" + userId + "&songmenuId=" + songmenuId, null, l);
	}

	public static void cancelSongmenuFollow(Context context, OnRequestListener l, int userId, int songmenuId) {
		get(context, CommonUtils.APP_URL + "unfollow?userId=" + userId + "&songmenuId=" + songmenuId, null, l);
	}

	/** Joins a topic with a comment and a song (an empty AppSongmenuSong for none). */
	public static void addAppSongmenuGroup(Context context, String comment, int userId, int songmenuId,
			AppSongmenuSong song, OnRequestListener l) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("comment", comment);
		params.put("userId", userId);
		params.put("songmenuId", songmenuId);
		params.put("content", JSON.toJSONString(song));
		post(context, CommonUtils.APP_URL + "addGroup", params, null, l);
	}

	/** type 1: the user likes the group. */
	public static void addSongComment(Context context, OnRequestListener l, int songGroupId, int songmenuId,
			int type, int userId) {
		get(context, CommonUtils.APP_URL + "like?userId=" + userId + "&songGroupId=" + songGroupId + "&songmenuId="
				+ songmenuId + "&type=" + type, null, l);
	}
}
