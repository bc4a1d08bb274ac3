package com.fennelin.music.database.bll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.fennelin.music.bean.Update;
import com.fennelin.music.net.FennelinHttpResponse;
import com.fennelin.music.net.NetCache;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Plain requests to the music service that are not lists of beans: the version file, feedback,
 * search suggestions and raw answers. Each runs on a worker thread and answers on the main thread;
 * a failed request (or, but for feedback, a status other than 2xx) answers null.
 */
public class OnlineMusicManager {

	private static OnlineMusicManager mInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private OnlineMusicManager() {
	}

	public static synchronized OnlineMusicManager getInstence() {
		if (mInstance == null) {
			mInstance = new OnlineMusicManager();
		}
		return mInstance;
	}

	/** How an answer becomes the listener's data. */
	private interface Reader<T> {
		T read(FennelinHttpResponse response) throws Exception;
	}

	/** The version file: <update><version/><describe/><url/></update>; null without a version. */
	public void getUpdate(Context context, OnDataPreparedListener<Update> l, String url) {
		request(url, l, new Reader<Update>() {
			@Override
			public Update read(FennelinHttpResponse response) throws Exception {
				if (response.getContent() == null) {
					return null;
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(response.getContent()));
				Update update = new Update();
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if (tag.equals("version")) {
							update.setVersion(parser.nextText().trim());
						} else if (tag.equals("describe")) {
							update.setDescribe(parser.nextText().trim());
						} else if (tag.equals("url")) {
							update.setUrl(parser.nextText().trim());
						}
					}
				}
				return update.getVersion() == null ? null : update;
			}
		});
	}

	/** Sends feedback by GET; the answer carries the HTTP status. */
	public void sendFeedBackByNet(Context context, OnDataPreparedListener<FennelinHttpResponse> l, String url) {
		request(url, l, new Reader<FennelinHttpResponse>() {
			@Override
			public FennelinHttpResponse read(FennelinHttpResponse response) {
				return response;
			}
		});
	}

	/** Search suggestions: a JSON list of words. */
	public void getLenvo(Context context, OnDataPreparedListener<List<String>> l, String url) {
		request(url, l, new Reader<List<String>>() {
			@Override
			public List<String> read(FennelinHttpResponse response) {
				return response.getContent() == null ? null : JSON.parseArray(response.getContent(), String.class);
			}
		});
	}

	/**
	 * The answer's body as text. With isCache a body stored for the URL answers at once, and a
	 * fetched one is stored.
	 */
	public void getSongUrlData(Context context, OnDataPreparedListener<String> l, final String url,
			final boolean isCache) {
		if (isCache) {
			Object cached = NetCache.readCache(url);
			if (cached instanceof String) {
				deliver(l, (String) cached);
				return;
			}
		}
		request(url, l, new Reader<String>() {
			@Override
			public String read(FennelinHttpResponse response) throws Exception {
				if (isCache && response.getContent() != null) {
					NetCache.saveCache(response.getContent(), url);
				}
				return response.getContent();
			}
		});
	}

	private <T> void request(final String url, final OnDataPreparedListener<T> l, final Reader<T> reader) {
		new Thread() {
			@Override
			public void run() {
				T data = null;
				try {
					data = reader.read(get(url));
				} catch (Exception e) {
					data = null;
				}
				deliver(l, data);
			}
		}.start();
	}

	private <T> void deliver(final OnDataPreparedListener<T> l, final T data) {
		if (l == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onDataPrepared(data);
			}
		});
	}

	/** A GET: the status, and the UTF-8 body when it is 2xx. */
	static FennelinHttpResponse get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15 * 1000);
		conn.setReadTimeout(20 * 1000);
		try {
			int code = conn.getResponseCode();
			String content = null;
			if (code >= 200 && code < 300) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
				}
				in.close();
				content = new String(bytes.toByteArray(), "UTF-8");
			}
			return new FennelinHttpResponse(code, content);
		} finally {
			conn.disconnect();
		}
	}
}
