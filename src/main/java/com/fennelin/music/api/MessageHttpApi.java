package com.fennelin.music.api;

import android.content.Context;

import com.fennelin.music.bean.AppMessage;
import com.fennelin.music.utils.CommonUtils;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.json.JsonParser;

/**
 * The user's messages: notices of topic reviews and replies to the user's topics and comments.
 */
public class MessageHttpApi {

	/** The number of unread messages, as a String ("0" for none). */
	public static void requestsMessageCount(Context context, int userId, OnRequestListener l) {
		MusicHttpApi.get(context, CommonUtils.APP_URL + "messageCount?userId=" + userId, null, l);
	}

	/** A page of review notices (a url of CommonUtils.getNewSongmenuVerifyMessagesUrl): List<AppMessage>. */
	public static void requestsNewSongmenuVerifyMessages(Context context, String url, OnRequestListener l) {
		MusicHttpApi.get(context, url, new JsonParser(AppMessage.class, true), l);
	}

	/** A page of messages as the JSON text of a list of AppMessage. */
	public static void requestsNewMessage(Context context, String url, OnRequestListener l) {
		MusicHttpApi.get(context, url, null, l);
	}

	/** Marks the user's messages of a comma list of ids read; l may be null. */
	public static void requestsUpdateMessageToAlreadyRead(Context context, int userId, String messageIds,
			OnRequestListener l) {
		MusicHttpApi.get(context, CommonUtils.APP_URL + "readMessages?userId=" + userId + "&ids="
				+ CommonUtils.encode(messageIds), null, l);
	}
}
