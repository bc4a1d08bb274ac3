/*
 * Fetches details of online songs by a comma-separated gid string. createGidsString builds that
 * string from local songs, and requestsOnlineMuiscByGIDS sends it through MusicHttpApi, reporting
 * the song list or an error code to OnOnlineMusicCallBack together with the caller's cid.
 */
package com.fennelin.music.utils;

import android.content.Context;

import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.bean.AppLocalSong;
import com.fennelin.music.bean.OlSongVO;
import com.encore.libs.http.OnRequestListener;

import java.util.ArrayList;
import java.util.List;

public class RequestsSong {
	
	 /**
	  * 根据gids获取在线歌曲信息
	  */
	public static void requestsOnlineMuiscByGIDS(Context context, String gids,final int cid,final OnOnlineMusicCallBack cb) {
		 // With null or empty gids or no callback no request is made and the callback is never
		 // called.
		 if(gids==null||gids.equals("")||cb==null){
			 return;
		 }
		 MusicHttpApi.requestsOnlineMuiscByGIDS(context, gids, new OnRequestListener() {
			
			@Override
			public void onResponse(String action, int resultCode, Object data, int cacheType) {
				// Only resultCode 1 with list data counts as success; resultCode 1 with other data
				// still reaches onError, with code 1.
				if (resultCode == 1) {
					if (data != null && data instanceof List<?>) {
						ArrayList<OlSongVO> olSongVOs = (ArrayList<OlSongVO>) data;
						cb.onRequestResult(olSongVOs,cid);
					}else {
						cb.onError(resultCode);
					}
				}else {
					cb.onError(resultCode);
				}
			}
		});
    }
	
	/**
	 * 根据拥有GID的歌曲集合  生成  , 隔开的gids  字符串
	 * @param appLocalSongs
	 * @return
	 */
	public static String createGidsString(List<AppLocalSong> appLocalSongs){
		if(appLocalSongs!=null){
			StringBuffer gids=new StringBuffer();
			for (AppLocalSong appLocalSong : appLocalSongs) {
				// Null songs and gids of null or 0 are skipped, e.g. gids 12, 0 and 34 give
				// "12,34"; a null list gives null and no usable gid gives an empty string.
				if (appLocalSong!=null&&appLocalSong.getGid()!=null&&appLocalSong.getGid()!=0) {
					int gid=appLocalSong.getGid();
					gids.append(gid);
					gids.append(",");
				}
			}
			if (gids.length()>0) {
				gids.delete(gids.length()-1, gids.length());
			}
			return gids.toString();
		}
		return null;
	}
	
	/**
	 * cid is not used by the request; it is handed back unchanged so the caller can tell results
	 * apart.
	 */
	public interface OnOnlineMusicCallBack{
		public void onRequestResult(ArrayList<OlSongVO> result,int cid);
		public void onError(int errorCode);
	}

}
