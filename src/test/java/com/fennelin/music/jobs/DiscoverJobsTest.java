package com.fennelin.music.jobs;

import static com.fennelin.music.jobs.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.Screens;
import com.fennelin.music.activity.AddMusicActivity;
import com.fennelin.music.activity.FollowerActivity;
import com.fennelin.music.activity.MessageActivity;
import com.fennelin.music.activity.PlayActivity;
import com.fennelin.music.activity.SearchMusicActivity;
import com.fennelin.music.activity.SongMenuDetailActivity;
import com.fennelin.music.adapter.SongmenuDetailAdapter;
import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.bean.AppSongmenu;
import com.fennelin.music.bean.AppSongmenuSong;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.fragment.dicover.SongMenuDetailFragment;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.play.PlayLogicManager;
import com.encore.libs.http.OnRequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import musicserver.MusicServer;

/** Issue 11: the topics of the Discover tab, their groups, replies and the messages they cause. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {

	private MusicServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = MusicServer.startForApp();
	}

	@After
	public void tearDown() {
		mServer.stop();
		cleanUp();
	}

	/** The Discover tab lists the topics; a topic shows its groups, sorts them, follows, likes and plays them. */
	@Test
	public void discoverTabAndTopicDetail() throws Exception {
		login(2, "雨季");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rboDiscover).performClick();
		ListView topics = list(main);
		assertEquals(2, count(topics, 2));
		assertTrue(text(topics, 1), text(topics, 1).startsWith("下雨天"));
		// a topic with five songs: its grid is as wide as the four it shows
		AppSongmenu five = (AppSongmenu) wrapped(topics).getItem(1);
		five.setAppSongmenuSongs(Collections.nCopies(5, five.getAppSongmenuSongs().get(0)));
		int quarter = (main.getResources().getDisplayMetrics().widthPixels - 20) / 4;
		assertEquals(4 * quarter, row(topics, 1).findViewById(R.id.gridView).getLayoutParams().width);
		row(topics, 1).performClick();
		Activity detail = Screens.next(main, 3000);
		ListView groups = list(detail);
		assertEquals(2, count(groups, 2));
		assertTrue(text(groups, 0), text(groups, 0).contains("窗前听雨"));

		// oldest first
		detail.findViewById(R.id.title).performClick();
		popup(R.id.btnFirstSort).performClick();
		Screens.settle(500);
		assertTrue(text(groups, 0), text(groups, 0).contains("雨天就听这首"));

		// follow, then the followed list shows it; unfollow
		View follow = groups.getAdapter().getView(1, null, groups).findViewById(R.id.btnOk);
		follow.performClick();
		assertToast("订阅成功");
		Activity followed = Screens.open(new Intent(detail, FollowerActivity.class));
		assertEquals(1, count(list(followed), 1));
		follow.performClick();
		assertToast("已经取消订阅");

		// a group without its creator: the like goes to the server, which refuses one's own group
		((SongmenuDetailAdapter) wrapped(groups)).mAppSongmenuGroups.get(0).setCreateUser(null);
		row(groups, 0).findViewById(R.id.btnGood).performClick();
		assertToast("点赞失败");

		// like the other listener's group
		View liked = row(groups, 1);
		liked.findViewById(R.id.btnGood).performClick();
		assertToast("点赞成功");
		assertEquals("1", ((TextView) liked.findViewById(R.id.tvGood)).getText().toString());

		// the title menu plays the groups' songs
		detail.findViewById(R.id.title).performClick();
		popup(R.id.btnPlay).performClick();
		Intent play = nextIntent(detail);
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(2, PlayLogicManager.newInstance().getmCurOnlineMusicList().size());
	}

	/** Creating a topic from the Discover tab: it joins the user's topics. */
	@Test
	public void createTopic() throws Exception {
		login(1, "晚风听众");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rboDiscover).performClick();
		main.findViewById(R.id.left).performClick();
		Activity add = Screens.next(main, 3000);
		add.findViewById(R.id.btnCreate).performClick();
		Activity send = Screens.next(add, 3000);
		type(send, R.id.etSuggest, "周末的早晨适合听什么歌？说说你的周末早晨歌单吧。");
		send.findViewById(R.id.right).performClick();
		assertToast("创建成功，等待审核");
		returnResult(send, add);
		assertTrue(add.isFinishing());

		main.findViewById(R.id.rboUser).performClick();
		main.findViewById(R.id.reParticipationSong).performClick();
		ListView mine = list(Screens.next(main, 3000));
		assertEquals(3, count(mine, 3));
		assertTrue(text(mine, 0), text(mine, 0).startsWith("周末的早晨"));
	}

	/** A song found by search and a comment join a topic as a new group. */
	@Test
	public void addSongToTopic() throws Exception {
		login(2, "雨季");
		Activity detail = topic(1);
		detail.findViewById(R.id.btnAdd).performClick();
		Activity add = Screens.next(detail, 3000);
		ListView found = search(add, "夜");
		count(found, 1);
		String song = song(found, 0);
		found.performItemClick(row(found, 0), 0, 0);
		returnResult(add, detail);
		assertTrue(Screens.texts(detail).contains(song));

		type(detail, R.id.etContent, "夜里也下雨");
		detail.findViewById(R.id.btnSend).performClick();
		assertToast("成功");
		ListView groups = list(detail);
		assertEquals(3, count(groups, 3));
		assertTrue(text(groups, 0), text(groups, 0).contains("夜里也下雨|" + song));
	}

	/**
	 * The add-song screen: a search made while the one before is pending shows its own songs, and their loading footer
	 * picks nothing; left at once, before its keyboard timer and a suggestion come, it is quiet.
	 */
	@Test
	public void addMusicSearchesAgainAndLeaves() throws Exception {
		Activity add = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AddMusicActivity.class));
		search(add, "晴");
		ListView found = search(add, "林远舟");
		assertEquals(10, count(found, 10));
		found.performItemClick(null, 10, 0);
		assertFalse(add.isFinishing());

		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				crash[0] = e;
			}
		});
		try {
			ActivityController<AddMusicActivity> left = Robolectric.buildActivity(AddMusicActivity.class).setup();
			type(left.get(), R.id.etSearch, "晴");
			left.pause().stop().destroy();
			Screens.settle(1500); // past the keyboard timer's second
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(crash[0]);
	}

	/** SearchMusicActivity finds songs with their singer and hands the picked one back. */
	@Test
	public void searchMusicPicksASong() throws Exception {
		Activity search = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SearchMusicActivity.class));
		ListView found = search(search, "林远舟");
		assertTrue(count(found, 1) > 0);
		assertEquals(View.VISIBLE, search.findViewById(R.id.viewSingerInfo).getVisibility());
		// the footer row picks nothing
		found.performItemClick(null, count(found), 0);
		assertFalse(search.isFinishing());
		row(found, 0).findViewById(R.id.tvAddMusic).performClick();
		assertTrue(search.isFinishing());
		OlSongVO song = (OlSongVO) shadowOf(search).getResultIntent().getSerializableExtra("result_online_song");
		assertEquals("林远舟", song.getSinger());
	}

	/** A new search while the last key's next page is on its way: the new key's songs alone show. */
	@Test
	public void newSearchWhileAPageLoads() throws Exception {
		Activity search = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SearchMusicActivity.class));
		ListView found = search(search, "林远舟");
		assertEquals(10, count(found, 10));
		synchronized (mServer.getCommunity()) {
			OnlineJobsTest.loadMore(found);
			search(search, "高晴");
		}
		assertEquals(4, count(found, 4));
		Screens.settle(300);
		assertEquals(4, count(found));
		assertEquals("晴天日记", song(found, 0));
	}

	/**
	 * Back on a topic's screen and leaving it within a second: its tip, due then, and a late answer to a follow's
	 * cancel leave the gone screen alone.
	 */
	@Test
	public void leavingATopic() throws Exception {
		login(2, "雨季");
		ActivityController<SongMenuDetailActivity> controller = Robolectric.buildActivity(SongMenuDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SongMenuDetailActivity.class).putExtra("from", 2)
						.putExtra("songmenuId", 1)).setup();
		count(list(controller.get()), 1);
		SongMenuDetailFragment detail = (SongMenuDetailFragment) controller.get().getSupportFragmentManager()
				.findFragmentById(R.id.container);
		SPHelper.newInstance().setIsSongDetailSecond(2);
		controller.pause().resume().pause().stop().destroy();
		detail.new OnCancelSongmenuFollowRequestListener().onResponse("", 1, "true", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * A reply to a group reaches its creator: the badges show it, the comments page lists it and
	 * marks it read, and the badges go; the message leads back to its topic.
	 */
	@Test
	public void replyReachesTheMessages() throws Exception {
		login(2, "雨季");
		Activity detail = topic(1);
		row(list(detail), 0).findViewById(R.id.btnReply).performClick();
		Activity reply = Screens.next(detail, 3000);
		type(reply, R.id.etSuggest, "我也喜欢听雨");
		reply.findViewById(R.id.right).performClick();
		assertToast("回复成功");
		assertTrue(reply.isFinishing());

		login(1, "晚风听众");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.rboUser).performClick();
		Screens.settle(500);
		TextView mainBadge = (TextView) main.findViewById(R.id.rgTabs).findViewById(R.id.tvMessageCount);
		TextView userBadge = (TextView) main.findViewById(R.id.container).findViewById(R.id.tvMessageCount);
		assertEquals("1", mainBadge.getText().toString());
		assertEquals(View.VISIBLE, userBadge.getVisibility());
		// logged out in the settings: no badge; logged in again
		main.findViewById(R.id.left).performClick();
		Screens.next(main, 3000).findViewById(R.id.btnExitLogin).performClick();
		controller.pause().resume();
		Screens.settle(500);
		assertEquals(View.GONE, mainBadge.getVisibility());
		assertEquals(View.GONE, userBadge.getVisibility());
		login(1, "晚风听众");
		main.findViewById(R.id.btnMessage).performClick();
		Activity messages = Screens.next(main, 3000);
		messages.findViewById(R.id.rboComment).performClick();
		ListView comments = list(messages);
		count(comments, 1);
		assertTrue(text(comments, 0), text(comments, 0).contains("我也喜欢听雨"));

		controller.pause().resume();
		Screens.settle(500);
		assertEquals(View.GONE, mainBadge.getVisibility());
		assertEquals(View.GONE, userBadge.getVisibility());

		row(comments, 0).findViewById(R.id.llParent).performClick();
		popup(R.id.btnOk).performClick();
		assertEquals(2, count(list(Screens.next(messages, 3000)), 2));
	}

	/** The topics, a topic's groups and the notices page on past their first page. */
	@Test
	public void listsPageOn() throws Exception {
		login(1, "晚风听众");
		final CountDownLatch sent = new CountDownLatch(18);
		OnRequestListener done = new OnRequestListener() {
			@Override
			public void onResponse(String url, int state, Object result, int code) {
				sent.countDown();
			}
		};
		for (int i = 0; i < 9; i++) {
			AppSongmenu topic = new AppSongmenu();
			topic.setCreator(1);
			topic.setListDesc("第" + i + "个话题：你最近单曲循环的是哪一首歌？");
			MusicHttpApi.createSongmenu(RuntimeEnvironment.getApplication(), topic, done);
			MusicHttpApi.addAppSongmenuGroup(RuntimeEnvironment.getApplication(), "第" + i + "条", 1, 1,
					new AppSongmenuSong(), done);
		}
		assertTrue(sent.await(5, TimeUnit.SECONDS));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rboDiscover).performClick();
		ListView topics = list(main);
		assertEquals(5, count(topics, 5));
		loadMore(topics);
		assertEquals(10, count(topics, 10));
		loadMore(topics);
		assertEquals(11, count(topics, 11));

		Activity detail = topic(1);
		ListView groups = list(detail);
		assertEquals(10, count(groups, 10));
		loadMore(groups);
		assertEquals(11, count(groups, 11));
		// a sort starts over and pages on again
		detail.findViewById(R.id.title).performClick();
		popup(R.id.btnFirstSort).performClick();
		Screens.settle(500);
		assertEquals(10, count(groups));
		loadMore(groups);
		assertEquals(11, count(groups, 11));

		ListView notices = list(Screens.open(new Intent(main, MessageActivity.class)));
		assertEquals(8, count(notices, 8));
		assertTrue(text(notices, 0), text(notices, 0).contains("审核通过"));
		loadMore(notices);
		assertEquals(9, count(notices, 9));
	}
}
