package com.fennelin.music.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.database.dao.IPlayMusicListDao;
import com.fennelin.music.database.dao.impl.PlayMusicListDaoImpl;
import com.fennelin.music.para.SPHelper;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads this phone's play counts to the service, which files them under the user the phone is
 * logged in as; music cards show them.
 */
public class UpdatePlayUtil {

	/**
	 * Sends the play counts on a worker thread. isLogin: a login has just linked this phone to its
	 * user, whose info may not be saved yet; otherwise nothing is sent while nobody is logged in.
	 */
	public void updateDate(final Context context, boolean isLogin) {
		if (!isLogin && SPHelper.newInstance().getUserInfo() == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				IPlayMusicListDao dao = new PlayMusicListDaoImpl(context.getApplicationContext());
				List<AppSongPlaycount> counts = dao.selectAppSongPlaycountDatas();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("mobileId", CommonUtils.getIMEI(context));
				params.put("content", JSON.toJSONString(counts == null ? new ArrayList<AppSongPlaycount>() : counts));
				HttpConnectManager.getInstance(context).doPost(new Request(CommonUtils.APP_URL + "updatePlaycounts"),
						CommonUtils.createParams(params));
			}
		}.start();
	}
}
