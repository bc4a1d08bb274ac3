package com.fennelin.music.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.Screens;
import com.fennelin.music.activity.PlayActivity;
import com.fennelin.music.activity.ShareActivity;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.fragment.local.LocalFragment;
import com.fennelin.music.fragment.local.ScanFragment;
import com.fennelin.music.para.UserData;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.scan.ScanEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import musicserver.MusicServer;

/** Issue 9, the local tab: scanning, the list, its sorts and letter bar, playing and the song menu. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicJobsTest {

	private MusicServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = MusicServer.startForApp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Screens.resetStatics();
	}

	@After
	public void tearDown() {
		mServer.stop();
		PlayLogicManager.newInstance().stop();
		PlayLogicManager.newInstance().setPlayType(0);
	}

	/** A song file on the phone's storage, with its tags (null: none) and a length the player knows. */
	static File song(String path, String title, String artist) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		DataSource source = DataSource.toDataSource(file.getAbsolutePath());
		if (title != null) {
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		}
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
		return file;
	}

	/** The main screen over a library scanned from the phone (the first-run scan done). */
	static MainActivity mainWithLibrary() throws Exception {
		ScanEngine.newInstance().dirScan(new String[] { Environment.getExternalStorageDirectory().getPath() });
		UserData.getInstence().setSavedLocalMsg(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.settle(300);
		loaded((ListView) local(main).getView().findViewById(R.id.listView));
		return main;
	}

	/** Lets the library's answer reach the list (it comes from a worker thread), 5 s at most. */
	static void loaded(ListView list) throws InterruptedException {
		for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
			Screens.settle(100);
		}
	}

	static LocalFragment local(MainActivity main) {
		return (LocalFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rboLocal))
				.getChildFragmentManager().findFragmentByTag("localFragment");
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			titles.add(((MusicInfo) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	/** Taps the list's row of the song titled title. */
	static void tapSong(ListView list, String title) {
		int position = titles(list).indexOf(title) + list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** The screen that from started, opened, its first answers in. */
	static Activity next(Activity from) throws InterruptedException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " opened no screen", intent);
		Activity activity = Screens.open(intent);
		Screens.settle(200);
		return activity;
	}

	/** Hands child's result to from, as the system does when child finishes. */
	static void giveBack(Activity from, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void waitForText(Activity activity, String text) throws InterruptedException {
		for (int i = 0; i < 50 && !Screens.texts(activity).contains(text); i++) {
			Screens.settle(100);
		}
		assertTrue(Screens.texts(activity).toString(), Screens.texts(activity).contains(text));
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0));
	}

	private static View popup(MainActivity main) {
		main.findViewById(R.id.title).performClick();
		return shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** First run: the local tab scans the whole phone, then shows the list, which the back key and the tabs find again. */
	@Test
	public void firstRunScansThePhoneIntoTheList() throws Exception {
		song("Music/Cat.mp3", null, null);
		song("Download/sub/Dog.ogg", null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rboLocal))
				.getChildFragmentManager().findFragmentByTag("localFragment") instanceof ScanFragment);
		assertEquals("当前SD卡不可用", ShadowToast.getTextOfLatestToast());
		// Storage back: on returning to the tab the page scans.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main.findViewById(R.id.rboOnline).performClick();
		main.findViewById(R.id.rboLocal).performClick();
		waitForText(main, "扫描完成,共发现2首歌");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		LocalFragment local = local(main);
		ListView list = (ListView) local.getView().findViewById(R.id.listView);
		loaded(list);
		assertEquals("[Dog, Cat]", titles(list).toString());

		// Back leaves the edit mode (the main screen finds the list by its tag) before anything else.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		assertTrue(local.isEditMode());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(local.isEditMode());

		// Back on the tab: the one list again.
		main.findViewById(R.id.rboOnline).performClick();
		main.findViewById(R.id.rboLocal).performClick();
		Screens.settle(300);
		assertEquals(1, Collections.frequency(Screens.texts(main), "共2首歌曲"));
	}

	/** Leaving the app while the first scan's result shows: the gone screen switches to nothing; the next start shows the list. */
	@Test
	public void leavingTheFirstScan() throws Exception {
		song("Music/Cat.mp3", null, null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitForText(controller.get(), "扫描完成,共发现1首歌");
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		waitForText(Robolectric.buildActivity(MainActivity.class).setup().get(), "共1首歌曲");
	}

	/** Scanning again from the list's menu: chosen folders, then the whole phone; the list shows what was found. */
	@Test
	public void scanChosenFoldersOrTheWholePhone() throws Exception {
		// The first-run scan found nothing; songs came later.
		MainActivity main = mainWithLibrary();
		ListView list = (ListView) local(main).getView().findViewById(R.id.listView);
		assertFalse(list.isShown());
		song("Music/a.mp3", "远方来信", "林远舟");
		song("Other/b.mp3", "旧街灯", "林远舟");

		scanFromMenu(main, "Other", "扫描完成,共发现1首歌。已自动添加到本地列表");
		assertTrue(list.isShown());
		assertEquals("[旧街灯]", titles(list).toString());

		scanFromMenu(main, null, "扫描完成,共发现2首歌。已自动添加到本地列表");
		assertEquals(2, titles(list).size());
		assertTrue(titles(list).contains("远方来信"));
	}

	/** folder null: the whole phone. */
	private static void scanFromMenu(MainActivity main, String folder, String result) throws Exception {
		popup(main).findViewById(R.id.btnScanMusic).performClick();
		Activity scan = next(main);
		scan.findViewById(R.id.btnScanMyPhone).performClick();
		Activity selected = next(scan);
		if (folder == null) {
			selected.findViewById(R.id.reAllScan).performClick();
		} else {
			selected.findViewById(R.id.reCustomScan).performClick();
			Activity folders = next(selected);
			ListView list = (ListView) folders.findViewById(R.id.listView);
			@SuppressWarnings("unchecked")
			int i = ((ArrayAdapter<String>) list.getAdapter()).getPosition(folder);
			list.performItemClick(list.getChildAt(i), i, i);
			folders.findViewById(R.id.btnConfirm).performClick();
			giveBack(selected, folders);
		}
		giveBack(scan, selected);
		waitForText(scan, result);
		Screens.settle(300);
	}

	/** Time, letter and singer order; the letter bar shows on scrolling, jumps to the letter's first song and hides again. */
	@Test
	public void sortsAndTheLetterBar() throws Exception {
		song("Music/Asong.mp3", null, null);
		ScanEngine.newInstance().dirScan(new String[] { Environment.getExternalStorageDirectory().getPath() });
		Thread.sleep(5);
		for (char c = 'B'; c <= 'Z'; c++) {
			song("Music/" + c + "song.mp3", c == 'B' ? "Bsong" : c == 'M' ? "Msong" : null, c == 'B' ? "Bob" : "Ann");
		}
		MainActivity main = mainWithLibrary();
		LocalFragment local = local(main);
		ListView list = (ListView) local.getView().findViewById(R.id.listView);
		View sideBar = local.getView().findViewById(R.id.sideBar);
		// the latest scanned first
		assertEquals("Bsong", titles(list).get(0));
		assertEquals("Asong", titles(list).get(25));

		popup(main).findViewById(R.id.btnLetterSort).performClick();
		Screens.settle(300);
		assertEquals("Asong", titles(list).get(0));
		assertEquals("Zsong", titles(list).get(25));

		// Scrolling shows the bar; once the list stops it hides.
		touch(list, MotionEvent.ACTION_DOWN, 300);
		for (int y = 290; y > 100; y -= 10) {
			touch(list, MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 100);
		Screens.settle(100);
		assertEquals(View.VISIBLE, sideBar.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(View.GONE, sideBar.getVisibility());

		touch(list, MotionEvent.ACTION_DOWN, 100);
		for (int y = 110; y < 300; y += 10) {
			touch(list, MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 300);
		Screens.settle(100);
		// M on the bar: the M song is the top row; the bar stays while the finger is on it.
		touch(sideBar, MotionEvent.ACTION_DOWN, sideBar.getHeight() * 12.5f / 27);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("Msong", ((MusicInfo) list.getItemAtPosition(list.getFirstVisiblePosition())).getTitle());
		assertEquals(View.VISIBLE, sideBar.getVisibility());
		// A, the first song's letter: the list goes back to its top.
		touch(sideBar, MotionEvent.ACTION_MOVE, sideBar.getHeight() * 0.5f / 27);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Asong", ((MusicInfo) list.getItemAtPosition(list.getFirstVisiblePosition())).getTitle());
		touch(sideBar, MotionEvent.ACTION_UP, sideBar.getHeight() * 0.5f / 27);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(View.GONE, sideBar.getVisibility());

		// By singer: Ann, Bob, then the songs of no known singer.
		popup(main).findViewById(R.id.btnSingerSort).performClick();
		Screens.settle(300);
		assertEquals("[Msong, Bsong, Asong]", titles(list).subList(0, 3).toString());
	}

	/** A tap plays the song on the play screen; the song menu shares it or deletes it. */
	@Test
	public void tapPlaysAndTheSongMenuActs() throws Exception {
		song("Music/a.mp3", "远方来信", "林远舟");
		File old = song("Music/b.mp3", "旧街灯", "林远舟");
		MainActivity main = mainWithLibrary();
		ListView list = (ListView) local(main).getView().findViewById(R.id.listView);

		tapSong(list, "旧街灯");
		Activity play = next(main);
		assertTrue(play instanceof PlayActivity);
		assertTrue(Screens.texts(play).contains("旧街灯"));
		assertTrue(PlayLogicManager.newInstance().getIsPlaying());
		assertEquals("旧街灯", PlayLogicManager.newInstance().getMusicInfo().getTitle());

		// This row's menu, another row's, then this row's again: one tap opens it.
		list.getChildAt(2).findViewById(R.id.imgMusicOperate).performClick();
		Screens.settle(100);
		list.getChildAt(1).findViewById(R.id.imgMusicOperate).performClick();
		Screens.settle(100);
		list.getChildAt(2).findViewById(R.id.imgMusicOperate).performClick();
		Screens.settle(100);
		View row = list.getChildAt(2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.linOperate).getVisibility());
		row.findViewById(R.id.btnShare).performClick();
		Activity share = next(main);
		assertTrue(share instanceof ShareActivity);
		assertTrue(Screens.texts(share).containsAll(Arrays.asList("旧街灯", "林远舟")));

		row.findViewById(R.id.btnDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
		Screens.settle(300);
		assertEquals("[远方来信]", titles(list).toString());
		assertFalse(old.exists());
	}
}
