/*
 * Stand-in for the user side of the music service, written for this project (stubs/musicserver): accounts and
 * profiles, phones with their uploaded song lists and play counts, topics (song menus) with their groups, replies,
 * likes and follows, messages, the similar-taste match and feedback. All of it lives in memory, starting from the
 * seed listeners and topics of catalogue.json; MusicServer calls it under its lock.
 */
package musicserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Keeps users, phones, topics, groups, messages, follows and shake matches in memory, filled first
 * from the seed people and topics. User ids count up from 100, and a second counter, also from
 * 100, numbers new topics, groups, group songs and messages; seed groups are then given their seed
 * ids, and mGroups is rebuilt under those ids. Every song a phone uploads or counts goes through
 * addSong, which files it under its catalogue gid or, failing that, its title and singer, so
 * sending the same song again replaces the earlier entry. A user's songs are the union of the
 * songs on every phone linked to that user, and the similarity match compares two such unions.
 * Timestamps come from now(), which rises with each call, so createTime orders items without ties;
 * newest-first lists insert at index 0 while walking the insertion-ordered maps. Answers are the
 * app's JSON beans or the strings "true" and "false", and list answers are cut by Catalogue.page.
 */
public class Community {

	static final String AVATARS = "http://" + MusicServer.APP + "/app/avatar/";

	/** Message types: a topic's review, a group added to my topic, a reply to my group. */
	static final int VERIFY = 1;
	static final int TOPIC_REPLY = 2;
	static final int COMMENT_REPLY = 3;

	static class User {
		int id;
		String name;
		String password;
		String nickName;
		String picUrl;
		boolean sex;
		String signature = "";
		long updateTime;
		byte[] avatar;
	}

	static class Mobile {
		String id;
		Integer userId;
		String type;
		int rom;
		long createTime;
		long updateTime;
		Map<String, JSONObject> songs = new LinkedHashMap<String, JSONObject>();
		Map<String, JSONObject> plays = new LinkedHashMap<String, JSONObject>();
	}

	static class Topic {
		int id;
		int creator;
		String listDesc;
		int status;
		long createTime;
		List<Group> groups = new ArrayList<Group>();
	}

	static class Group {
		int id;
		Topic topic;
		int creator;
		String comment;
		long createTime;
		JSONObject song;
		Set<Integer> likes = new HashSet<Integer>();
		List<JSONObject> comments = new ArrayList<JSONObject>();
	}

	static class Message {
		int id;
		int to;
		int type;
		String content;
		long createTime;
		int producer;
		Topic topic;
		Group group;
		boolean read;
	}

	private final Catalogue mCatalogue;
	private final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
	private final Map<String, Mobile> mMobiles = new LinkedHashMap<String, Mobile>();
	private final Map<Integer, Topic> mTopics = new LinkedHashMap<Integer, Topic>();
	private final Map<Integer, Group> mGroups = new HashMap<Integer, Group>();
	private final List<Message> mMessages = new ArrayList<Message>();
	private final Map<Integer, Set<Integer>> mFollows = new HashMap<Integer, Set<Integer>>();
	private final Map<Integer, Integer> mMatches = new HashMap<Integer, Integer>();
	private final List<String> mFeedback = new ArrayList<String>();
	private final Random mRandom = new Random();
	private int mNextUserId = 100;
	private int mNextId = 100;
	private long mLastTime;

