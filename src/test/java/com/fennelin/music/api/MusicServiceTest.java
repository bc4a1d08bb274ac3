/*
 * Exercises the app's api classes and HttpConnectManager against a local music server started
 * fresh for each test. Answer turns the asynchronous callback into a blocking call: onResponse
 * stores the state and result and releases a latch, and get waits for the latch and requires state
 * 1. Helper methods register a phone number, link the device IMEI to a user, or send a raw GET
 * parsed by JsonParser. The tests chain these calls to check search paging, login, replies and
 * message counts, likes, the version check, play-count uploads and shake matching.
 */
package com.fennelin.music.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.fennelin.music.Fennelin;
import com.fennelin.music.bean.AppMessage;
import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.bean.AppSongmenuGroup;
import com.fennelin.music.bean.AppSongmenuGroupComment;
import com.fennelin.music.bean.AppSongmenuSong;
import com.fennelin.music.bean.LocalSongSimilar;
import com.fennelin.music.bean.OlSingerVO;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.Update;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.bean.UserResult;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.database.bll.OnlineMusicManager;
import com.fennelin.music.database.dao.impl.PlayMusicListDaoImpl;
import com.fennelin.music.para.Env;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UpdatePlayUtil;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import musicserver.MusicServer;

/** The app's requests, through its own api classes, against the local music server. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	private MusicServer mServer;
	private Context mContext;

	@Before
	public void startServer() throws Exception {
		mServer = MusicServer.startForApp();
		mContext = Fennelin.newInstance();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Waits for a request's answer and hands on its result; fails unless the state is 1 (done). */
	static class Answer implements OnRequestListener {
		/**
		 * The latch's countDown in onResponse happens-before a successful await in get, so the
		 * plain fields written on the callback thread are visible to the test thread.
		 */
		private final CountDownLatch mDone = new CountDownLatch(1);
		private int mState;
		private Object mResult;

		@Override
		public void onResponse(String url, int state, Object result, int requestCode) {
			mState = state;
			mResult = result;
			mDone.countDown();
		}

		@SuppressWarnings("unchecked")
		<T> T get() throws InterruptedException {
			// If no answer arrives within 10 s, the test fails here before the state is checked.
			assertTrue(mDone.await(10, TimeUnit.SECONDS));
			assertEquals(1, mState);
			return (T) mResult;
		}
	}

	/** A request as the list screens make it: the bean, or with isList a List of them. */
	private static <T> T get(String url, Class<?> bean, boolean isList) throws InterruptedException {
		// Sends the request directly through HttpConnectManager. isList makes JsonParser return a
		// List of the bean type instead of one bean.
		Answer answer = new Answer();
		Request request = new Request(url);
		request.setParser(new JsonParser(bean, isList));
		request.setOnRequestListener(answer);
		HttpConnectManager.getInstance(Fennelin.newInstance()).doGet(request);
		return answer.get();
	}

	/**
	 * Always registers with "secret1", requires ret "0" in the answer head, and returns the id the
	 * server assigned.
	 */
	private int register(String phone) throws InterruptedException {
		Answer answer = new Answer();
		UserHttpApi.requestRegister(mContext, phone, "secret1", answer);
		UserResult result = answer.get();
		assertEquals("0", result.getHead().getRet());
		return result.getBody().getUser().getId();
	}

	/** Links this phone to the user, as a login does. */
	private void createUser(int userId) throws InterruptedException {
		UserInfo user = new UserInfo();
		user.setUserId(userId);
		Answer answer = new Answer();
		MusicHttpApi.createUser(mContext, CommonUtils.getIMEI(mContext), user, answer);
		assertEquals("true", answer.get());
	}

	@Test
	public void searchPagesThroughItsResultsAndTheirSongsPlayByGid() throws Exception {
		OlSingerVO first = get(CommonUtils.getOlQueryRequestURL("s", "林远舟", 1), OlSingerVO.class, false);
		// 10 results on the first page and 2 on the second make 12 results for the query. The
		// second page's number comes from the first page's getNextPage.
		assertEquals(10, first.getDataList().size());
		assertTrue(first.isHasNext());
		OlSingerVO second = get(CommonUtils.getOlQueryRequestURL("s", "林远舟", first.getNextPage()), OlSingerVO.class,
				false);
		assertEquals(2, second.getDataList().size());
		assertFalse(second.isHasNext());
		assertNotEquals(first.getDataList().get(0).getGid(), second.getDataList().get(0).getGid());
		assertEquals("林远舟", second.getDataList().get(1).getSinger());

		Answer songs = new Answer();
		OlSongVO found = second.getDataList().get(1);
		// Sends the found song's gid and "1" as one comma-separated string, and expects exactly
		// one song back, with the same low-quality url as the search result.
		MusicHttpApi.requestsOnlineMuiscByGIDS(mContext, found.getGid() + ",1", songs);
		List<OlSongVO> list = songs.get();
		assertEquals(1, list.size());
		assertEquals(found.getLowUrl(), list.get(0).getLowUrl());
	}

	@Test
	public void loginFailsWithAWrongPasswordAndWorksWithTheRegisteredOne() throws Exception {
		int userId = register("13912345678");

		Answer wrong = new Answer();
		UserHttpApi.requestLogin(mContext, "13912345678", "secret2", wrong);
		UserResult refused = wrong.get();
		// Any ret other than "0" counts as a refused login.
		assertNotEquals("0", refused.getHead().getRet());

		Answer right = new Answer();
		UserHttpApi.requestLogin(mContext, "13912345678", "secret1", right);
		UserResult accepted = right.get();
		assertEquals("0", accepted.getHead().getRet());
		assertEquals(userId, accepted.getBody().getUser().getId());
		assertEquals("13912345678", accepted.getBody().getUser().getName());
		// Linking after a successful login must also be accepted.
		createUser(userId);
	}

	@Test
	public void aReplyRaisesTheMessageCountUntilItIsRead() throws Exception {
		int poster = register("13900000011");
		int replier = register("13900000012");
		AppSongmenuSong song = new AppSongmenuSong();
		song.setGid(1020);
		Answer added = new Answer();
		MusicHttpApi.addAppSongmenuGroup(mContext, "雨天听这首", poster, 1, song, added);
		assertEquals("true", added.get());
		// Expects the new group first on the page it is read back from, created by the poster.
		List<AppSongmenuGroup> latest = get(CommonUtils.getAppSongmenuGroupsUrl(mContext, 1, 10, 1, 1),
				AppSongmenuGroup.class, true);
		AppSongmenuGroup group = latest.get(0);
		assertEquals(poster, group.getCreateUser().getUserId().intValue());

		Answer before = new Answer();
		MessageHttpApi.requestsMessageCount(mContext, poster, before);
		// The message count arrives as a string, not a number.
		assertEquals("0", before.get());
		AppSongmenuGroupComment comment = new AppSongmenuGroupComment();
		comment.setSongGroupId(group.getSongGroupId());
		comment.setSongmenuId(1);
		comment.setCreator(replier);
		comment.setTarget(poster);
		comment.setComment("好听");
		Answer replied = new Answer();
		MusicHttpApi.sendReply(mContext, comment, replied);
		assertEquals("true", replied.get());
		Answer after = new Answer();
		MessageHttpApi.requestsMessageCount(mContext, poster, after);
		assertEquals("1", after.get());

		Answer messages = new Answer();
		MessageHttpApi.requestsNewMessage(mContext, CommonUtils.getNewCommentMessagesUrl(mContext, poster, 1, 8),
				messages);
		// The new-message answer is a raw JSON string, which fastjson turns into AppMessage beans.
		List<AppMessage> comments = JSON.parseArray((String) messages.get(), AppMessage.class);
		assertEquals("好听", comments.get(0).getContent());
		Answer read = new Answer();
		MessageHttpApi.requestsUpdateMessageToAlreadyRead(mContext, poster, "" + comments.get(0).getMessageId(), read);
		// Only checks that the answer arrived with state 1. The count request below shows its
		// effect.
		read.get();
		Answer none = new Answer();
		MessageHttpApi.requestsMessageCount(mContext, poster, none);
		assertEquals("0", none.get());
	}

	@Test
	public void aGroupIsLikedOncePerUser() throws Exception {
		int userId = register("13900000021");
		Answer like = new Answer();
		MusicHttpApi.addSongComment(mContext, like, 1, 1, 1, userId);
		assertEquals("true", like.get());
		Answer again = new Answer();
		MusicHttpApi.addSongComment(mContext, again, 1, 1, 1, userId);
		// A second like by the same user on the same group is answered "false".
		assertEquals("false", again.get());
	}

	@Test
	public void theVersionCheckFindsNoUpdateForTheAppsOwnVersion() throws Exception {
		final Update[] update = new Update[1];
		// The listener's result is delivered through the main looper, so the loop below keeps
		// idling it until the answer is set or 10 s pass.
		OnlineMusicManager.getInstence().getUpdate(mContext, new OnDataPreparedListener<Update>() {
			@Override
			public void onDataPrepared(Update data) {
				update[0] = data;
			}
		}, "http://app.example/fanqie/version.xml");
		long end = System.currentTimeMillis() + 10000;
		while (update[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Compares the reported version with the app's own version, ignoring case.
		assertTrue(update[0].getVersion().equalsIgnoreCase(Env.getVersion()));
		assertTrue(update[0].getUrl().endsWith(".apk"));
	}

	/** Music cards show the play counts that the phone uploads after a login. */
	@Test
	public void uploadedPlayCountsShowOnTheMusicCard() throws Exception {
		int userId = register("13900000031");
		createUser(userId);
		AppSongPlaycount played = new AppSongPlaycount();
		played.setSong("夜航");
		played.setSinger("林远舟");
		played.setCount(5);
		new PlayMusicListDaoImpl(mContext).insertAppSongPlaycount(played);
		// Confirms that no user info is stored in SPHelper before the upload starts.
		assertNull(SPHelper.newInstance().getUserInfo());

		new UpdatePlayUtil().updateDate(mContext, true);
		List<AppSongPlaycount> counts = null;
		long end = System.currentTimeMillis() + 10000;
		// The upload runs asynchronously, so the counts are requested again every 50 ms until a
		// non-empty list comes back or 10 s pass.
		while ((counts == null || counts.isEmpty()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			Answer answer = new Answer();
			SimilarHttpApi.getUserPlaycounts(mContext, answer, 8, 1, userId);
			counts = answer.get();
		}
		assertEquals(1, counts.size());
		// The test expects the server to match the uploaded song and singer to gid 1007 and to
		// keep the count of 5.
		assertEquals(1007, counts.get(0).getGid().intValue());
		assertEquals(5, counts.get(0).getCount());
	}

	/** A shake matches someone; the next pages stay with that person. */
	@Test
	public void laterShakePagesStayWithTheMatchedUser() throws Exception {
		int userId = register("13900000041");
		Answer first = new Answer();
		SimilarHttpApi.randomUserLocalSongs(mContext, first, 8, 1, userId);
		LocalSongSimilar match = first.get();
		// Pages 2 to 4 must all return the same target user as page 1.
		for (int page = 2; page <= 4; page++) {
			Answer next = new Answer();
			SimilarHttpApi.randomUserLocalSongs(mContext, next, 8, page, userId);
			LocalSongSimilar same = next.get();
			assertEquals(match.getTargetUser().getUserId(), same.getTargetUser().getUserId());
		}
		// The match must be someone other than the user who shook.
		assertNotEquals(userId, match.getTargetUser().getUserId().intValue());
	}
}
