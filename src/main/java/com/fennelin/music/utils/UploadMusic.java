/*
 * Reports the phone's local song list to the server, at most once per 24 hours unless the caller
 * forces it. uploadMusic reads the cached list of songs already reported and loads the device
 * library through LocalMusicManager. It sends only songs missing from the cache, compared by
 * artist plus title, then extends and rewrites the cache and stamps the upload time in SPHelper.
 * uploadAllMusic splits large lists into posts of up to 100 songs, each built by upload; the cache
 * file musicCache.c is read and written through CommonUtils.
 */
package com.fennelin.music.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.fennelin.music.bean.AppLocalSong;
import com.fennelin.music.bean.AppUserMobile;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.para.SPHelper;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JacksonUtils;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadMusic {
	
	//每天同步一次，过了时间就同步
	final static private int mCheckTime = 1000 * 60 * 60 * 24; //24小时
	
	/**
	 * Sends no user id; upload leaves out the userId field when the id is -1.
	 */
	public static void uploadMusic(Context context, boolean isCheckUploadTime, OnRequestListener cb){
		uploadMusic(context, isCheckUploadTime, -1, cb);
	}
	
	/**
	 * With the check on, this runs only when more than 24 hours have passed since the stored time;
	 * otherwise cb at once gets state 1 with a placeholder result. The stored time is set when the
	 * batches are handed to uploadAllMusic, not when the server confirms them. If the library is
	 * null or empty, nothing is sent, the time is not updated and cb is never called.
	 */
	public static void uploadMusic(final Context context, boolean isCheckUploadTime,final int userId, final OnRequestListener cb){
		boolean isUploadMusic = false;
		if(isCheckUploadTime){
			long oldTime = SPHelper.newInstance().getUploadMusicTime();
			if((System.currentTimeMillis() - oldTime) > mCheckTime){
				isUploadMusic = true;
			}
		}else{
			isUploadMusic = true;
		}
		if(!isUploadMusic){
			if(cb != null){
				cb.onResponse("", 1, new Object(), 1);
			}
			return;
		}
		
		Log.d("uploadMusic", "start upload");
		new Thread(){
			public void run() {
				// Read on the new thread because it is file I/O; null means there was no earlier
				// upload, so the whole library is sent.
				final ArrayList<MusicInfo> cacheMusics = getAllMusicsByCache(context);
				
				LocalMusicManager.getInstence().getAllMusic(
						context.getApplicationContext(),
						new OnDataPreparedListener<List<MusicInfo>>() {
							@Override
							public void onDataPrepared(List<MusicInfo> localMusics) {
								ArrayList<MusicInfo> upLoadMusics;
								if(localMusics != null && localMusics.size() != 0){
									if(cacheMusics != null){
										upLoadMusics = getUpLoadMusic(localMusics, cacheMusics);
										// The cache keeps the songs sent before with the new ones.
										cacheMusics.addAll(upLoadMusics);
										saveMusicCache(context, cacheMusics);
										
										// Reached only when a cache already existed, so the first
										// upload on a device does not call it.
										updateStatus(context, userId);
									}else{
										upLoadMusics = new ArrayList<MusicInfo>();
										upLoadMusics.addAll(localMusics);
										saveMusicCache(context, upLoadMusics);
									}
									// An empty difference still reaches upload, which answers cb
									// with state 1 without making a request.
									uploadAllMusic(context, upLoadMusics, userId, cb);

									SPHelper.newInstance().setUploadMusicTime(System.currentTimeMillis());
								}
							}
						});
			}			
		}.start();
	}
	
	public static void updateStatus(Context context,int userId){
		String mobileId;
		// The device id is the IMEI, or the Wi-Fi MAC address when no IMEI is returned.
		if(CommonUtils.getIMEI(context)!=null){
			mobileId=CommonUtils.getIMEI(context);
		}else{
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	  	 WifiInfo info = wifi.getConnectionInfo();
	  	 mobileId=info.getMacAddress();
		}
		// mobileId and userId are appended to the query string as they are, without URL encoding.
		StringBuffer sb = new StringBuffer(CommonUtils.APP_URL + "updateUserLocalSongsInfo");
		sb.append("?mobileId=" + mobileId + "&userId=" + userId);
		final String url = sb.toString();
		
		Request request = new Request(url);
		request.setOnRequestListener(new OnRequestListener() {
			@Override
			public void onResponse(String url, int state, Object result, int type) {
				if(state == 1){
					if(result != null){
						if(((String)result).equals("true")){
						}
					}
				}
			}
		});
		HttpConnectManager.getInstance(context).doGet(request);
	}
	
	/**
	 * Splits the list into batches of 100 and posts each one with the same cb, so cb may fire once
	 * per batch. Example: 250 songs give upSize 3 and mo 50, so the batches are [0,100), [100,200)
	 * and [200,250); exactly 100 gives one batch, and 99 or fewer go out in a single upload call.
	 * The 50 ms pause between posts blocks the calling thread.
	 */
	static void uploadAllMusic(final Context context, ArrayList<MusicInfo> musicInfos,int uid, OnRequestListener cb){
		if(musicInfos == null){
			return;
		}
		if(musicInfos.size() < 100){
			upload(context, musicInfos, uid, cb);
		}else{
			int upSize = 0;
			final int maxCount = 100;
			final int totalSize = musicInfos.size();
			int mo;
			upSize = totalSize / maxCount;
			mo = totalSize % maxCount;
			if(mo != 0){
				upSize ++;
			}
			Log.d("Contact", "totalSize:" + totalSize + " upSize:" + upSize + " mo:" + mo);
			
			List<MusicInfo> subMusicInfos;
			
			for(int i = 0; i < upSize; i++){
				// The last batch runs from its start to the end of the list, which covers the
				// remainder mo.
				if(i == upSize - 1){
					int start = i * maxCount;
					if(start > musicInfos.size()){
						start = musicInfos.size();
					}
					subMusicInfos = musicInfos.subList(start, musicInfos.size());
				}else{
					int start = i * maxCount;
					int end = (i + 1) * maxCount;
					if(start > musicInfos.size()){
						start = musicInfos.size();
					}
					if(end >= musicInfos.size()){
						end = musicInfos.size();
					}
					subMusicInfos = musicInfos.subList(start, end);
				}
				if(subMusicInfos !=  null){
					upload(context, subMusicInfos, uid, cb);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
					
			}
		}
	}
	
	/**
	 * Each song becomes an AppLocalSong with its title, its artist, its gid narrowed to int and
	 * its size; the artist 未知歌手 is sent as an empty string. The list is wrapped in an
	 * AppUserMobile, serialized to JSON and posted as the content form field. mobileId is always
	 * sent with it, and userId too unless uid is -1; the reply is parsed as a String and passed to
	 * cb.
	 */
	private static void upload(final Context context, final List<MusicInfo> musicInfos,int uid, final OnRequestListener cb){
		if(musicInfos == null || musicInfos.size() == 0){
			if(cb != null){
				cb.onResponse("", 1, musicInfos, 1);
			}			
			return;
		}
		
		List<AppLocalSong> appLocalSongs = new ArrayList<AppLocalSong>();
		for(int i = 0; i < musicInfos.size(); i++){
			MusicInfo musicInfo = musicInfos.get(i);
			AppLocalSong appLocalSong = new AppLocalSong();
			appLocalSong.setSong(musicInfo.getTitle());
			appLocalSong.setSinger(musicInfo.getArtist().equals("未知歌手") ? "" : musicInfo.getArtist());
			appLocalSong.setGid((int) musicInfo.getGid());
			appLocalSong.setSize(musicInfo.getSize());
			appLocalSongs.add(appLocalSong);
			
		}
		
		String url = CommonUtils.getUploadMusicUrl();
		Request request = new Request(url);
		request.setOnRequestListener(cb);
		
		AppUserMobile appUserMobile = new AppUserMobile();
		appUserMobile.setLocalSongs(appLocalSongs);
		appUserMobile.setMobileId(CommonUtils.getIMEI(context));
		appUserMobile.setCreateTime(new Date(System.currentTimeMillis()));
        appUserMobile.setUpdateTime(new Date(System.currentTimeMillis()));
        appUserMobile.setMobileType(Build.MODEL);
        appUserMobile.setMobileRom(0);
        
        String jsonContent = JacksonUtils.shareJacksonUtils().parseObj2Json(appUserMobile);
        
        Map<String, Object> maps = new HashMap<String, Object>();
        maps.put("mobileId", CommonUtils.getIMEI(context));
        maps.put("content", jsonContent);
        if(uid != -1){
        	maps.put("userId", uid);
        }
       
        
        String postParam = CommonUtils.createParams(maps);
               
        request.setParser(new JsonParser(String.class, false));
        HttpConnectManager.getInstance(context).doPost(request, postParam);
	}
	
	/**
	 * 比较并返回需要上传的歌曲
	 * 
	 * @param localMusics
	 *            从手机中扫描到的所有歌曲
	 * @param cacheMusics
	 *            之前本地缓存的歌曲列表
	 * @return 需要上传的歌曲列表
	 */
	static ArrayList<MusicInfo> getUpLoadMusic(List<MusicInfo> localMusics, ArrayList<MusicInfo> cacheMusics) {
		ArrayList<MusicInfo> upLoadMusics = new ArrayList<MusicInfo>();
		if (localMusics == null || cacheMusics == null)
			return upLoadMusics;
		// 将本地缓存歌曲表hash一下
		HashMap<String, String> maps=new HashMap<String, String>();
		for (int j = 0; j < cacheMusics.size(); j++) {
			MusicInfo musicInfo = cacheMusics.get(j);
			maps.put(musicInfo.getArtist()+musicInfo.getTitle(), musicInfo.getArtist()+musicInfo.getTitle());
		}
		// 遍历手机歌曲表，查询本地缓存看看是否需要上传
		for (int i = 0; i < localMusics.size(); i++) {
			MusicInfo musicInfo = localMusics.get(i);
			// 比较算法
			boolean isExists = maps.containsKey(musicInfo.getArtist()+musicInfo.getTitle());
			if (! isExists) {
				// 需要上传
				upLoadMusics.add(musicInfo);
			}
		}
		return upLoadMusics;
	}
	
	/**
	 * Returns null when the file is missing or unreadable. The cast assumes the file holds the
	 * ArrayList written by saveMusicCache.
	 */
	public static ArrayList<MusicInfo> getAllMusicsByCache(Context context){
		String file = context.getFilesDir().toString() + "/musicCache.c";
		Object object = CommonUtils.file2Object(file);
		if (object != null) {
			return (ArrayList<MusicInfo>) object;
		}
		return null;
	}
	
	public static void saveMusicCache(Context context, ArrayList<MusicInfo> musicInfos){
		// A null or empty list is not written, so the previous cache file stays as it was.
		if (musicInfos != null && musicInfos.size() != 0) {
			String file = context.getFilesDir().toString()
					+ "/musicCache.c";
			CommonUtils.object2File(musicInfos, file);
		}
	}

	public interface UploadCallback{
	}
	

}