	Community(Catalogue catalogue) {
		mCatalogue = catalogue;
		for (JSONObject person : catalogue.list("people")) {
			User user = new User();
			user.id = person.getIntValue("id");
			user.name = person.getString("name");
			user.password = person.getString("password");
			user.nickName = person.getString("nickName");
			user.sex = person.getBooleanValue("sex");
			user.signature = person.getString("signature");
			user.picUrl = Catalogue.picture("user", user.id, 120);
			user.updateTime = now();
			mUsers.put(user.id, user);
			Mobile mobile = mobile("seed-" + user.id);
			mobile.userId = user.id;
			for (Integer gid : person.getJSONArray("songs").toJavaList(Integer.class)) {
				JSONObject song = new JSONObject();
				song.put("gid", gid);
				addSong(mobile.songs, song);
			}
			for (JSONArray play : person.getJSONArray("plays").toJavaList(JSONArray.class)) {
				JSONObject count = new JSONObject();
				count.put("gid", play.getInteger(0));
				count.put("count", play.getInteger(1));
				addSong(mobile.plays, count);
			}
		}
		for (JSONObject seed : catalogue.list("topics")) {
			Topic topic = new Topic();
			topic.id = seed.getIntValue("id");
			topic.creator = seed.getIntValue("creator");
			topic.listDesc = seed.getString("listDesc");
			topic.status = 1;
			topic.createTime = now();
			mTopics.put(topic.id, topic);
			for (JSONObject g : seed.getJSONArray("groups").toJavaList(JSONObject.class)) {
				JSONObject song = new JSONObject();
				song.put("gid", g.getInteger("gid"));
				newGroup(topic, g.getIntValue("creator"), g.getString("comment"), song).id = g.getIntValue("id");
			}
		}
		// the seed groups keep their own ids
		mGroups.clear();
		for (Topic topic : mTopics.values()) {
			for (Group group : topic.groups) {
				mGroups.put(group.id, group);
			}
		}
	}

	/** Creation times, strictly rising so that "newest first" is always a clear order. */
	private long now() {
		mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
		return mLastTime;
	}

	// accounts and profiles

	private static JSONObject userResult(String ret, User user, String error) {
		JSONObject answer = new JSONObject(true);
		JSONObject head = new JSONObject();
		head.put("ret", ret);
		answer.put("head", head);
		if (user != null) {
			JSONObject bean = new JSONObject(true);
			bean.put("id", user.id);
			bean.put("nickName", user.nickName);
			bean.put("name", user.name);
			JSONObject body = new JSONObject();
			body.put("user", bean);
			answer.put("body", body);
		}
		if (error != null) {
			JSONObject desc = new JSONObject();
			desc.put("d", error);
			answer.put("desc", Collections.singletonList(desc));
		}
		return answer;
	}

