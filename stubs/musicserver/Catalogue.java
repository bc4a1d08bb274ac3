/*
 * Stand-in catalogue of the local music server (stubs/musicserver), written for this project: reads the seed data
 * in catalogue.json and answers the catalogue requests (search, suggestions, hot keys, categories, charts, singers,
 * albums, songs by id, pictures, lyrics, the splash image and the version file), paging each list.
 */
package musicserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads catalogue.json once in the constructor and indexes singers by id, albums (specials) by
 * string id and songs by gid in insertion-ordered maps, so every list follows the seed file's
 * order. Query methods filter those maps, turn each song into the app's song shape through olSong,
 * and hand the list to page. page raises page and size to at least 1 and returns one slice with
 * hasNext and nextPage; for example, page 2 of 5 items at size 2 gives items 3 and 4, and nextPage
 * 3. Song file and page names carry a number that, divided by ten, gives the song's gid; that
 * number must also equal the song's high or low id. Lookups by name compare exactly, while search
 * and suggestions match substrings without regard to case.
 */
public class Catalogue {

	static final String BASE = "http://" + MusicServer.MUSIC + "/";
	private static final int HIGH_RATE = 22050;
	private static final int LOW_RATE = 8000;

	final JSONObject mData;
	private final Map<Integer, JSONObject> mSongs = new LinkedHashMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> mSingers = new LinkedHashMap<Integer, JSONObject>();
	private final Map<String, JSONObject> mSpecials = new LinkedHashMap<String, JSONObject>();

	Catalogue() {
		try {
			InputStream in = Catalogue.class.getResourceAsStream("catalogue.json");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			mData = JSON.parseObject(new String(bytes.toByteArray(), "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException("catalogue.json", e);
		}
		for (JSONObject singer : list("singers")) {
			mSingers.put(singer.getInteger("id"), singer);
		}
		for (JSONObject special : list("specials")) {
			mSpecials.put(special.getString("id"), special);
		}
		for (JSONObject song : list("songs")) {
			mSongs.put(song.getInteger("gid"), song);
		}
	}

	List<JSONObject> list(String name) {
		return mData.getJSONArray(name).toJavaList(JSONObject.class);
	}

	/** One page of items: {hasNext, nextPage, dataList}; pages count from 1. */
	static JSONObject page(List<?> items, int page, int size) {
		page = Math.max(page, 1);
		size = Math.max(size, 1);
		int from = Math.min((page - 1) * size, items.size());
		int to = Math.min(from + size, items.size());
		JSONObject answer = new JSONObject(true);
		answer.put("hasNext", to < items.size());
		answer.put("nextPage", to < items.size() ? page + 1 : page);
		answer.put("dataList", new ArrayList<Object>(items.subList(from, to)));
		return answer;
	}

	JSONObject song(Integer gid) {
		return gid == null ? null : mSongs.get(gid);
	}

	String singerName(JSONObject song) {
		return mSingers.get(song.getInteger("singer")).getString("name");
	}

	JSONObject singerByName(String name) {
		for (JSONObject singer : mSingers.values()) {
			if (singer.getString("name").equals(name)) {
				return singer;
			}
		}
		return null;
	}

	/** The gid of the catalogue song with this title (and singer, when given), or null. */
	Integer gidFor(String title, String singer) {
		for (JSONObject song : mSongs.values()) {
			if (song.getString("song").equals(title)
					&& (singer == null || singer.length() == 0 || singerName(song).equals(singer))) {
				return song.getInteger("gid");
			}
		}
		return null;
	}

	static String picture(String kind, Object id, int size) {
		return BASE + "pic/" + kind + "/" + id + "_" + size + ".png";
	}

	String singerPicture(JSONObject song) {
		return picture("singer", song.getInteger("singer"), 250);
	}

	/** The song as the app's OlSongVO; a song without a high-quality file has a blank highId. */
	JSONObject olSong(JSONObject song) {
		JSONObject vo = new JSONObject(true);
		vo.put("gid", song.getString("gid"));
		vo.put("song", song.getString("song"));
		vo.put("singer", singerName(song));
		String[] qualities = { "high", "low" };
		for (String quality : qualities) {
			String id = song.getString(quality);
			vo.put(quality + "Id", id);
			if (id.length() > 0) {
				vo.put(quality + "Size", String.format(Locale.US, "%.2f",
						Media.wav(quality.equals("high") ? HIGH_RATE : LOW_RATE).length / 1048576f));
				vo.put(quality + "Url", BASE + "file/" + id + ".wav");
				vo.put(quality + "PrtUrl", BASE + "prt/" + id + ".html");
			}
		}
		return vo;
	}

	private List<JSONObject> olSongs(List<JSONObject> songs) {
		List<JSONObject> vos = new ArrayList<JSONObject>();
		for (JSONObject song : songs) {
			vos.add(olSong(song));
		}
		return vos;
	}

	private static boolean has(String text, String key) {
		return text.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT));
	}

