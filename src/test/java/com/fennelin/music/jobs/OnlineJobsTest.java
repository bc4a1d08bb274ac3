package com.fennelin.music.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelin.music.Fennelin;
import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.Screens;
import com.fennelin.music.activity.CategorySubListActivity;
import com.fennelin.music.activity.DownloadActivity;
import com.fennelin.music.activity.PlayActivity;
import com.fennelin.music.activity.SearchActivity;
import com.fennelin.music.activity.SingerDetailActivity;
import com.fennelin.music.activity.SpecialActivity;
import com.fennelin.music.activity.TopSubListActivity;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.component.service.DownloadFile;
import com.fennelin.music.database.MusicDBHelper;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.download.DownloadEngine;
import com.fennelin.music.download.IDownloadFileListener;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.fragment.OnlineContainerFragment;
import com.fennelin.music.fragment.online.OnlineFragment;
import com.fennelin.music.play.PlayLogicManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import musicserver.MusicServer;

/**
 * Online music from the screens, with the local music server: charts, categories, singers,
 * search, a song's download, and the error views with their refresh button.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

	private MusicServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = MusicServer.startForApp();
		// Every song plays as a 1 s sound (Robolectric's MediaPlayer plays nothing).
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
	}

	@After
	public void tearDown() {
		mServer.stop();
		PlayLogicManager.newInstance().stop();
		DownloadEngine.getDownloadingFiles().clear();
		DownloadEngine.getDownloadedFiles().clear();
		Fennelin.setNewDownLoadCount(0);
	}

	/** A chart lists its songs a page at a time; a tapped song plays. */
	@Test
	public void chartPagesAndPlays() throws Exception {
		MainActivity main = onlineTab(R.id.rboTop);
		ListView charts = list(page(main, OnlineFragment.TAG_TOP));
		assertEquals(3, rows(charts));
		tap(charts, 1);
		Activity chart = follow(main);
		assertTrue(chart instanceof TopSubListActivity);
		ListView songs = (ListView) chart.findViewById(R.id.listView);
		assertEquals(20, rows(songs));
		loadMore(songs);
		assertEquals(25, rows(songs));
		tap(songs, 3); // row 0 is the chart's header
		assertPlays(chart, 1007);

		// the song's name on the play screen tells its source
		Screens.open(new Intent(chart, PlayActivity.class)).findViewById(R.id.tvSong).performClick();
		assertEquals("正在播放 '夜航',歌曲来源:", text(ShadowDialog.getLatestDialog().findViewById(R.id.tvMusic)));
		assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.tvLink)).endsWith("/prt/10071.html"));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** A category lists its songs; its play button plays them from the first. */
	@Test
	public void categoryPlaysAll() throws Exception {
		MainActivity main = onlineTab(R.id.rboCategory);
		ListView categories = list(page(main, OnlineFragment.TAG_CATEGORY));
		assertEquals(4, rows(categories));
		tap(categories, 0);
		Activity category = follow(main);
		assertTrue(category instanceof CategorySubListActivity);
		assertEquals(16, rows((ListView) category.findViewById(R.id.listView)));
		category.findViewById(R.id.btnPlay).performClick();
		assertPlays(category, 1001);
	}

	/**
	 * A chart's, a category's and an album's songs show once when their view is made again (back from the back
	 * stack); their loading footer plays nothing.
	 */
	@Test
	public void songListsMadeAgainShowTheirSongsOnce() throws Exception {
		Intent[] intents = {
				new Intent(Fennelin.newInstance(), TopSubListActivity.class).putExtra("typeId", 2).putExtra("name", "热歌榜"),
				new Intent(Fennelin.newInstance(), CategorySubListActivity.class).putExtra("typeId", 1).putExtra("name", "流行"),
				new Intent(Fennelin.newInstance(), SpecialActivity.class).putExtra("specail_id", "301").putExtra("specail_name", "远方来信") };
		for (Intent intent : intents) {
			Activity screen = Screens.open(intent);
			Screens.settle(300);
			int songs = rows((ListView) screen.findViewById(R.id.listView));
			assertTrue(songs > 0);
			FragmentManager fragments = ((FragmentActivity) screen).getSupportFragmentManager();
			Fragment list = fragments.findFragmentById(R.id.container);
			fragments.beginTransaction().detach(list).commit();
			fragments.executePendingTransactions();
			fragments.beginTransaction().attach(list).commit();
			fragments.executePendingTransactions();
			ListView again = (ListView) screen.findViewById(R.id.listView);
			assertEquals(songs, rows(again));
			tap(again, again.getCount() - 1);
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
	}

	/**
	 * A singer type opens its singers over the online tab, in the server's order; the title's menu
	 * sorts them by letter; the tab shown again keeps them; a singer opens with his songs; back
	 * closes the list.
	 */
	@Test
	public void singerListSortsOpensAndGoesBack() throws Exception {
		MainActivity main = onlineTab(R.id.rboSinger);
		tap(list(page(main, OnlineFragment.TAG_SINGER)), 1); // row 0 is the list's pull header
		Screens.settle(300);
		Fragment container = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rboOnline));
		BaseFragment singerList = (BaseFragment) container.getChildFragmentManager().findFragmentByTag("singerFragment");
		assertInOrder(Screens.texts(main), "华语男歌手", "林远舟", "陈默言", "何川");

		main.findViewById(R.id.title).performClick();
		tap((ListView) singerList.getPopupWindow().getContentView().findViewById(R.id.listView), 1);
		Screens.settle(100);
		assertInOrder(Screens.texts(main), "按字母排序", "陈默言", "何川", "林远舟");
		// by hot again: the server's order
		main.findViewById(R.id.title).performClick();
		tap((ListView) singerList.getPopupWindow().getContentView().findViewById(R.id.listView), 0);
		Screens.settle(100);
		assertInOrder(Screens.texts(main), "华语男歌手", "林远舟", "陈默言", "何川");
		main.findViewById(R.id.title).performClick();
		tap((ListView) singerList.getPopupWindow().getContentView().findViewById(R.id.listView), 1);
		Screens.settle(100);

		main.findViewById(R.id.rboSearch).performClick();
		main.findViewById(R.id.rboOnline).performClick();
		Screens.settle(300);
		assertEquals(3, rows(list(singerList)));

		tap(list(singerList), 0);
		Activity singer = follow(main);
		assertTrue(singer instanceof SingerDetailActivity);
		assertTrue(Screens.texts(singer).containsAll(Arrays.asList("陈默言", "沉默的海", "灰色天空")));

		main.findViewById(R.id.left).performClick();
		Screens.settle(100);
		assertNull(container.getChildFragmentManager().findFragmentByTag("singerFragment"));
		assertEquals("乐库", ((TextView) main.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * A singer's screen: his picture, songs that play, albums that open with their songs, and his
	 * intro; the picture shows again on the next visit, from the cache.
	 */
	@Test
	public void singerDetailAlbumsAndIntro() throws Exception {
		Intent intent = new Intent(Fennelin.newInstance(), SingerDetailActivity.class).putExtra("search_id", "林远舟")
				.putExtra("singerUrl", "http://service.mp3.music.example:82/pic/singer/1_250.png");
		Activity singer = Screens.open(intent);
		Screens.settle(300);
		ListView list = (ListView) singer.findViewById(R.id.listView);
		assertEquals(12, rows(list));
		assertShowsPicture((ImageView) singer.findViewById(R.id.imgSingerLogo));
		tap(list, 2); // row 0 is the singer's header
		assertPlays(singer, 1002);

		singer.findViewById(R.id.rboSpecial).performClick();
		Screens.settle(300);
		assertInOrder(Screens.texts(singer), "远方来信", "夜航");
		tap(list, 2);
		Activity album = follow(singer);
		assertTrue(album instanceof SpecialActivity);
		ListView albumSongs = (ListView) album.findViewById(R.id.listView);
		assertEquals(6, rows(albumSongs));
		tap(albumSongs, 0);
		assertPlays(album, 1007);

		singer.findViewById(R.id.rboDetail).performClick();
		Screens.settle(300);
		assertTrue(Screens.texts(singer).contains("林远舟，民谣与流行之间的男歌手，写给远方的歌最多。"));

		Activity again = Screens.open(intent);
		Screens.settle(300);
		assertShowsPicture((ImageView) again.findViewById(R.id.imgSingerLogo));

		// turned, the screen keeps its one singer page
		ActivityController<SingerDetailActivity> turned = Robolectric.buildActivity(SingerDetailActivity.class, intent).setup();
		turned.recreate();
		Screens.settle(300);
		assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.container)).getChildCount());
	}

	/**
	 * A singer's tabs keep their own lists: albums asked for and left before they come stay off
	 * the songs; albums that failed to load come with a drag of the list, whose header and footer
	 * open nothing; a singer without songs or intro shows 没有数据 for the intro, not for the songs.
	 */
	@Test
	public void singerTabsKeepTheirLists() throws Exception {
		Activity singer = Screens.open(new Intent(Fennelin.newInstance(), SingerDetailActivity.class).putExtra("search_id", "林远舟"));
		Screens.settle(300);
		ListView list = (ListView) singer.findViewById(R.id.listView);
		synchronized (mServer.getCommunity()) { // the server answers once both tabs are tapped
			singer.findViewById(R.id.rboSpecial).performClick();
			singer.findViewById(R.id.rboMusic).performClick();
		}
		Screens.settle(300);
		assertEquals(12, rows(list));
		tap(list, list.getCount() - 1); // the loading footer
		assertNull(shadowOf(singer).getNextStartedActivity());

		mServer.stop();
		singer.findViewById(R.id.rboSpecial).performClick();
		Screens.settle(300);
		assertTrue(Screens.texts(singer).contains("没有数据"));
		mServer = MusicServer.startForApp();
		run(100);
		// a finger drags the short list down and lets go: its scroll stops at the list's end
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, action == MotionEvent.ACTION_DOWN ? 100 : 300, 0));
		}
		run(300);
		Screens.settle(300);
		assertInOrder(Screens.texts(singer), "远方来信", "夜航");
		tap(list, 3); // the loading footer
		tap(list, 0); // the header
		assertNull(shadowOf(singer).getNextStartedActivity());

		Activity nobody = Screens.open(new Intent(Fennelin.newInstance(), SingerDetailActivity.class).putExtra("search_id", "佚名"));
		Screens.settle(300);
		nobody.findViewById(R.id.rboDetail).performClick();
		Screens.settle(300);
		assertTrue(Screens.texts(nobody).contains("没有数据"));
		nobody.findViewById(R.id.rboMusic).performClick();
		assertFalse(Screens.texts(nobody).contains("没有数据"));
	}

	/** The search tab: hot keys; a tapped hot key searches, its results page, a result plays. */
	@Test
	public void searchTabHotKeyPagesAndPlays() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rboSearch).performClick();
		Screens.settle(300);
		ListView hotKeys = (ListView) main.findViewById(R.id.viewSubLayout);
		TextView first = (TextView) hotKeys.getChildAt(0).findViewById(R.id.textView01);
		assertEquals("林远舟", first.getText().toString());
		first.performClick();
		Screens.settle(300);
		ListView results = (ListView) main.findViewById(R.id.listView);
		assertTrue(results.isShown());
		assertEquals(10, rows(results));
		loadMore(results);
		assertEquals(12, rows(results));
		tap(results, 11);
		assertPlays(main, 1012);
	}

	/**
	 * SearchActivity: typing asks for suggestions; a suggestion searches; touching the box shows
	 * the history, which its footer clears.
	 */
	@Test
	public void searchActivitySuggestionsAndHistory() throws Exception {
		Activity search = Screens.open(new Intent(Fennelin.newInstance(), SearchActivity.class));
		run(3000); // suggestions start 3 s after the screen opens
		EditText box = (EditText) search.findViewById(R.id.etSearch);
		box.setText("晴");
		Screens.settle(300);
		ListView suggestions = (ListView) search.findViewById(R.id.lvLeno);
		assertTrue(suggestions.isShown());
		assertEquals("高晴", suggestions.getAdapter().getItem(0));
		tap(suggestions, 0);
		Screens.settle(300);
		assertEquals(4, rows((ListView) search.findViewById(R.id.listView)));

		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(suggestions.isShown());
		assertInOrder(Screens.texts(search), "高晴", "清除搜索历史");
		((View) search.findViewById(R.id.rlClearItem).getParent()).performClick();
		assertFalse(suggestions.isShown());
		assertTrue(search.findViewById(R.id.viewSubLayout).isShown());
		assertEquals(0, rows(suggestions));
	}

	/**
	 * A search made while the one before is pending shows its own songs, and their loading footer plays nothing;
	 * leaving before a suggestion comes is quiet.
	 */
	@Test
	public void searchAgainThenLeave() throws Exception {
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		Activity search = controller.get();
		EditText box = (EditText) search.findViewById(R.id.etSearch);
		box.setText("晴");
		search.findViewById(R.id.btnSearch).performClick();
		box.setText("林远舟");
		search.findViewById(R.id.btnSearch).performClick();
		ListView results = (ListView) search.findViewById(R.id.listView);
		assertEquals(10, Jobs.count(results, 10));
		tap(results, 10);
		assertNull(shadowOf(search).getNextStartedActivity());

		run(3000); // suggestions start 3 s after the screen opens
		box.setText("晴");
		controller.pause().stop().destroy();
		Screens.settle(300);
	}

	/**
	 * First run on a phone without songs, leaving the local tab before the scan's list comes: a song row's download
	 * opens the quality screen; the chosen quality is queued, downloads and joins the local list; the downloads list's
	 * song menus open with one tap.
	 */
	@Test
	public void downloadQueuesTheChosenQuality() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalMusicJobsTest.waitForText(main, "没有歌曲");
		main.findViewById(R.id.rboOnline).performClick();
		run(3000);
		Activity album = Screens.open(new Intent(Fennelin.newInstance(), SpecialActivity.class)
				.putExtra("specail_id", "301").putExtra("specail_name", "远方来信"));
		Screens.settle(300);
		ListView songs = (ListView) album.findViewById(R.id.listView);
		songs.getChildAt(1).findViewById(R.id.imgMusicOperate).performClick();
		songs.getChildAt(0).findViewById(R.id.imgMusicOperate).performClick();
		// the first song drawn in the second row's view, as a scrolled list reuses it: its download is the first song's
		Jobs.wrapped(songs).getView(0, songs.getChildAt(1), songs).findViewById(R.id.btnDownload).performClick();
		Activity select = follow(album);
		assertInOrder(Screens.texts(select), "远方来信", "高质量版　0.13", "流畅版　0.05");
		select.findViewById(R.id.viewLow).performClick();
		assertEquals("已加入下载队列", ShadowToast.getTextOfLatestToast());
		assertTrue(select.isFinishing());
		assertEquals(1, Fennelin.getNewDownLoadCount());
		for (int i = 0; i < 50 && DownloadEngine.getDownloadedFiles().isEmpty(); i++) {
			Screens.settle(100);
		}
		assertEquals("10012", DownloadEngine.getDownloadedFiles().get(0).getFileID());
		main.findViewById(R.id.rboLocal).performClick();
		ListView local = (ListView) LocalMusicJobsTest.local(main).getView().findViewById(R.id.listView);
		LocalMusicJobsTest.waitForText(main, "共1首歌曲");
		assertEquals("[远方来信]", LocalMusicJobsTest.titles(local).toString());

		Activity again = Screens.open(select.getIntent());
		again.findViewById(R.id.viewLow).performClick();
		assertEquals("该歌曲已下载", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		// The other quality too: the local list, showing, lists it.
		again.findViewById(R.id.viewHigh).performClick();
		LocalMusicJobsTest.waitForText(main, "共2首歌曲");
		assertEquals(2, LocalMusicJobsTest.titles(local).size());

		// Me tab, 下载管理: row A's menu, row B's, then A's again opens with one tap.
		main.findViewById(R.id.rboUser).performClick();
		Screens.settle(100);
		main.findViewById(R.id.reDownload).performClick();
		ListView downloads = (ListView) follow(main).findViewById(R.id.listView);
		for (int row : new int[] { 0, 1, 0 }) {
			downloads.getChildAt(row).findViewById(R.id.imgMusicOperate).performClick();
			Screens.settle(100);
		}
		assertEquals(View.VISIBLE, downloads.getChildAt(0).findViewById(R.id.linOperate).getVisibility());
		assertEquals(View.GONE, downloads.getChildAt(1).findViewById(R.id.linOperate).getVisibility());
		// row A drawn in row B's view, as a scrolled list reuses it: its delete deletes A's song
		String kept = ((DownloadFile) downloads.getItemAtPosition(1)).getFileID();
		downloads.getAdapter().getView(0, downloads.getChildAt(1), downloads).findViewById(R.id.btnDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
		assertEquals(1, DownloadEngine.getDownloadedFiles().size());
		assertEquals(kept, DownloadEngine.getDownloadedFiles().get(0).getFileID());
	}

	/**
	 * Two quick taps on a finished download while the library is busy: each plays the finished
	 * songs once, the tapped one first.
	 */
	@Test
	public void finishedDownloadTappedTwiceQueuesItsSongsOnce() throws Exception {
		for (String id : new String[] { "10012", "10021" }) {
			DownloadFile file = new DownloadFile(id, id, null, id + ".mp3", "歌" + id, "林远舟");
			file.setState(IDownloadFileListener.DownloadState.STATE_DOWNCOMPLETE);
			DownloadEngine.getDownloadedFiles().add(file);
			MusicInfo song = new MusicInfo();
			song.setPath("/sdcard/music/" + id + ".mp3");
			song.setTitle("歌" + id);
			song.setArtist("林远舟");
			song.setFileID(Long.parseLong(id));
			LocalMusicManager.getInstence().insertMusic(song);
		}
		Activity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		ListView list = (ListView) downloads.findViewById(R.id.listView);
		synchronized (MusicDBHelper.LOCK) {
			tap(list, 1);
			tap(list, 1);
		}
		for (int i = 0; i < 2; i++) {
			assertEquals(PlayActivity.class.getName(), Jobs.nextIntent(downloads).getComponent().getClassName());
		}
		assertEquals(2, PlayLogicManager.newInstance().getCurrentPlayList().size());
		assertEquals("歌10021", PlayLogicManager.newInstance().getmCurMusic().getTitle());
	}

	/** With the server stopped each list shows its error view; with it back, refresh fills the list. */
	@Test
	public void errorViewsRefresh() throws Exception {
		mServer.stop();
		MainActivity main = onlineTab(R.id.rboTop);
		int[] tabs = { R.id.rboTop, R.id.rboCategory, R.id.rboSinger };
		String[] tags = { OnlineFragment.TAG_TOP, OnlineFragment.TAG_CATEGORY, OnlineFragment.TAG_SINGER };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			Screens.settle(200);
			assertRefreshFills(page(main, tags[i]).getView());
		}
		tap(list(page(main, OnlineFragment.TAG_SINGER)), 1);
		Screens.settle(200);
		Fragment container = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rboOnline));
		assertRefreshFills(container.getChildFragmentManager().findFragmentByTag("singerFragment").getView());

		Intent[] intents = {
				new Intent(main, TopSubListActivity.class).putExtra("typeId", 2).putExtra("name", "热歌榜"),
				new Intent(main, CategorySubListActivity.class).putExtra("typeId", 1).putExtra("name", "流行"),
				new Intent(main, SingerDetailActivity.class).putExtra("search_id", "林远舟"),
				new Intent(main, SpecialActivity.class).putExtra("specail_id", "301").putExtra("specail_name", "远方来信") };
		for (Intent intent : intents) {
			Activity screen = Screens.open(intent);
			Screens.settle(200);
			assertRefreshFills(screen.getWindow().getDecorView());
		}

		main.findViewById(R.id.rboSearch).performClick();
		((EditText) main.findViewById(R.id.etSearch)).setText("晴");
		main.findViewById(R.id.btnSearch).performClick();
		Screens.settle(200);
		assertRefreshFills(main.findViewById(R.id.keyboardListenlayout));
	}

	/** The screen shows its error view; with the server started, its refresh button fills the list. */
	private void assertRefreshFills(View screen) throws Exception {
		for (int i = 0; i < 100 && !screen.findViewById(R.id.notNetWork).isShown(); i++) {
			Screens.settle(50); // a loaded machine answers late
		}
		assertTrue(screen.findViewById(R.id.notNetWork).isShown());
		assertEquals("请求失败,请重试", ((TextView) screen.findViewById(R.id.textView)).getText().toString());
		mServer = MusicServer.startForApp();
		screen.findViewById(R.id.btnRefresh).performClick();
		Screens.settle(300);
		for (int i = 0; i < 100 && screen.findViewById(R.id.notNetWork).isShown(); i++) {
			Screens.settle(50);
		}
		assertFalse(screen.findViewById(R.id.notNetWork).isShown());
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertTrue(list.isShown() && rows(list) > 0);
		mServer.stop();
	}

	private static MainActivity onlineTab(int tab) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rboOnline).performClick();
		main.findViewById(tab).performClick();
		Screens.settle(300);
		return main;
	}

	private static Fragment page(MainActivity main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rboOnline))
				.getChildFragmentManager().findFragmentByTag(OnlineContainerFragment.TAG_ONLINE_FRAGMENT)
				.getChildFragmentManager().findFragmentByTag(tag);
	}

	private static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.listView);
	}

	/** The list's rows without its header and footer rows. */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	/** Scrolls to the list's end, as a finger would, and lets the next page arrive. */
	static void loadMore(ListView list) throws InterruptedException {
		list.smoothScrollToPosition(list.getCount() - 1);
		run(1500);
		Screens.settle(300);
	}

	/** Moves the main looper's clock on by ms, running what falls due, so delayed work and scrolling happen. */
	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Opens the screen that from started last and lets its first answers arrive. */
	private static Activity follow(Activity from) throws InterruptedException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(from + " opened no screen", intent != null);
		Activity activity = Screens.open(intent);
		Screens.settle(400);
		return activity;
	}

	private static void assertPlays(Activity from, long gid) throws InterruptedException {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(gid, PlayLogicManager.newInstance().getmCurMusic().getGid());
		Screens.settle(100);
		assertTrue(PlayLogicManager.newInstance().getIsPlaying());
	}

	/** The picture shown is the one fetched (a bitmap of its own), not the layout's placeholder. */
	private static void assertShowsPicture(ImageView image) {
		Drawable drawable = image.getDrawable();
		assertEquals(-1, shadowOf(drawable).getCreatedFromResId());
	}

	private static void assertInOrder(List<String> texts, String... expected) {
		int from = 0;
		for (String text : expected) {
			int at = texts.subList(from, texts.size()).indexOf(text);
			assertTrue(text + " in order in " + texts, at >= 0);
			from += at + 1;
		}
	}
}
