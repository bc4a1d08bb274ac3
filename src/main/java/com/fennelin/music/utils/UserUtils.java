/*
 * Keeps the signed-in user in a static in-memory copy backed by SPHelper, and opens LoginActivity
 * when asked and no user is stored. It fetches the profile from the server and announces changes
 * with the REFRESH_ACTION broadcast. requestUserInfo stores a valid reply, refreshes the cached
 * copy and can start a forced UploadMusic run; exitLogin clears both copies.
 */
package com.fennelin.music.utils;

import android.content.Context;
import android.content.Intent;

import com.fennelin.music.activity.LoginActivity;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.para.SPHelper;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JsonParser;

public class UserUtils {
	public static final String REFRESH_ACTION = "com.receivre.action.refresh.userinfo"; 
	private static UserInfo mUserInfo = null;
	
	
	/**
	 * Reads SPHelper only while the memory copy is null; once it is loaded, later stored changes
	 * are not re-read. The context is used only when isGotoLogin is true and nothing is stored,
	 * which lets saveUserName pass null.
	 */
	public static UserInfo getUserInfo(Context context, boolean isGotoLogin){
		if(mUserInfo == null){
			mUserInfo = SPHelper.newInstance().getUserInfo();
			if(mUserInfo == null){
				if(isGotoLogin){
					Intent intent = new Intent(context, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);			
				}
			}
		}
		return mUserInfo;
	}
	
	/**
	 * Writes only to storage; mUserInfo keeps its current value.
	 */
	public static void saveUserInfo(UserInfo userInfo){
		SPHelper.newInstance().setUserInfo(userInfo);
	}
	
	public static void saveUserName(String userName){
		// The stored user is read first; a bare UserInfo only when none is stored.
		if(getUserInfo(null, false) == null){
			mUserInfo = new UserInfo();
		}
		mUserInfo.setUserName(userName);
		SPHelper.newInstance().setUserName(userName);
	}
	
	public static void exitLogin(Context context){
		SPHelper.newInstance().setUserInfo(null);
		mUserInfo = null;
		Intent intent = new Intent(REFRESH_ACTION);		
		context.sendBroadcast(intent);
	}
	
	public static void requestUserInfo(final Context context, int userId, final boolean isUploadMusic){
		String mobileId = CommonUtils.getIMEI(context);
		String url = CommonUtils.getUserInfoUrl(mobileId, userId);
		
		Request request = new Request(url);
		request.setParser(new JsonParser(UserInfo.class, false));
		request.setOnRequestListener(new OnRequestListener() {			
			@Override
			public void onResponse(String url, int state, Object result, int type) {
				if(state == 1){
					if(result!=null&&result instanceof UserInfo){
						UserInfo userInfo = (UserInfo)result;
						// A reply counts only when it has a non-empty nickname and a user id of 0
						// or more; anything else is dropped with no broadcast.
						if(userInfo.getNickName() != null && !userInfo.getNickName().equals("") && userInfo.getUserId() >= 0){
							saveUserInfo(userInfo);
							if(mUserInfo == null){
								mUserInfo = new UserInfo();
							}
							mUserInfo.setNickName(userInfo.getNickName());
							mUserInfo.setPicUrl(userInfo.getPicUrl() == null ? "" : userInfo.getPicUrl());
							mUserInfo.setSex(userInfo.isSex());
							mUserInfo.setSignature(userInfo.getSignature() == null ? "" : userInfo.getSignature());
							mUserInfo.setUserId(userInfo.getUserId());
							mUserInfo.setUpdateTime(userInfo.getUpdateTime());
							
							Intent intent = new Intent(REFRESH_ACTION);		
							context.sendBroadcast(intent);
							
							if(isUploadMusic){
								// This music upload bypasses the daily throttle and carries the
								// user id just received.
								int userId = -1;
								if(mUserInfo != null){
									if(mUserInfo.getUserId() != -1){
										userId = mUserInfo.getUserId();
									}
								}
								UploadMusic.uploadMusic(context, false, userId, null);
							}
						}							
					}
				}					
			}
		});
		HttpConnectManager.getInstance(context.getApplicationContext()).doGet(request);
	
	}
}
