/*
 * Finds a cover picture for a singer, or else an album, and caches it in the music_chache disk
 * cache directory under the MD5 of the name plus a size suffix. getSingerImageUrlFromNet picks the
 * search term, and getImageUrlFromNet either loads a cached file or builds a request URL.
 * getImageByUrl fetches JSON through OnlineMusicManager, parserImageUrl picks the largest picture
 * URL, and downloadImage saves and decodes it on a new thread before calling onSearchPicCallBack.
 * The fields context and newName are set by one step and read by a later one on the same instance.
 */
package com.fennelin.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennelin.music.Fennelin;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.database.bll.OnlineMusicManager;
import com.fennelin.music.para.Env;
import com.encore.libs.imagecache.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchImage {
	public static final int SEARCH_SINGER_URL_FINISH = 0x06;
	public static final int SEARCH_SINGER_URL_ERROR = 0x07;
	/**
	 * Type codes that getImageRequestUrl turns into an album (cp) or singer (sp) query.
	 */
	public static final int SEARCH_ALBUM_URL = 0x05;
	public static final int SEARCH_SINGER_URL = 0x04;
	/**
	 * Set in getSingerImageUrlFromNet and read in getImageRequestUrl for the IMEI parameter.
	 */
	private Context context;
	
	/**
	 * Set by parserImageUrl to name plus _400, _250 or _80, matching the keys getLocalName looks
	 * up; it keeps its value for later searches on this instance.
	 */
	private String newName;
	public static final String MUSIC_IMAGE_CACHE = "music_chache";
	public SearchImage() {
		File dir = new File(getFilePath());
		if (!dir.exists()) {
			dir.mkdir();
		}
	}
	/**
	 * The singer wins; the album is used only when the singer is null or a placeholder. If both
	 * are, or cb is null, nothing runs and cb is never called.
	 */
	public void getSingerImageUrlFromNet(boolean isLoadLocal,Context context,String singerName,String albumName,onSearchPicCallBack cb) {
		this.context=context;
		if(cb!=null){
			 if(singerName!=null&&!singerName.contains("<unknown>")&&!singerName.contains("<未知歌手>")){
		        	getImageUrlFromNet(isLoadLocal,SEARCH_SINGER_URL,singerName,cb);
		        }else if (albumName!=null&&!albumName.contains("<unknown>")&&!albumName.contains("<未知专辑>")) {
		        	getImageUrlFromNet(isLoadLocal,SEARCH_ALBUM_URL,albumName,cb);
				}
		}
	}
	/**
	 * 获取图片的URL
	 * @param type
	 * @param name
	 * @param cb
	 */
	private void getImageUrlFromNet(boolean isLoadLocal,int type, String name,final onSearchPicCallBack cb) {
		// Any exception here is printed and swallowed, so the callback is not called.
		try {
			if(isLoadLocal){
				String localName = getLocalName(name);
				if(localName!=null){
					// A cached file found by name skips the network; onBitmap gets a null URL, and
					// a null bitmap if decoding fails.
					String path=getFilePath()+"/"+CommonUtils.MD5(localName);
					cb.onBitmap(getLocalBitmap(path),null);
					return;
				}
			}
			
			// / , _ 为分割字符，只取第一段
		    String spiltName=name;
			// Only one separator is applied, checked in the order slash, comma, underscore, e.g.
			// "A/B_C" becomes "A".
			if (spiltName.contains("/")) {
				spiltName=spiltName.split("/")[0];
			}else if(spiltName.contains(",")){
				spiltName=spiltName.split(",")[0];
			}else if(spiltName.contains("_")){
				spiltName=spiltName.split("_")[0];
			}
			String url =getImageRequestUrl(type, spiltName);
			// The unsplit name is passed on, so cache files are keyed on the full name.
			this.getImageByUrl(name,url,cb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null data only logs and an empty string does nothing, so cb is not called in either case; a
	 * missing or short URL gives onBitmap(null, null).
	 */
	public void getImageByUrl(final String name, String url,final onSearchPicCallBack cb) {
		OnlineMusicManager.getInstence().getSongUrlData(Fennelin.newInstance(), new OnDataPreparedListener<String>() {
			@Override
			public void onDataPrepared(String data) {
				if (data!=null) {
					String json = data;
					if (json != null && json.length() > 0) {
						String imageUrl = parserImageUrl(json,name);
						if(imageUrl!=null&&imageUrl.length()>6){
							// A found URL means parserImageUrl has just stored the name with its
							// size suffix here, so the file is saved under the key getLocalName
							// checks.
							if(newName!=null){
								downloadImage(imageUrl,newName,cb);
							}else{
								downloadImage(imageUrl,name,cb);
							}
						}else{
							cb.onBitmap(null, null);
						}
					}
				}else {
					Lg.d("getresultURL() == null");
				}
			}
		},url,false);
	}
	/**
	 * Sizes are tried from largest to smallest, e.g. "Adele" gives "Adele_400" if MD5("Adele_400")
	 * exists in the cache, else the 250 and 80 names, else null.
	 */
	public  static String getLocalName(String saveName){
		String filePath = getFilePath()+"/"+ CommonUtils.MD5(saveName+"_400");
		File imageFile = new File(filePath);
		String result;
		if (imageFile.exists()) {
			result=saveName+"_400";
		}else{
			filePath= getFilePath()+"/"+ CommonUtils.MD5(saveName+"_250");
			File imageFileMiddle=new File(filePath);
			if(imageFileMiddle.exists()){
				result=saveName+"_250";
			}else{
				filePath= getFilePath()+"/"+ CommonUtils.MD5(saveName+"_80");
				File imageFileSmall=new File(filePath);
				if(imageFileSmall.exists()){
					result=saveName+"_80";
				}else{
					result=null;
				}
			}
		}
		return result;
	}
	/**
	 * 拼接URL
	 * @param type
	 * @param name
	 * @return
	 */
	private String getImageRequestUrl(int type, String name) {
		// The query carries the search term, fixed version and encryption parameters, the device
		// IMEI and the channel; other type values add no search term.
		String url= "http://service.music.example:82/";
		StringBuffer sb = new StringBuffer();
		if (type == SEARCH_ALBUM_URL) {
			sb.append("type=cp");
			// Appending an empty string turns a null name into the text "null" rather than failing
			// in encode.
			sb.append("&query="+URLEncoder.encode(name+""));
		}else  if(type == SEARCH_SINGER_URL){
			// An exact "<unknown>" singer yields a null URL, which is passed on to getImageByUrl.
			if (name.equals("<unknown>")) {
				return null;
			}
			sb.append("type=sp");
			sb.append("&singer="+URLEncoder.encode(name));
		}
		sb.append("&ver=4");
		sb.append("&vs=2");
		sb.append("&esid=");
		sb.append("&encrypt=ENCRYPT_1_PARAMS_");
		sb.append("&im=" + CommonUtils.getIMEI(context));
		sb.append("&cid="+Env.getChannel());
		
		url=url+"aai.e?"+sb.toString();
		Lg.d(url);
		return url;
	}
	/**
	 * 下载图片
	 * 
	 * @param imageUrl
	 * @param saveName
	 */
	public void downloadImage(final String imageUrl,final String saveName,final onSearchPicCallBack cb) {
		// A null or empty URL starts no thread and never calls cb.
		if (null != imageUrl && imageUrl.length() > 0) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					FileOutputStream fos = null;
					InputStream inputStream = null;
					File file = null;
					try {
						File dir = new File(getFilePath());
						if (!dir.exists()) {
							dir.mkdir();
						}
						String filePath = dir.getAbsolutePath()+File.separator+CommonUtils.MD5(saveName);
						file = new File(filePath);
						// An already cached file is not downloaded again: the callback gets it
						// from the cache.
						if (file.exists()) {
							// Like the call after the download, this runs on the download thread,
							// not the caller's thread.
							cb.onBitmap(getLocalBitmap(filePath), imageUrl);
							return;
						}
						URL url = new URL(imageUrl);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setReadTimeout(10 * 1000);
						// 超时时间
						conn.setConnectTimeout(10 * 1000);
						conn.connect();
						int responseCode = conn.getResponseCode();
						// Only 200 and 206 replies are saved; with any other code nothing is
						// written, decoding then yields null and cb is not called.
						if (responseCode == HttpURLConnection.HTTP_OK
								|| responseCode == HttpURLConnection.HTTP_PARTIAL) {
							long contentLength = 0;
							fos = new FileOutputStream(file);
							inputStream = conn.getInputStream();
							byte[] bt = new byte[1024];
							int len = -1;
							while ((len = inputStream.read(bt)) != -1) {
								fos.write(bt, 0, len);
								contentLength += len;
							}
							// Nulling fos marks the copy as finished, so the catch below keeps the
							// file and finally does not close it twice.
							fos.close();
							fos = null;
						}
						final Bitmap bitmap=getLocalBitmap(filePath);
						// A picture that cannot be decoded is not reported, so cb is not called.
						if(bitmap!=null){
							cb.onBitmap(bitmap,imageUrl);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A download cut short leaves no part of the picture in the cache.
						if (fos != null)
							file.delete();
					} finally {
						try {
							if (fos != null) {
								fos.close();
							}
							if (inputStream != null) {
								inputStream.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			thread.start();
		}

	}

	/**
	 * 本地路径
	 * @return
	 */
	public static String getFilePath() {
		// Directory named music_chache in the app's disk cache, used for both lookups and
		// downloads.
		String filePath = ImageCache.getDiskCacheDir(Fennelin.newInstance(), MUSIC_IMAGE_CACHE).getAbsolutePath();
		return filePath;
	}


	/**
	 * Prefers imgUrl400, then imgUrl250, then imgUrl80; isNull is true for missing keys and JSON
	 * nulls. Bad JSON gives null and leaves newName unchanged.
	 */
	private String parserImageUrl(String json,String name) {
		String url = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("imgUrl400")) {
				url = jsonObject.getString("imgUrl400");
				newName=name+"_400";
			}else if (!jsonObject.isNull("imgUrl250")) {
				url = jsonObject.getString("imgUrl250");
				newName=name+"_250";
			}else if (!jsonObject.isNull("imgUrl80")) {
				url = jsonObject.getString("imgUrl80");
				newName=name+"_80";
			}

		} catch (JSONException e) {
		}
		return url;
	}
	/**
	 * 加载本地图片
	 * @param filePath
	 * @return
	 */
	public Bitmap getLocalBitmap(String filePath) {
		// A null or empty path gives null; BitmapFactory also returns null for a missing or
		// undecodable file.
		Bitmap bitmap=null;
		if(filePath!=null&&!filePath.equals("")){
			File file = new File(filePath);
			bitmap=BitmapFactory
            		.decodeFile(file.getAbsolutePath());
		}
		return bitmap;
	}
	/**
	 * onBitmap may run on a background thread and may receive a null bitmap.
	 */
	public interface onSearchPicCallBack{
		/**
		 * 返回Bitmap
		 * @param bitmap
		 * @param actualImg  图片的URL，按名字读取本地缓存时为null
		 */
		public void onBitmap(Bitmap bitmap,String actualImg);
	}
	
}
