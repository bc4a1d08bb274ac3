package com.fennelin.music.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fennelin.music.Fennelin;
import com.fennelin.music.para.SPHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Shared helpers: the request URLs of the music service (catalogue on MUSIC_URL, users, topics and
 * messages on APP_URL), the device id, network and storage checks, sizes, files and the search
 * history.
 */
public class CommonUtils {

	public static final String MUSIC_URL = "http://service.mp3.music.example:82/";
	public static final String APP_URL = "http://app.example:85/app/";

	private static final String DEVICE_SP = "fennelin_device";
	private static final String KEY_DEVICE_ID = "device_id";

	/** URL-encodes as UTF-8. */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// the catalogue

	/** A search of type ("s": songs) for the key, page from 1. */
	public static String getOlQueryRequestURL(String type, String key, int page) {
		return MUSIC_URL + "search.e?type=" + type + "&key=" + encode(key) + "&page=" + page;
	}

	/** Suggestions for what is being typed. */
	public static String getOlLenvoWordRequestURL(String query) {
		return MUSIC_URL + "lenvo.e?key=" + encode(query);
	}

	public static String getOlHotKeyRequestURL(int count) {
		return MUSIC_URL + "hotkey.e?count=" + count;
	}

	public static String getCategoryUrl() {
		return MUSIC_URL + "category.e";
	}

	public static String getOlTypeChildRequestURL(int typeId, int page) {
		return MUSIC_URL + "category_songs.e?id=" + typeId + "&page=" + page;
	}

	/** The picture of a category (or, as song menus use it, of a song id); big or small. */
	public static String getCategoryImageUrl(String typeId, boolean isBig) {
		return MUSIC_URL + "pic/category/" + encode(typeId) + "_" + (isBig ? 400 : 120) + ".png";
	}

	public static String getHotSaleRequestUrl() {
		return MUSIC_URL + "chart.e";
	}

	public static String getHotSaleDataRequestUrl(int typeId, int pageSize, int page) {
		return MUSIC_URL + "chart_songs.e?id=" + typeId + "&size=" + pageSize + "&page=" + page;
	}

	public static String getTopImageUrl(String typeId, boolean isBig) {
		return MUSIC_URL + "pic/top/" + encode(typeId) + "_" + (isBig ? 400 : 120) + ".png";
	}

	public static String getSingerListUrl() {
		return MUSIC_URL + "singer_type.e";
	}

	public static String getSingerListDataURL(int pageSize, int page, int typeId) {
		return MUSIC_URL + "singer_list.e?type=" + typeId + "&size=" + pageSize + "&page=" + page;
	}

	/** A singer's songs; sort as the caller names it. */
	public static String getSearchSingerDetailDataURL(String singer, String sort, int page) {
		return MUSIC_URL + "singer_songs.e?singer=" + encode(singer) + "&sort=" + sort + "&page=" + page;
	}

	/** A singer's albums. */
	public static String getSpecialUrl(String singer, int page) {
		return MUSIC_URL + "singer_specials.e?singer=" + encode(singer) + "&page=" + page;
	}

	public static String getSingerInfo(String singer) {
		return MUSIC_URL + "singer_info.e?singer=" + encode(singer);
	}

	/** An album's songs. */
	public static String getSpecialListDataRequestUrl(String specialId, int page) {
		return MUSIC_URL + "special_songs.e?id=" + encode(specialId) + "&page=" + page;
	}

	/** The lyric (LRC text) of a song by title and singer. */
	public static String getLrcRequestUrl(String title, String artist) {
		return MUSIC_URL + "lrc.e?song=" + encode(title) + "&singer=" + encode(artist);
	}

	// users, phones, topics and messages

	/** The splash image for this screen's width. */
	public static String getSplashLogoUrl(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return APP_URL + "splash?w=" + metrics.widthPixels + "&h=" + metrics.heightPixels;
	}

	public static String getUserInfoUrl(String mobileId, int userId) {
		return APP_URL + "getUserInfo?mobileId=" + encode(mobileId) + "&userId=" + userId;
	}

	/** The nick name comes URL-encoded. */
	public static String getModifyNickNameUrl(String imei, int userId, String nickName) {
		return APP_URL + "modifyNickName?mobileId=" + encode(imei) + "&userId=" + userId + "&nickName=" + nickName;
	}

	/** sex: 1 female, 0 male. */
	public static String getModifySexUrl(String imei, int userId, int sex) {
		return APP_URL + "modifySex?mobileId=" + encode(imei) + "&userId=" + userId + "&sex=" + sex;
	}

	/** The signature comes URL-encoded. */
	public static String getModifySignatureUrl(String imei, int userId, String signature) {
		return APP_URL + "modifySignature?mobileId=" + encode(imei) + "&userId=" + userId + "&signature="
				+ signature;
	}

	public static String getUploadAvatarUrl(String imei, int userId) {
		return APP_URL + "uploadAvatar?mobileId=" + encode(imei) + "&userId=" + userId;
	}

	/** Where the phone's song list is posted. */
	public static String getUploadMusicUrl() {
		return APP_URL + "uploadLocalSongs";
	}

	/** The song list that a phone uploaded, as its QR code ("<model>_<mobileId>") leads to it. */
	public static String getMobileSongsUrl(String mobileId) {
		return APP_URL + "mobileSongs?mobileId=" + encode(mobileId);
	}

