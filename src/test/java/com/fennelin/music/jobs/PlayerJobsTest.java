package com.fennelin.music.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennelin.music.Fennelin;
import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.Screens;
import com.fennelin.music.activity.PlayActivity;
import com.fennelin.music.activity.PlayingListActivity;
import com.fennelin.music.activity.RecentPlayActivity;
import com.fennelin.music.activity.SettingSleepTimeActivity;
import com.fennelin.music.activity.ShareActivity;
import com.fennelin.music.activity.SleepTimerActivity;
import com.fennelin.music.activity.SplashActivity;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.play.PlayLogicManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import musicserver.MusicServer;

/** Issue 9, the player: the play screen, the header's play icon, recent plays, the queue, backgrounds, the sleep timer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PlayerJobsTest {

	private MusicServer mServer;
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		mServer = MusicServer.startForApp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Screens.resetStatics();
		// 远方来信 has a lyric on the server, 旧街灯 none.
		LocalMusicJobsTest.song("Music/a.mp3", "远方来信", "林远舟");
		LocalMusicJobsTest.song("Music/b.mp3", "旧街灯", "林远舟");
		LocalMusicJobsTest.song("Music/c.mp3", "雨季", "林远舟");
		mMain = LocalMusicJobsTest.mainWithLibrary();
	}

	@After
	public void tearDown() {
		mServer.stop();
		PlayLogicManager.newInstance().stop();
		PlayLogicManager.newInstance().setPlayType(0);
		Fennelin.newInstance().getSleepTimer().cancelTimer();
	}

	/** Taps the song in the local list; the play screen that opens. */
	private Activity playFromLocalList(String title) throws Exception {
		LocalMusicJobsTest.tapSong((ListView) LocalMusicJobsTest.local(mMain).getView().findViewById(R.id.listView), title);
		Activity play = LocalMusicJobsTest.next(mMain);
		assertTrue(play instanceof PlayActivity);
		return play;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The lyric lines the play screen draws. */
	private static List<String> lyric(Activity play) {
		View view = play.findViewById(R.id.lrcView);
		Canvas canvas = new Canvas();
		view.draw(canvas);
		ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) Shadow.extract(canvas);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			lines.add(shadow.getDrawnTextEvent(i).text);
		}
		return lines;
	}

	private static void waitForLyric(Activity play, String line) throws InterruptedException {
		for (int i = 0; i < 50 && !lyric(play).contains(line); i++) {
			Screens.settle(100);
		}
		assertTrue(lyric(play).toString(), lyric(play).contains(line));
	}

	/** Play, pause, play mode, next, previous, seek; the lyric when the server has one. */
	@Test
	public void playScreenControlsAndLyric() throws Exception {
		Activity play = playFromLocalList("远方来信");
		waitForLyric(play, "信上写着海的颜色");

		play.findViewById(R.id.btnPlay).performClick();
		assertFalse(PlayLogicManager.newInstance().getIsPlaying());
		assertEquals("播放", text(play, R.id.btnPlay));
		play.findViewById(R.id.btnPlay).performClick();
		assertTrue(PlayLogicManager.newInstance().getIsPlaying());
		assertEquals("暂停", text(play, R.id.btnPlay));

		// The list set random play; one tap on the mode: repeat all.
		play.findViewById(R.id.btnPlayMode).performClick();
		assertEquals("循环播放", text(play, R.id.btnPlayMode));
		play.findViewById(R.id.btnNext).performClick();
		assertEquals("旧街灯", text(play, R.id.tvSong));
		waitForLyric(play, "暂无歌词");
		play.findViewById(R.id.btnPrev).performClick();
		play.findViewById(R.id.btnPrev).performClick();
		assertEquals("雨季", text(play, R.id.tvSong));
		assertEquals("雨季", PlayLogicManager.newInstance().getMusicInfo().getTitle());

		// Dragging the bar to its middle: half a minute in.
		Screens.settle(300);
		SeekBar seekBar = (SeekBar) play.findViewById(R.id.seekBar);
		long now = SystemClock.uptimeMillis();
		float y = seekBar.getHeight() / 2f;
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, y, 0));
		Screens.settle(100);
		int position = PlayLogicManager.newInstance().getCurrentPosition();
		assertTrue(String.valueOf(position), Math.abs(position - 30000) < 2000);
	}

	private static AnimationDrawable icon(Activity activity) {
		return (AnimationDrawable) activity.findViewById(R.id.right).getBackground();
	}

	/** The header's play icon runs while a song plays, on each screen that has it; its long press pauses and resumes. */
	@Test
	public void headerIconFollowsThePlayer() throws Exception {
		assertFalse(icon(mMain).isRunning());
		playFromLocalList("远方来信");
		Screens.settle(100);
		assertTrue(icon(mMain).isRunning());
		assertEquals(R.drawable.music_animation, shadowOf(icon(mMain)).getCreatedFromResId());

		mMain.findViewById(R.id.rboUser).performClick();
		mMain.findViewById(R.id.reRecenPlay).performClick();
		Activity recent = LocalMusicJobsTest.next(mMain);
		assertTrue(icon(recent).isRunning());

		recent.findViewById(R.id.right).performLongClick();
		Screens.settle(100);
		assertFalse(PlayLogicManager.newInstance().getIsPlaying());
		assertFalse(icon(recent).isRunning());
		assertFalse(icon(mMain).isRunning());

		mMain.findViewById(R.id.right).performLongClick();
		Screens.settle(100);
		assertTrue(PlayLogicManager.newInstance().getIsPlaying());
		assertTrue(icon(recent).isRunning());
		assertTrue(icon(mMain).isRunning());
	}

	/** The queue and the recent plays list their songs; a tap plays one. */
	@Test
	public void queueAndRecentPlays() throws Exception {
		Activity play = playFromLocalList("远方来信");
		play.findViewById(R.id.btnPlayMode).performClick();
		play.findViewById(R.id.btnNext).performClick();

		play.findViewById(R.id.btnPlayingList).performClick();
		Activity queue = LocalMusicJobsTest.next(play);
		assertTrue(queue instanceof PlayingListActivity);
		assertEquals("[正在播放, 远方来信, 林远舟, 旧街灯, 林远舟, 雨季, 林远舟]", Screens.texts(queue).toString());
		ListView list = (ListView) queue.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(2), 2, 2);
		Activity play2 = LocalMusicJobsTest.next(queue);
		assertEquals("雨季", text(play2, R.id.tvSong));
		assertEquals("雨季", PlayLogicManager.newInstance().getMusicInfo().getTitle());

		mMain.findViewById(R.id.rboUser).performClick();
		mMain.findViewById(R.id.reRecenPlay).performClick();
		Activity recent = LocalMusicJobsTest.next(mMain);
		assertTrue(recent instanceof RecentPlayActivity);
		// the latest first (earlier tests' plays may follow)
		assertEquals("[最近播放, 雨季, 林远舟, 旧街灯, 林远舟, 远方来信, 林远舟]", Screens.texts(recent).subList(0, 7).toString());
		list = (ListView) recent.findViewById(R.id.listView);
		// row 0's song menu, row 1's, then row 0's again opens with one tap; it shares the song with its singer
		for (int row : new int[] { 0, 1, 0 }) {
			list.getChildAt(row).findViewById(R.id.imgMusicOperate).performClick();
			Screens.settle(100);
		}
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.linOperate).getVisibility());
		list.getChildAt(0).findViewById(R.id.btnShare).performClick();
		assertEquals("林远舟", shadowOf(recent).getNextStartedActivity().getStringExtra(ShareActivity.KEY_SINGER));
		// row 0 drawn in row 1's view, as a scrolled list reuses it: it shares row 0's song
		list.getAdapter().getView(0, list.getChildAt(1), list).findViewById(R.id.btnShare).performClick();
		assertEquals("雨季", shadowOf(recent).getNextStartedActivity().getStringExtra(ShareActivity.KEY_SONGS));
		list.performItemClick(list.getChildAt(2), 2, 2);
		Activity play3 = LocalMusicJobsTest.next(recent);
		assertEquals("远方来信", text(play3, R.id.tvSong));
		assertTrue(PlayLogicManager.newInstance().getIsPlaying());
		assertEquals("远方来信", PlayLogicManager.newInstance().getMusicInfo().getTitle());
	}

	/** The next start brings back the queue with the song that played, though it played from the letter order. */
	@Test
	public void theNextStartRestoresTheSongThatPlayed() throws Exception {
		mMain.findViewById(R.id.title).performClick();
		shadowOf(mMain.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnLetterSort).performClick();
		Screens.settle(300);
		playFromLocalList("旧街灯");
		List<MusicInfo> queue = PlayLogicManager.newInstance().getCurrentPlayList();
		Robolectric.buildActivity(SplashActivity.class).setup();
		for (int i = 0; i < 50 && PlayLogicManager.newInstance().getCurrentPlayList() == queue; i++) {
			Screens.settle(100);
		}
		// The splash's loading threads end within the test, so none of their writes outlives it.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (Arrays.toString(thread.getValue()).contains(SplashActivity.class.getName())) {
				thread.getKey().join(5000);
			}
		}
		// in time order, the first song another
		assertEquals("远方来信", PlayLogicManager.newInstance().getCurrentPlayList().get(0).getTitle());
		assertEquals("旧街灯", PlayLogicManager.newInstance().getMusicInfo().getTitle());
	}

	/** Settings, player background: the third one, previewed and saved, is marked and shows on the play screen. */
	@Test
	public void chooseThePlayerBackground() throws Exception {
		mMain.findViewById(R.id.rboUser).performClick();
		mMain.findViewById(R.id.left).performClick();
		Activity settings = LocalMusicJobsTest.next(mMain);
		settings.findViewById(R.id.rePlayBackground).performClick();
		Activity backgrounds = LocalMusicJobsTest.next(settings);
		assertEquals(View.VISIBLE, backgrounds.findViewById(R.id.imgPlayBg01).getVisibility());

		backgrounds.findViewById(R.id.viewPlayBg03).performClick();
		Activity preview = LocalMusicJobsTest.next(backgrounds);
		assertEquals(R.drawable.icon_play_bg03,
				shadowOf(((ImageView) preview.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
		preview.findViewById(R.id.right).performClick();
		LocalMusicJobsTest.giveBack(backgrounds, preview);
		assertEquals(View.GONE, backgrounds.findViewById(R.id.imgPlayBg01).getVisibility());
		assertEquals(View.VISIBLE, backgrounds.findViewById(R.id.imgPlayBg03).getVisibility());

		Activity play = Screens.open(new Intent(mMain, PlayActivity.class));
		assertEquals(R.drawable.icon_play_bg03, shadowOf(play.findViewById(R.id.viewPlayBg).getBackground()).getCreatedFromResId());
	}

	/**
	 * From the play screen: at 23:00 it offers the sleep timer; minutes chosen, the countdown shows,
	 * a new choice restarts it; at the end the screens close.
	 */
	@Test
	public void sleepTimerScreens() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone(((23 - hour + 36) % 24 - 12) * 3600000, "23:00 here"));
		Activity play;
		try {
			play = playFromLocalList("远方来信");
		} finally {
			TimeZone.setDefault(zone);
		}
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("夜深了，试试我们的定时关闭功能，睡着后音乐将自动关闭", ((TextView) offer.findViewById(R.id.tvMessage)).getText().toString());
		offer.findViewById(R.id.btnLeft).performClick();
		assertEquals(SettingSleepTimeActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
		play.findViewById(R.id.btnSleepTimer).performClick();
		Activity setting = LocalMusicJobsTest.next(play);
		setting.findViewById(R.id.reTime01).performClick();
		assertTrue(setting.isFinishing());
		Activity timer = LocalMusicJobsTest.next(setting);
		assertTrue(timer instanceof SleepTimerActivity);
		Screens.settle(1100);
		assertTrue(text(timer, R.id.tvTime), text(timer, R.id.tvTime).startsWith("倒计时:4:5"));

		timer.findViewById(R.id.imgTimer).performClick();
		Activity again = LocalMusicJobsTest.next(timer);
		assertEquals(View.VISIBLE, again.findViewById(R.id.image01).getVisibility());
		again.findViewById(R.id.reTime02).performClick();
		LocalMusicJobsTest.giveBack(timer, again);
		Screens.settle(1300);
		assertTrue(text(timer, R.id.tvTime), text(timer, R.id.tvTime).startsWith("倒计时:9:5"));

		// The timer's end (SleepTimerTest): every open screen closes.
		Fennelin.newInstance().exit();
		Screens.settle(100);
		assertTrue(timer.isFinishing());
		assertTrue(play.isFinishing());
		assertTrue(mMain.isFinishing());
	}
}