	private User userByName(String name) {
		for (User user : mUsers.values()) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	JSONObject register(String name, String password) {
		name = name == null ? "" : name.trim();
		if (name.length() == 0 || password == null || password.trim().length() < 6) {
			return userResult("1", null, "请填写帐号和6位以上的密码");
		}
		if (userByName(name) != null) {
			return userResult("1", null, "该帐号已注册");
		}
		User user = new User();
		user.id = mNextUserId++;
		user.name = name;
		user.password = password.trim();
		user.nickName = "乐迷" + name.substring(Math.max(0, name.length() - 4));
		user.updateTime = now();
		mUsers.put(user.id, user);
		return userResult("0", user, null);
	}

	JSONObject login(String name, String password) {
		User user = name == null ? null : userByName(name.trim());
		if (user == null || password == null || !user.password.equals(password.trim())) {
			return userResult("1", null, "帐号或密码错误");
		}
		return userResult("0", user, null);
	}

	/** Links this phone to the user who just logged in or registered. */
	String createUser(String mobileId, String content) {
		JSONObject info = parse(content);
		User user = info == null ? null : mUsers.get(info.getInteger("userId"));
		if (user == null || mobileId == null || mobileId.length() == 0) {
			return "false";
		}
		Mobile mobile = mobile(mobileId);
		mobile.userId = user.id;
		return "true";
	}

	JSONObject userInfo(int userId) {
		User user = mUsers.get(userId);
		if (user == null) {
			return null;
		}
		JSONObject info = new JSONObject(true);
		info.put("userId", user.id);
		info.put("nickName", user.nickName);
		info.put("picUrl", user.picUrl);
		info.put("sex", user.sex);
		info.put("signature", user.signature);
		info.put("updateTime", user.updateTime);
		return info;
	}

	/** Sets a profile field: nickName (not blank), sex ("1" female, "0" male) or signature. */
	String modify(int userId, String field, String value) {
		User user = mUsers.get(userId);
		if (user == null || value == null) {
			return "false";
		}
		if (field.equals("nickName")) {
			if (value.trim().length() == 0) {
				return "false";
			}
			user.nickName = value.trim();
		} else if (field.equals("sex")) {
			if (!value.equals("0") && !value.equals("1")) {
				return "false";
			}
			user.sex = value.equals("1");
		} else {
			user.signature = value.trim();
		}
		user.updateTime = now();
		return "true";
	}

	String uploadAvatar(int userId, byte[] picture) {
		User user = mUsers.get(userId);
		if (user == null || picture == null || picture.length == 0) {
			return "false";
		}
		user.avatar = picture;
		user.updateTime = now();
		// a new url each time, so that image caches fetch the new picture
		user.picUrl = AVATARS + user.id + "_" + user.updateTime + ".png";
		return "true";
	}

	/** "100_1700000000000.png" */
	byte[] avatar(String name) {
		try {
			User user = mUsers.get(Integer.valueOf(name.substring(0, name.indexOf('_'))));
			return user == null ? null : user.avatar;
		} catch (RuntimeException e) {
			return null;
		}
	}

	// phones, their songs and play counts

	private Mobile mobile(String id) {
		Mobile mobile = mMobiles.get(id);
		if (mobile == null) {
			mobile = new Mobile();
			mobile.id = id;
			mobile.createTime = now();
			mobile.updateTime = mobile.createTime;
			mMobiles.put(id, mobile);
		}
		return mobile;
	}

	private boolean link(Mobile mobile, int userId) {
		if (userId == -1) {
			mobile.userId = null;
			return true;
		}
		if (mUsers.containsKey(userId)) {
			mobile.userId = userId;
			return true;
		}
		return false;
	}

	/**
	 * Files a song under one key, so a song counts once: its catalogue gid (the gid sent, or found by title and
	 * singer), else its title and singer. Title and singer come from the catalogue when the gid is known.
	 */
	private void addSong(Map<String, JSONObject> songs, JSONObject song) {
		Integer gid = song.getInteger("gid");
		if (mCatalogue.song(gid) == null) {
			gid = song.getString("song") == null ? null : mCatalogue.gidFor(song.getString("song"),
					song.getString("singer"));
		}
		JSONObject entry = new JSONObject(true);
		entry.put("gid", gid);
		if (gid != null) {
			JSONObject known = mCatalogue.song(gid);
			entry.put("song", known.getString("song"));
			entry.put("singer", mCatalogue.singerName(known));
		} else {
			entry.put("song", song.getString("song"));
			entry.put("singer", song.getString("singer"));
		}
		if (song.containsKey("size")) {
			entry.put("size", song.getLongValue("size"));
		}
		if (song.containsKey("count")) {
			entry.put("count", song.getIntValue("count"));
		}
		songs.put(gid != null ? "g" + gid : "n" + entry.getString("song") + "|" + entry.getString("singer"), entry);
	}

	/** A batch of this phone's songs (AppUserMobile JSON); batches add up. */
	String uploadLocalSongs(String mobileId, int userId, String content) {
		JSONObject upload = parse(content);
		if (upload == null || mobileId == null || mobileId.length() == 0) {
			return "false";
		}
		Mobile mobile = mobile(mobileId);
		mobile.type = upload.getString("mobileType");
		mobile.rom = upload.getIntValue("mobileRom");
		mobile.updateTime = now();
		JSONArray songs = upload.getJSONArray("localSongs");
		for (int i = 0; songs != null && i < songs.size(); i++) {
			addSong(mobile.songs, songs.getJSONObject(i));
		}
		link(mobile, userId);
		return "true";
	}

	/** userId -1 unlinks the phone (logged out). */
	String linkMobile(String mobileId, int userId) {
		Mobile mobile = mobileId == null ? null : mMobiles.get(mobileId);
		return mobile != null && link(mobile, userId) ? "true" : "false";
	}

	/** A phone's uploaded songs, as its QR code asks for them. */
	JSONObject mobileSongs(String mobileId) {
		Mobile mobile = mobileId == null ? null : mMobiles.get(mobileId);
		if (mobile == null) {
			return null;
		}
		JSONObject answer = new JSONObject(true);
		answer.put("mobileId", mobile.id);
		answer.put("mobileType", mobile.type);
		answer.put("mobileRom", mobile.rom);
		answer.put("createTime", mobile.createTime);
		answer.put("updateTime", mobile.updateTime);
		answer.put("localSongs", new ArrayList<JSONObject>(mobile.songs.values()));
		return answer;
	}

	/** The play counts of this phone's library (a JSON list of {song, singer, count}); they replace the last. */
	String updatePlaycounts(String mobileId, int userId, String content) {
		JSONArray counts;
		try {
			counts = JSON.parseArray(content);
		} catch (RuntimeException e) {
			counts = null;
		}
		if (counts == null || mobileId == null || mobileId.length() == 0) {
			return "false";
		}
		Mobile mobile = mobile(mobileId);
		if (userId != -1) {
			link(mobile, userId);
		}
		mobile.plays.clear();
		for (int i = 0; i < counts.size(); i++) {
			addSong(mobile.plays, counts.getJSONObject(i));
		}
		return "true";
	}

	/** The songs (or play counts) of all the user's phones, counts added up. */
	private List<JSONObject> userSongs(int userId, boolean plays) {
		Map<String, JSONObject> all = new LinkedHashMap<String, JSONObject>();
		for (Mobile mobile : mMobiles.values()) {
			if (mobile.userId != null && mobile.userId == userId) {
				for (Map.Entry<String, JSONObject> entry : (plays ? mobile.plays : mobile.songs).entrySet()) {
					JSONObject had = all.get(entry.getKey());
					JSONObject song = (JSONObject) entry.getValue().clone();
					if (had != null && plays) {
						song.put("count", had.getIntValue("count") + song.getIntValue("count"));
					}
					all.put(entry.getKey(), song);
				}
			}
		}
		List<JSONObject> songs = new ArrayList<JSONObject>(all.values());
		if (plays) {
			Collections.sort(songs, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return b.getIntValue("count") - a.getIntValue("count");
				}
			});
		}
		return songs;
	}

	/** The user's play counts, most played first. */
	List<?> playcounts(int userId, int page, int size) {
		if (!mUsers.containsKey(userId)) {
			return null;
		}
		return Catalogue.page(userSongs(userId, true), page, size).getJSONArray("dataList");
	}

	private List<JSONObject> common(int userId, int targetId) {
		Set<String> mine = new HashSet<String>();
		for (JSONObject song : userSongs(userId, false)) {
			mine.add(song.getString("gid") + "|" + song.getString("song") + "|" + song.getString("singer"));
		}
		List<JSONObject> both = new ArrayList<JSONObject>();
		for (JSONObject song : userSongs(targetId, false)) {
			if (mine.contains(song.getString("gid") + "|" + song.getString("song") + "|" + song.getString("singer"))) {
				both.add(song);
			}
		}
		return both;
	}

	/** The match: the other user, the songs both have, and the similarity (common songs of all their songs, %). */
	private JSONObject similar(int userId, int targetId) {
		List<JSONObject> both = common(userId, targetId);
		int all = userSongs(userId, false).size() + userSongs(targetId, false).size() - both.size();
		JSONObject answer = new JSONObject(true);
		answer.put("targetUser", appUser(mUsers.get(targetId)));
		answer.put("similarity", all == 0 ? 0 : both.size() * 100 / all);
		answer.put("similarSongSize", both.size());
		answer.put("localSongs", both);
		return answer;
	}

	/**
	 * Shake: page 1 picks another user at random among those with songs or play counts and remembers the match;
	 * later pages page through the same user's play counts.
	 */
	JSONObject randomUser(int userId, int page, int size) {
		if (!mUsers.containsKey(userId)) {
			return null;
		}
		Integer target = mMatches.get(userId);
		if (page <= 1 || target == null) {
			List<Integer> others = new ArrayList<Integer>();
			for (User user : mUsers.values()) {
				if (user.id != userId && (!userSongs(user.id, false).isEmpty() || !userSongs(user.id, true).isEmpty())) {
					others.add(user.id);
				}
			}
			if (others.isEmpty()) {
				return null;
			}
			target = others.get(mRandom.nextInt(others.size()));
			mMatches.put(userId, target);
		}
		JSONObject answer = similar(userId, target);
		answer.remove("localSongs");
		answer.put("songPlaycounts", Catalogue.page(userSongs(target, true), page, size).get("dataList"));
		return answer;
	}

	/** The songs two users both have, paged. */
	JSONObject similarSongs(int userId, int targetId, int page, int size) {
		if (!mUsers.containsKey(userId) || !mUsers.containsKey(targetId)) {
			return null;
		}
		JSONObject answer = similar(userId, targetId);
		answer.put("localSongs", Catalogue.page(answer.getJSONArray("localSongs"), page, size).get("dataList"));
		return answer;
	}

	// topics

	private JSONObject appUser(User user) {
		JSONObject bean = new JSONObject(true);
		bean.put("userId", user.id);
		bean.put("nickName", user.nickName);
		bean.put("picUrl", user.picUrl);
		bean.put("signature", user.signature == null ? "" : user.signature);
		return bean;
	}

	private JSONObject appSongmenu(Topic topic, int songCount) {
		Set<Integer> joined = new HashSet<Integer>();
		List<JSONObject> songs = new ArrayList<JSONObject>();
		for (Group group : topic.groups) {
			joined.add(group.creator);
			if (group.song != null) {
				songs.add(0, group.song);
			}
		}
		JSONObject bean = new JSONObject(true);
		bean.put("songmenuId", topic.id);
		bean.put("creator", topic.creator);
		bean.put("creatorUser", appUser(mUsers.get(topic.creator)));
		bean.put("listDesc", topic.listDesc);
		bean.put("status", topic.status);
		bean.put("creatorsCount", joined.size());
		bean.put("songsCount", songs.size());
		bean.put("createTime", topic.createTime);
		bean.put("appSongmenuSongs", songs.subList(0, Math.min(songCount, songs.size())));
		return bean;
	}

	private JSONObject appGroup(Group group) {
		JSONObject bean = new JSONObject(true);
		bean.put("songGroupId", group.id);
		bean.put("songmenuId", group.topic.id);
		bean.put("comment", group.comment);
		bean.put("commendCount", group.likes.size());
		bean.put("createTime", group.createTime);
		bean.put("createUser", appUser(mUsers.get(group.creator)));
		bean.put("appSongmenuSongs", group.song == null ? Collections.emptyList() : Collections.singletonList(group.song));
		bean.put("appSongmenuGroupComments", group.comments);
		return bean;
	}

	/** kind 0: all approved topics; 1: those the user follows; 2: those the user created or joined. Newest first. */
	List<?> songmenus(int kind, int userId, int page, int size, int songCount) {
		if (kind != 0 && !mUsers.containsKey(userId)) {
			return null;
		}
		Set<Integer> follows = mFollows.get(userId);
		List<JSONObject> topics = new ArrayList<JSONObject>();
		for (Topic topic : mTopics.values()) {
			boolean joined = topic.creator == userId;
			for (Group group : topic.groups) {
				joined |= group.creator == userId;
			}
			if (kind == 0 && topic.status == 1 || kind == 1 && follows != null && follows.contains(topic.id)
					|| kind == 2 && joined) {
				topics.add(0, appSongmenu(topic, songCount));
			}
		}
		return Catalogue.page(topics, page, size).getJSONArray("dataList");
	}

	JSONObject songmenu(int id, int songCount) {
		Topic topic = mTopics.get(id);
		return topic == null ? null : appSongmenu(topic, songCount);
	}

	/** A topic's groups; sort 0: oldest first, 1: newest first, 2: most liked first. */
	List<?> groups(int songmenuId, final int sort, int page, int size) {
		Topic topic = mTopics.get(songmenuId);
		if (topic == null) {
			return null;
		}
		List<Group> groups = new ArrayList<Group>(topic.groups);
		Collections.sort(groups, new Comparator<Group>() {
			@Override
			public int compare(Group a, Group b) {
				if (sort == 2 && a.likes.size() != b.likes.size()) {
					return b.likes.size() - a.likes.size();
				}
				return sort == 0 ? Long.compare(a.createTime, b.createTime) : Long.compare(b.createTime, a.createTime);
			}
		});
		List<JSONObject> beans = new ArrayList<JSONObject>();
		for (Group group : groups) {
			beans.add(appGroup(group));
		}
		return Catalogue.page(beans, page, size).getJSONArray("dataList");
	}

	/** A new topic (AppSongmenu JSON): its text must be 20 to 300 characters; it passes review at once. */
	String createSongmenu(String content) {
		JSONObject bean = parse(content);
		String text = bean == null || bean.getString("listDesc") == null ? "" : bean.getString("listDesc").trim();
		if (bean == null || !mUsers.containsKey(bean.getInteger("creator")) || text.length() < 20
				|| text.length() > 300) {
			return "false";
		}
		Topic topic = new Topic();
		topic.id = mNextId++;
		topic.creator = bean.getIntValue("creator");
		topic.listDesc = text;
		topic.createTime = now();
		topic.status = 1;
		mTopics.put(topic.id, topic);
		message(topic.creator, VERIFY, "你的话题已通过审核", topic.creator, topic, null);
		return "true";
	}

	private Group newGroup(Topic topic, int creator, String comment, JSONObject song) {
		Group group = new Group();
		group.id = mNextId++;
		group.topic = topic;
		group.creator = creator;
		group.comment = comment;
		group.createTime = now();
		JSONObject known = song == null ? null : mCatalogue.song(song.getInteger("gid"));
		if (known != null) {
			group.song = new JSONObject(true);
			group.song.put("songId", mNextId++);
			group.song.put("gid", known.getInteger("gid"));
			group.song.put("song", known.getString("song"));
			group.song.put("singer", mCatalogue.singerName(known));
			group.song.put("imgUrl", mCatalogue.singerPicture(known));
			group.song.put("createTime", group.createTime);
			group.song.put("creator", creator);
			group.song.put("songmenuId", topic.id);
		}
		topic.groups.add(group);
		mGroups.put(group.id, group);
		return group;
	}

	/** Joins a topic with a comment and/or a song (AppSongmenuSong JSON); the topic's creator gets a message. */
	String addGroup(int userId, int songmenuId, String comment, String content) {
		Topic topic = mTopics.get(songmenuId);
		JSONObject song = parse(content);
		comment = comment == null ? "" : comment.trim();
		boolean hasSong = song != null && mCatalogue.song(song.getInteger("gid")) != null;
		if (!mUsers.containsKey(userId) || topic == null || topic.status != 1 || !hasSong && comment.length() == 0) {
			return "false";
		}
		Group group = newGroup(topic, userId, comment, song);
		if (topic.creator != userId) {
			message(topic.creator, TOPIC_REPLY, comment, userId, topic, group);
		}
		return "true";
	}

	/** A reply (AppSongmenuGroupComment JSON) of 1 to 50 characters; the one replied to gets a message. */
	String reply(String content) {
		JSONObject bean = parse(content);
		Group group = bean == null ? null : mGroups.get(bean.getInteger("songGroupId"));
		String text = bean == null || bean.getString("comment") == null ? "" : bean.getString("comment").trim();
		if (group == null || !mUsers.containsKey(bean.getInteger("creator")) || text.length() < 1
				|| text.length() > 50) {
			return "false";
		}
		int creator = bean.getIntValue("creator");
		Integer target = bean.getInteger("target");
		int to = target != null && mUsers.containsKey(target) ? target : group.creator;
		JSONObject comment = new JSONObject(true);
		comment.put("songGroupId", group.id);
		comment.put("songmenuId", group.topic.id);
		comment.put("creator", creator);
		comment.put("creatorNickname", mUsers.get(creator).nickName);
		comment.put("target", to);
		comment.put("targetNickname", mUsers.get(to).nickName);
		comment.put("comment", text);
		group.comments.add(comment);
		if (to != creator) {
			message(to, COMMENT_REPLY, text, creator, group.topic, group);
		}
		return "true";
	}

	/** One like per user and group; nobody likes their own group. */
	String like(int userId, int songGroupId) {
		Group group = mGroups.get(songGroupId);
		if (group == null || !mUsers.containsKey(userId) || group.creator == userId) {
			return "false";
		}
		return group.likes.add(userId) ? "true" : "false";
	}

	/** follow null asks, TRUE follows, FALSE stops following. */
	String follow(int userId, int songmenuId, Boolean follow) {
		if (!mUsers.containsKey(userId) || !mTopics.containsKey(songmenuId)) {
			return "false";
		}
		Set<Integer> follows = mFollows.get(userId);
		if (follows == null) {
			follows = new HashSet<Integer>();
			mFollows.put(userId, follows);
		}
		if (follow == null) {
			return String.valueOf(follows.contains(songmenuId));
		}
		if (follow) {
			follows.add(songmenuId);
			return "true";
		}
		return String.valueOf(follows.remove(songmenuId));
	}

	// messages

	private void message(int to, int type, String content, int producer, Topic topic, Group group) {
		Message message = new Message();
		message.id = mNextId++;
		message.to = to;
		message.type = type;
		message.content = content;
		message.createTime = now();
		message.producer = producer;
		message.topic = topic;
		message.group = group;
		mMessages.add(message);
	}

	/** The number of the user's unread messages. */
	String messageCount(int userId) {
		int count = 0;
		for (Message message : mMessages) {
			if (message.to == userId && !message.read) {
				count++;
			}
		}
		return String.valueOf(count);
	}

	/** The user's review notices (verify) or replies, newest first. */
	List<?> messages(int userId, boolean verify, int page, int size) {
		List<JSONObject> beans = new ArrayList<JSONObject>();
		for (Message message : mMessages) {
			if (message.to == userId && (message.type == VERIFY) == verify) {
				JSONObject bean = new JSONObject(true);
				bean.put("messageId", message.id);
				bean.put("type", message.type);
				bean.put("content", message.content);
				bean.put("createTime", message.createTime);
				bean.put("producer", appUser(mUsers.get(message.producer)));
				bean.put("songmenu", appSongmenu(message.topic, 0));
				bean.put("songmenuId", message.topic.id);
				if (message.group != null) {
					bean.put("songmenuGroup", appGroup(message.group));
					bean.put("songGroupId", message.group.id);
				}
				beans.add(0, bean);
			}
		}
		return Catalogue.page(beans, page, size).getJSONArray("dataList");
	}

	/** Marks the user's messages of a comma list of ids read. */
	String readMessages(int userId, String ids) {
		Set<String> read = new HashSet<String>();
		if (ids != null) {
			Collections.addAll(read, ids.split(","));
		}
		for (Message message : mMessages) {
			if (message.to == userId && read.contains(String.valueOf(message.id))) {
				message.read = true;
			}
		}
		return "true";
	}

	String feedback(String phoneModel, String question) {
		if (question == null || question.trim().length() == 0) {
			return null;
		}
		mFeedback.add(phoneModel + ": " + question);
		return "ok";
	}

	private static JSONObject parse(String content) {
		try {
			return content == null ? null : JSON.parseObject(content);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