	/** All topics; songCount songs of each come along. */
	public static String getAppSongmenuUrl(Context context, int page, int pageSize, int songCount) {
		return APP_URL + "songmenus?page=" + page + "&size=" + pageSize + "&songs=" + songCount;
	}

	/** The topics the user follows. */
	public static String getSongmenuUserFollowUrl(Context context, int page, int pageSize, int songCount, int userId) {
		return APP_URL + "followSongmenus?userId=" + userId + "&page=" + page + "&size=" + pageSize + "&songs="
				+ songCount;
	}

	/** The topics the user created or joined. */
	public static String getUserSongmenusUrl(Context context, int page, int pageSize, int songCount, int userId) {
		return APP_URL + "userSongmenus?userId=" + userId + "&page=" + page + "&size=" + pageSize + "&songs="
				+ songCount;
	}

	/** A topic's groups; sort 0 first posted, 1 latest, 2 most liked. */
	public static String getAppSongmenuGroupsUrl(Context context, int page, int pageSize, int songmenuId, int sort) {
		return APP_URL + "songmenuGroups?songmenuId=" + songmenuId + "&sort=" + sort + "&page=" + page + "&size="
				+ pageSize;
	}

	/** The review notices of the user's topics. */
	public static String getNewSongmenuVerifyMessagesUrl(Context context, int userId, int page, int pageSize) {
		return APP_URL + "verifyMessages?userId=" + userId + "&page=" + page + "&size=" + pageSize;
	}

	/** Replies to the user's topics and comments. */
	public static String getNewCommentMessagesUrl(Context context, int userId, int page, int pageSize) {
		return APP_URL + "commentMessages?userId=" + userId + "&page=" + page + "&size=" + pageSize;
	}

	/** A form body (application/x-www-form-urlencoded) of the map. */
	public static String createParams(Map<String, Object> params) {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(encode(param.getKey())).append('=').append(encode(String.valueOf(param.getValue())));
		}
		return body.toString();
	}

	// the device

	public static boolean isHasNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The phone's id for the service: the IMEI where the app may read it, else the Android id, else an id
	 * made once for this install.
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			id = telephony == null ? null : telephony.getDeviceId();
		} catch (SecurityException e) {
			// not allowed on newer systems
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (id == null || id.length() == 0) {
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences(DEVICE_SP,
					Context.MODE_PRIVATE);
			id = sp.getString(KEY_DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString(KEY_DEVICE_ID, id).commit();
			}
		}
		return id;
	}

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The external storage's size in MB. */
	public static long getSDAllSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong() / 1024 / 1024;
	}

	/** The external storage's free space in MB. */
	public static long getSDFreeSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024 / 1024;
	}

	/** The app's cache folder. */
	public static String getLocalCache() {
		File dir = Fennelin.newInstance().getCacheDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void hideInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	// sizes, names and files

	/**
	 * A download's whole size: the total of a "bytes a-b/total" Content-Range, else the
	 * Content-Length; 0 when neither is given.
	 */
	public static long getFileTotalSize(String contentRange, String contentLength) {
		try {
			if (contentRange != null && contentRange.lastIndexOf('/') >= 0) {
				return Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim());
			}
			if (contentLength != null) {
				return Long.parseLong(contentLength.trim());
			}
		} catch (NumberFormatException e) {
			// no usable size
		}
		return 0;
	}

	/** The last part of the URL's path: "http://host/file/123.wav?x=1" gives "123.wav". */
	public static String getFileNameByUrl(String url) {
		String path = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Sizes as "512B", "1.5K", "3.25M". */
	public static String fileSizeFormate(long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fK", size / 1024f);
		}
		return String.format(Locale.US, "%.2fM", size / 1024f / 1024f);
	}

	/** The lower-case hex MD5 of the text (UTF-8). */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The object read from a file written by object2File, or null. */
	public static Object file2Object(String path) {
		return ObjectFileConvert.file2Object(path);
	}

	public static void object2File(Object object, String path) {
		ObjectFileConvert.object2File(object, path);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	/** null for no bytes. */
	public static Bitmap Bytes2Bimap(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	// the search history, kept "_"-joined in SPHelper, oldest first

	private static List<String> getLenvonKeys() {
		String keys = SPHelper.newInstance().getLenovKey();
		List<String> list = new ArrayList<String>();
		if (keys != null && keys.length() > 0) {
			list.addAll(Arrays.asList(keys.split("_")));
		}
		return list;
	}

	private static void saveLenvonKeys(List<String> keys) {
		StringBuilder joined = new StringBuilder();
		for (String key : keys) {
			if (joined.length() > 0) {
				joined.append('_');
			}
			joined.append(key);
		}
		SPHelper.newInstance().saveLenovKey(joined.length() == 0 ? null : joined.toString());
	}

	/** Adds a searched key as the newest; a key searched before moves to the newest place. */
	public static void saveLenvonKeyToLocal(String key) {
		List<String> keys = getLenvonKeys();
		keys.remove(key);
		keys.add(key);
		saveLenvonKeys(keys);
	}

	public static void removeLenvonkey(String key) {
		List<String> keys = getLenvonKeys();
		keys.remove(key);
		saveLenvonKeys(keys);
	}
}
