/*
 * Sends register and login requests as POSTs of the user name and password to an action path under
 * the app url. Each answer is parsed into a UserResult for the listener.
 */
package com.fennelin.music.api;

import android.content.Context;

import com.fennelin.music.bean.UserResult;
import com.fennelin.music.utils.CommonUtils;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.json.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Accounts: each answers a UserResult, head.ret "0" on success, else desc[0].d says why.
 */
public class UserHttpApi {

	public static void requestRegister(Context context, String userName, String pwd, OnRequestListener l) {
		account(context, "register", userName, pwd, l);
	}

	public static void requestLogin(Context context, String userName, String password, OnRequestListener l) {
		account(context, "login", userName, password, l);
	}

	/**
	 * The two public calls differ only in the action path appended to APP_URL, so the parameter
	 * names are the same for both.
	 */
	private static void account(Context context, String action, String userName, String password,
			OnRequestListener l) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", userName);
		params.put("password", password);
		MusicHttpApi.post(context, CommonUtils.APP_URL + action, params, new JsonParser(UserResult.class, false), l);
	}
}
