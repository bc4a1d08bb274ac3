/*
 * Stand-in for the online music service that the Fennelin app talks to, written for this project: a small HTTP
 * server (JDK com.sun.net.httpserver) on a free loopback port. The app's HttpURLConnection reaches it through the
 * JVM's proxy properties (startForApp), so requests arrive with absolute URIs such as
 * http://app.example:85/app/login and are routed by host and path in route(), the one routing table. Answers are
 * computed from the seed catalogue (Catalogue, catalogue.json) and from what the app sends (Community, in memory).
 */
package musicserver;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MusicServer {

	/** The hosts as the app's code names them. */
	public static final String MUSIC = "service.mp3.music.example:82";
	public static final String MUSIC_ALIAS = "service.music.example:82";
	public static final String APP = "app.example:85";
	public static final String APP_WEB = "app.example";
	public static final String MAPP = "mapp.music.example";
	public static final String FEEDBACK = "feedback.example";

	private final Catalogue mCatalogue = new Catalogue();
	private final Community mCommunity = new Community(mCatalogue);
	private HttpServer mServer;
	private ExecutorService mExecutor;
	private volatile boolean mCutApk;

	/**
	 * Starts a server and points this JVM's HttpURLConnection at it (http.proxyHost / http.proxyPort), so the app's
	 * own hosts reach it. Tests and the start command call this.
	 */
	public static MusicServer startForApp() throws IOException {
		MusicServer server = new MusicServer();
		int port = server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.clearProperty("http.nonProxyHosts");
		return server;
	}

	/** Starts on a free loopback port and returns it. */
	public int start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "music-server");
				thread.setDaemon(true);
				return thread;
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Call call = new Call(exchange);
				try {
					route(call);
				} catch (RuntimeException e) {
					call.send(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
		return getPort();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			mServer = null;
		}
	}

	public Community getCommunity() {
		return mCommunity;
	}

	/** Makes the version file offer version as the newest (for tests of the update check). */
	public void setVersion(String version) {
		mCatalogue.mData.getJSONObject("version").put("version", version);
	}

	/** Makes the next APK download break off after 1 KB, as a dropped connection does (for tests of the update). */
	public void cutNextApk() {
		mCutApk = true;
	}

	/** True until the broken-off APK download has been asked for. */
	public boolean isCuttingApk() {
		return mCutApk;
	}

	/** The routing table: host and path to answer. */
	void route(Call c) throws IOException {
		Catalogue cat = mCatalogue;
		Community com = mCommunity;
		String host = c.host;
		String path = c.path;
		if (host.equals(MUSIC_ALIAS)) {
			host = MUSIC;
		} else if (host.equals(MAPP)) {
			host = APP_WEB;
		}
		if (host.equals(MUSIC)) {
			if (path.startsWith("/file/")) {
				c.file(cat.songFile(path.substring(6)), "audio/wav");
				return;
			}
			if (path.startsWith("/pic/")) {
				c.file(Media.picture(path.substring(5)), "image/png");
				return;
			}
			if (path.startsWith("/prt/")) {
				c.html(cat.sourcePage(path.substring(5)));
				return;
			}
		}
		synchronized (com) {
			if (host.equals(APP) && path.startsWith("/app/avatar/")) {
				c.file(com.avatar(path.substring(12)), "image/png");
				return;
			}
			switch (host + path) {
			// the catalogue
			case MUSIC + "/search.e":
				c.json(cat.search(c.str("key"), c.num("page", 1), c.num("size", 10)));
				break;
			case MUSIC + "/lenvo.e":
				c.json(cat.suggestions(c.str("key")));
				break;
			case MUSIC + "/hotkey.e":
				c.json(cat.hotKeys(c.num("count", 20)));
				break;
			case MUSIC + "/category.e":
				c.json(cat.categories());
				break;
			case MUSIC + "/category_songs.e":
				c.json(cat.categorySongs(c.num("id", 0), c.num("page", 1), c.num("size", 20)));
				break;
			case MUSIC + "/chart.e":
				c.json(cat.charts());
				break;
			case MUSIC + "/chart_songs.e":
				c.json(cat.chartSongs(c.num("id", 0), c.num("page", 1), c.num("size", 20)));
				break;
			case MUSIC + "/singer_type.e":
				c.json(cat.singerTypes());
				break;
			case MUSIC + "/singer_list.e":
				c.json(cat.singerList(c.num("type", 0), c.num("page", 1), c.num("size", 180)));
				break;
			case MUSIC + "/singer_songs.e":
				c.json(cat.singerSongs(c.str("singer"), c.num("page", 1), c.num("size", 20)));
				break;
			case MUSIC + "/singer_specials.e":
				c.json(cat.singerSpecials(c.str("singer"), c.num("page", 1), c.num("size", 20)));
				break;
			case MUSIC + "/singer_info.e":
				c.json(cat.singerInfo(c.str("singer")));
				break;
			case MUSIC + "/special_songs.e":
				c.json(cat.specialSongs(c.str("id"), c.num("page", 1), c.num("size", 20)));
				break;
			case MUSIC + "/songs.e":
				c.json(cat.songsByGids(c.str("gids")));
				break;
			case MUSIC + "/aai.e":
				c.json(cat.pictureUrls(c.str("type"), "sp".equals(c.str("type")) ? c.str("singer") : c.str("query")));
				break;
			case MUSIC + "/lrc.e":
				c.text(cat.lyric(c.str("song"), c.str("singer")));
				break;
			// accounts and profiles
			case APP + "/app/register":
				c.json(com.register(c.str("userName"), c.str("password")));
				break;
			case APP + "/app/login":
				c.json(com.login(c.str("userName"), c.str("password")));
				break;
			case APP + "/app/createUser":
				c.text(com.createUser(c.str("mobileId"), c.str("content")));
				break;
			case APP + "/app/getUserInfo":
				c.json(com.userInfo(c.num("userId", -1)));
				break;
			case APP + "/app/modifyNickName":
				c.text(com.modify(c.num("userId", -1), "nickName", c.str("nickName")));
				break;
			case APP + "/app/modifySex":
				c.text(com.modify(c.num("userId", -1), "sex", c.str("sex")));
				break;
			case APP + "/app/modifySignature":
				c.text(com.modify(c.num("userId", -1), "signature", c.str("signature")));
				break;
			case APP + "/app/uploadAvatar":
				c.text(com.uploadAvatar(c.num("userId", -1), c.filePart()));
				break;
			case APP + "/app/splash":
				c.json(cat.splash(c.num("w", 480)));
				break;
			// phones, their songs and play counts
			case APP + "/app/uploadLocalSongs":
				c.text(com.uploadLocalSongs(c.str("mobileId"), c.num("userId", -1), c.str("content")));
				break;
			case APP + "/app/updateUserLocalSongsInfo":
				c.text(com.linkMobile(c.str("mobileId"), c.num("userId", -1)));
				break;
			case APP + "/app/mobileSongs":
				c.json(com.mobileSongs(c.str("mobileId")));
				break;
			case APP + "/app/updatePlaycounts":
				c.text(com.updatePlaycounts(c.str("mobileId"), c.num("userId", -1), c.str("content")));
				break;
			case APP + "/app/playcounts":
				c.json(com.playcounts(c.num("userId", -1), c.num("page", 1), c.num("size", 8)));
				break;
			case APP + "/app/randomUser":
				c.json(com.randomUser(c.num("userId", -1), c.num("page", 1), c.num("size", 8)));
				break;
			case APP + "/app/similarSongs":
				c.json(com.similarSongs(c.num("userId", -1), c.num("targetUserId", -1), c.num("page", 1),
						c.num("size", 10)));
				break;
			// topics
			case APP + "/app/songmenus":
				c.json(com.songmenus(0, -1, c.num("page", 1), c.num("size", 5), c.num("songs", 4)));
				break;
			case APP + "/app/followSongmenus":
				c.json(com.songmenus(1, c.num("userId", -1), c.num("page", 1), c.num("size", 5), c.num("songs", 4)));
				break;
			case APP + "/app/userSongmenus":
				c.json(com.songmenus(2, c.num("userId", -1), c.num("page", 1), c.num("size", 5), c.num("songs", 4)));
				break;
			case APP + "/app/songmenu":
				c.json(com.songmenu(c.num("id", -1), c.num("songs", 10)));
				break;
			case APP + "/app/songmenuGroups":
				c.json(com.groups(c.num("songmenuId", -1), c.num("sort", 1), c.num("page", 1), c.num("size", 10)));
				break;
			case APP + "/app/createSongmenu":
				c.text(com.createSongmenu(c.str("content")));
				break;
			case APP + "/app/addGroup":
				c.text(com.addGroup(c.num("userId", -1), c.num("songmenuId", -1), c.str("comment"), c.str("content")));
				break;
			case APP + "/app/reply":
				c.text(com.reply(c.str("content")));
				break;
			case APP + "/app/like":
				// type 1 is a like, the only kind of song comment
				c.text(c.num("type", 1) == 1 ? com.like(c.num("userId", -1), c.num("songGroupId", -1)) : "false");
				break;
			case APP + "/app/isFollow":
				c.text(com.follow(c.num("userId", -1), c.num("songmenuId", -1), null));
				break;
			case APP + "/app/follow":
				c.text(com.follow(c.num("userId", -1), c.num("songmenuId", -1), Boolean.TRUE));
				break;
			case APP + "/app/unfollow":
				c.text(com.follow(c.num("userId", -1), c.num("songmenuId", -1), Boolean.FALSE));
				break;
			// messages
			case APP + "/app/messageCount":
				c.text(com.messageCount(c.num("userId", -1)));
				break;
			case APP + "/app/verifyMessages":
				c.json(com.messages(c.num("userId", -1), true, c.num("page", 1), c.num("size", 8)));
				break;
			case APP + "/app/commentMessages":
				c.json(com.messages(c.num("userId", -1), false, c.num("page", 1), c.num("size", 8)));
				break;
			case APP + "/app/readMessages":
				c.text(com.readMessages(c.num("userId", -1), c.str("ids")));
				break;
			// update check and feedback
			case APP_WEB + "/fanqie/version.xml":
				c.send(200, "text/xml; charset=utf-8", cat.versionXml("http://" + c.host).getBytes("UTF-8"));
				break;
			case FEEDBACK + "/feedback/api/post":
				c.text(com.feedback(c.str("phoneModel"), c.str("question")));
				break;
			default:
				if (host.equals(APP_WEB) && path.equals("/fanqie/" + cat.apkName()) && mCutApk) {
					mCutApk = false;
					c.exchange.sendResponseHeaders(200, Media.apk().length);
					c.exchange.getResponseBody().write(Media.apk(), 0, 1024);
				} else if (host.equals(APP_WEB) && path.equals("/fanqie/" + cat.apkName())) {
					c.file(Media.apk(), "application/vnd.android.package-archive");
				} else {
					c.send(404, "text/plain", new byte[0]);
				}
			}
		}
	}

	/** One request: its host, path and parameters (query and form body), and the ways to answer. */
	static class Call {
		final HttpExchange exchange;
		final String host;
		final String path;
		final Map<String, String> params = new HashMap<String, String>();
		byte[] body = new byte[0];

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			URI uri = exchange.getRequestURI();
			String h = uri.getHost() != null ? uri.getHost() + (uri.getPort() > 0 && uri.getPort() != 80
					? ":" + uri.getPort() : "") : exchange.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : (h.endsWith(":80") ? h.substring(0, h.length() - 3) : h);
			path = uri.getRawPath() == null ? "/" : uri.getPath();
			parse(uri.getRawQuery());
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			body = bytes.toByteArray();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, "UTF-8"));
			}
		}

		private void parse(String query) throws IOException {
			if (query == null) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		String str(String name) {
			return params.get(name);
		}

		int num(String name, int fallback) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (RuntimeException e) {
				return fallback;
			}
		}

		/** The bytes of the first file in a multipart/form-data body, or null. */
		byte[] filePart() {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			int b = type == null ? -1 : type.indexOf("boundary=");
			if (b < 0) {
				return null;
			}
			byte[] end = ("\r\n--" + type.substring(b + 9)).getBytes();
			int start = indexOf(body, "\r\n\r\n".getBytes(), 0);
			int stop = start < 0 ? -1 : indexOf(body, end, start + 4);
			if (stop < 0) {
				return null;
			}
			byte[] part = new byte[stop - start - 4];
			System.arraycopy(body, start + 4, part, 0, part.length);
			return part;
		}

		private static int indexOf(byte[] data, byte[] what, int from) {
			for (int i = from; i <= data.length - what.length; i++) {
				int j = 0;
				while (j < what.length && data[i + j] == what[j]) {
					j++;
				}
				if (j == what.length) {
					return i;
				}
			}
			return -1;
		}

		/** JSON of the answer; null answers 404 (nothing found). */
		void json(Object answer) throws IOException {
			if (answer == null) {
				send(404, "text/plain", new byte[0]);
			} else {
				send(200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes("UTF-8"));
			}
		}

		void text(String answer) throws IOException {
			if (answer == null) {
				send(404, "text/plain", new byte[0]);
			} else {
				send(200, "text/plain; charset=utf-8", answer.getBytes("UTF-8"));
			}
		}

		void html(String answer) throws IOException {
			if (answer == null) {
				send(404, "text/plain", new byte[0]);
			} else {
				send(200, "text/html; charset=utf-8", answer.getBytes("UTF-8"));
			}
		}

		/** A file, honouring a "Range: bytes=a-[b]" request with 206 and Content-Range. */
		void file(byte[] data, String type) throws IOException {
			if (data == null) {
				send(404, "text/plain", new byte[0]);
				return;
			}
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=")) {
				String[] ends = range.substring(6).split("-", 2);
				try {
					int from = Integer.parseInt(ends[0].trim());
					int to = ends.length > 1 && ends[1].trim().length() > 0 ? Math.min(Integer.parseInt(ends[1].trim()),
							data.length - 1) : data.length - 1;
					if (from <= to) {
						byte[] part = new byte[to - from + 1];
						System.arraycopy(data, from, part, 0, part.length);
						exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
						send(206, type, part);
						return;
					}
				} catch (NumberFormatException e) {
					// an unreadable range gets the whole file
				}
			}
			send(200, type, data);
		}

		void send(int code, String type, byte[] data) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
			if (data.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
		}
	}
}