	/** Songs whose title, singer or album holds the key; start and startImg name a singer the key matches. */
	JSONObject search(String key, int page, int size) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		key = key == null ? "" : key.trim();
		if (key.length() > 0) {
			for (JSONObject song : mSongs.values()) {
				if (has(song.getString("song"), key) || has(singerName(song), key)
						|| has(mSpecials.get(song.getString("album")).getString("title"), key)) {
					found.add(song);
				}
			}
		}
		JSONObject answer = page(olSongs(found), page, size);
		for (JSONObject singer : mSingers.values()) {
			if (key.length() > 0 && has(singer.getString("name"), key)) {
				answer.put("start", singer.getString("name"));
				answer.put("startImg", picture("singer", singer.get("id"), 400));
				break;
			}
		}
		return answer;
	}

	/** Up to ten singer, song and album names that hold the query. */
	List<String> suggestions(String key) {
		List<String> names = new ArrayList<String>();
		if (key == null || key.trim().length() == 0) {
			return names;
		}
		List<String> all = new ArrayList<String>();
		for (JSONObject singer : mSingers.values()) {
			all.add(singer.getString("name"));
		}
		for (JSONObject song : mSongs.values()) {
			all.add(song.getString("song"));
		}
		for (JSONObject special : mSpecials.values()) {
			all.add(special.getString("title"));
		}
		for (String name : all) {
			if (has(name, key.trim()) && !names.contains(name) && names.size() < 10) {
				names.add(name);
			}
		}
		return names;
	}

	List<JSONObject> hotKeys(int count) {
		List<JSONObject> keys = new ArrayList<JSONObject>();
		JSONArray words = mData.getJSONArray("hotKeys");
		for (int i = 0; i < words.size() && i < count; i++) {
			JSONObject key = new JSONObject();
			key.put("keyword", words.getString(i));
			keys.add(key);
		}
		return keys;
	}

	List<JSONObject> categories() {
		JSONObject list = new JSONObject();
		list.put("dataList", mData.getJSONArray("categories"));
		return Collections.singletonList(list);
	}

	JSONObject categorySongs(int id, int page, int size) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject song : mSongs.values()) {
			if (song.getJSONArray("cats").contains(id)) {
				found.add(song);
			}
		}
		return found.isEmpty() ? null : page(olSongs(found), page, size);
	}

	JSONObject charts() {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject chart : list("charts")) {
			JSONObject item = new JSONObject(true);
			item.put("id", chart.get("id"));
			item.put("name", chart.get("name"));
			item.put("intor", chart.get("intor"));
			items.add(item);
		}
		JSONObject answer = new JSONObject();
		answer.put("adList", items);
		return answer;
	}

	JSONObject chartSongs(int id, int page, int size) {
		for (JSONObject chart : list("charts")) {
			if (chart.getIntValue("id") == id) {
				List<JSONObject> songs = new ArrayList<JSONObject>();
				for (Integer gid : chart.getJSONArray("gids").toJavaList(Integer.class)) {
					songs.add(mSongs.get(gid));
				}
				return page(olSongs(songs), page, size);
			}
		}
		return null;
	}

	JSONObject singerTypes() {
		JSONObject answer = new JSONObject();
		answer.put("adList", mData.getJSONArray("singerTypes"));
		return answer;
	}

	/** The singers of a type, most listened to first (the catalogue's order). */
	JSONObject singerList(int type, int page, int size) {
		List<JSONObject> singers = new ArrayList<JSONObject>();
		for (JSONObject singer : mSingers.values()) {
			if (singer.getIntValue("type") == type) {
				singers.add(singer);
			}
		}
		List<JSONObject> beans = new ArrayList<JSONObject>();
		for (JSONObject singer : singers) {
			JSONObject bean = new JSONObject(true);
			bean.put("author", singer.getString("name"));
			bean.put("imgUrl", picture("singer", singer.get("id"), 250));
			beans.add(bean);
		}
		return page(beans, page, size);
	}

	JSONObject singerSongs(String name, int page, int size) {
		JSONObject singer = singerByName(name);
		if (singer == null) {
			return null;
		}
		List<JSONObject> songs = new ArrayList<JSONObject>();
		for (JSONObject song : mSongs.values()) {
			if (song.getInteger("singer").equals(singer.getInteger("id"))) {
				songs.add(song);
			}
		}
		JSONObject answer = page(olSongs(songs), page, size);
		answer.put("start", name);
		answer.put("startImg", picture("singer", singer.get("id"), 400));
		return answer;
	}

	JSONObject singerSpecials(String name, int page, int size) {
		JSONObject singer = singerByName(name);
		if (singer == null) {
			return null;
		}
		List<JSONObject> specials = new ArrayList<JSONObject>();
		for (JSONObject special : mSpecials.values()) {
			if (special.getInteger("singer").equals(singer.getInteger("id"))) {
				JSONObject bean = new JSONObject(true);
				bean.put("id", special.getString("id"));
				bean.put("title", special.getString("title"));
				specials.add(bean);
			}
		}
		return page(specials, page, size);
	}

	JSONObject singerInfo(String name) {
		JSONObject singer = singerByName(name);
		if (singer == null) {
			return null;
		}
		JSONObject info = new JSONObject();
		info.put("intro", singer.getString("intro"));
		return info;
	}

	JSONObject specialSongs(String id, int page, int size) {
		if (id == null || !mSpecials.containsKey(id)) {
			return null;
		}
		List<JSONObject> songs = new ArrayList<JSONObject>();
		for (JSONObject song : mSongs.values()) {
			if (song.getString("album").equals(id)) {
				songs.add(song);
			}
		}
		return page(olSongs(songs), page, size);
	}

	/** The songs of a comma list of gids, in that order; unknown gids are left out. */
	List<JSONObject> songsByGids(String gids) {
		List<JSONObject> songs = new ArrayList<JSONObject>();
		if (gids != null) {
			for (String gid : gids.split(",")) {
				try {
					JSONObject song = mSongs.get(Integer.valueOf(gid.trim()));
					if (song != null) {
						songs.add(song);
					}
				} catch (NumberFormatException e) {
					// not a gid
				}
			}
		}
		return olSongs(songs);
	}

	/** Picture urls of a singer (type "sp") or an album (type "cp") by name; {} when unknown. */
	JSONObject pictureUrls(String type, String name) {
		Object id = null;
		String kind = "sp".equals(type) ? "singer" : "special";
		if ("sp".equals(type)) {
			JSONObject singer = singerByName(name);
			id = singer == null ? null : singer.get("id");
		} else {
			for (JSONObject special : mSpecials.values()) {
				if (special.getString("title").equals(name)) {
					id = special.get("id");
				}
			}
		}
		JSONObject urls = new JSONObject(true);
		if (id != null) {
			urls.put("imgUrl400", picture(kind, id, 400));
			urls.put("imgUrl250", picture(kind, id, 250));
			urls.put("imgUrl80", picture(kind, id, 80));
		}
		return urls;
	}

	/** The LRC text of the song with this title (and singer, when given), or null. */
	String lyric(String title, String singer) {
		Integer gid = title == null ? null : gidFor(title, singer);
		return gid == null ? null : mSongs.get(gid).getString("lrc");
	}

	/** "10011.html": the page a file comes from. */
	String sourcePage(String name) {
		Integer id = number(name);
		JSONObject song = id == null ? null : song(id / 10);
		if (song == null || !(id + "").equals(song.getString("high")) && !(id + "").equals(song.getString("low"))) {
			return null;
		}
		return "<html><body><h1>" + song.getString("song") + "</h1><p>" + singerName(song) + "</p><a href=\"" + BASE
				+ "file/" + id + ".wav\">" + id + ".wav</a></body></html>";
	}

	/** "10011.wav": a song file, high quality (id ending 1) or low. */
	byte[] songFile(String name) {
		Integer id = number(name);
		JSONObject song = id == null ? null : song(id / 10);
		if (song == null) {
			return null;
		}
		if ((id + "").equals(song.getString("high"))) {
			return Media.wav(HIGH_RATE);
		}
		return (id + "").equals(song.getString("low")) ? Media.wav(LOW_RATE) : null;
	}

	private static Integer number(String fileName) {
		try {
			return Integer.valueOf(fileName.substring(0, fileName.indexOf('.')));
		} catch (RuntimeException e) {
			return null;
		}
	}

	JSONObject splash(int width) {
		JSONObject splash = mData.getJSONObject("splash");
		JSONObject answer = new JSONObject(true);
		answer.put("status", splash.getIntValue("status"));
		answer.put("imageUrl", BASE + "pic/" + splash.getString("image") + "_" + width + ".png");
		return answer;
	}

	String apkName() {
		return mData.getJSONObject("version").getString("apk");
	}

	/** The version file: the current version, what is new, and the APK url on the host asked. */
	String versionXml(String hostUrl) {
		JSONObject version = mData.getJSONObject("version");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n<version>" + version.getString("version")
				+ "</version>\n<describe>" + version.getString("describe") + "</describe>\n<url>" + hostUrl
				+ "/fanqie/" + apkName() + "</url>\n</update>\n";
	}
}
