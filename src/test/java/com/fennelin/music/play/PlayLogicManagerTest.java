/*
 * Robolectric tests of PlayLogicManager: playback order, pause and resume, failing input, play
 * modes and online songs. Each test registers an Events listener as the observer "test", which
 * counts the player's callbacks. Songs are registered with ShadowMediaPlayer at 1000 ms length,
 * and runFor moves the main looper's clock, which is what moves playback forward. tearDown removes
 * the observer, stops the player and joins the manager's worker threads, so their play-count
 * writes finish within this test.
 */
package com.fennelin.music.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.fennelin.music.Fennelin;
import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.RecentPlay;
import com.fennelin.music.component.service.IRemotePlayerListener;
import com.fennelin.music.database.dao.impl.PlayMusicListDaoImpl;
import com.fennelin.music.para.UserData;
import com.fennelin.music.utils.RecentPlayUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayLogicManagerTest {

	/**
	 * Tests reach the manager through newInstance; tearDown undoes what each test adds to it.
	 */
	private final PlayLogicManager mManager = PlayLogicManager.newInstance();
	private final Events mEvents = new Events();

	@After
	public void tearDown() throws InterruptedException {
		mManager.deleteObserver("test");
		mManager.stop();
		// The play counts are written on the player's worker threads into the running Application's
		// database: they end here, not in the next test's database.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// This matches threads whose class is nested in PlayLogicManager; each is joined for
			// at most 5 s.
			if (thread.getClass().getEnclosingClass() == PlayLogicManager.class) {
				thread.join(5000);
			}
		}
	}

	/** Counts what the player tells its observers. */
	static class Events extends IRemotePlayerListener.Stub {
		/**
		 * Each counter goes up by one per matching callback; the callbacks with empty bodies are
		 * not counted.
		 */
		int preparing, startPlay, pause, completion, stop, error, progress;
		public void onError(int what, int extra) { error++; }
		public void onPreparing() { preparing++; }
		public void onPrepared() {}
		public void onStartBuffer() {}
		public void onBufferingUpdate(int percent) {}
		public void onStartPlay() { startPlay++; }
		public void onMusicPause() { pause++; }
		public void onProgressChanged(int ms) { progress++; }
		public void onCompletion() { completion++; }
		public void onMusicStop() { stop++; }
		public void onBufferComplete() {}
		public void onBuffer() {}
		public void onCacheUpdate(long size) {}
		public void onOnlineMusicBufferingUpdate(int percent) {}
	}

	private static MusicInfo song(long id, String path) {
		// Registers a 1000 ms length with no preparation delay; without it the shadow player
		// cannot open the path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MusicInfo info = new MusicInfo();
		info.setId(id);
		info.setTitle("song" + id);
		info.setPath(path);
		return info;
	}

	private List<MusicInfo> twoSongs() {
		return Arrays.asList(song(1, "/music/a.mp3"), song(2, "/music/b.mp3"));
	}

	private static void runFor(long ms) {
		// This advances the main looper's clock by ms and runs the tasks that fall due, which
		// drives the shadow player's playback time.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void queuePlaysAndMovesOnInOrder() throws Exception {
		mManager.addObserver("test", mEvents);
		// Type 0 plays the list in order and stops after the last song.
		mManager.setPlayType(0);
		mManager.setMusicInfoAndPlay(twoSongs(), 0, "select all", "1");
		// At 100 ms the first song has started and progress has been reported.
		runFor(100);
		assertTrue(mManager.getIsPlaying());
		assertEquals(1, mManager.getmCurMusic().getId());
		assertEquals(1, mEvents.startPlay);
		assertTrue(mEvents.progress > 0);

		// At 1100 ms in all, the 1000 ms first song has ended and the second has started.
		runFor(1000);
		assertEquals(1, mEvents.completion);
		assertEquals(2, mEvents.startPlay);
		assertEquals(2, mManager.getmCurMusic().getId());
		// The splash restores this list from what was stored.
		assertEquals("select all", UserData.getInstence().getCurrentPlayingMusicListSql());
		// Position 1 is the second song's index in the list.
		assertEquals(1, UserData.getInstence().getCurrentPlayingPosition());
		// Both went into the recent plays, the last one last.
		List<RecentPlay> recent = RecentPlayUtil.getRecenPlays();
		assertEquals(2, recent.get(recent.size() - 1).getMusicInfo().getId());
		assertEquals(1, recent.get(recent.size() - 2).getMusicInfo().getId());
		// And each play counts once (by song name), on a worker thread.
		PlayMusicListDaoImpl dao = new PlayMusicListDaoImpl(Fennelin.newInstance());
		List<AppSongPlaycount> counts = null;
		// The count is written on a worker thread, so this polls up to 50 × 20 ms, about 1 s.
		for (int i = 0; i < 50 && counts == null; i++) {
			Thread.sleep(20);
			counts = dao.selectAppSongPlaycountBySong("song2");
		}
		assertEquals(1, counts.get(0).getCount());

		// In order: after the last song the player stops.
		runFor(1100);
		assertEquals(2, mEvents.completion);
		assertEquals(1, mEvents.stop);
		assertFalse(mManager.getIsPlaying());
	}

	@Test
	public void pauseThenPlayResumes() {
		mManager.addObserver("test", mEvents);
		mManager.setMusicInfoAndPlay(twoSongs(), 0, "select all", "1");
		// At 400 ms into a 1000 ms song, the position is past zero.
		runFor(400);
		mManager.pause();
		assertFalse(mManager.getIsPlaying());
		assertEquals(1, mEvents.pause);
		int position = mManager.getCurrentPosition();
		assertTrue(position > 0);

		// Resuming starts play again without preparing again: onPreparing stays at 1 while
		// onStartPlay reaches 2.
		assertTrue(mManager.play());
		assertTrue(mManager.getIsPlaying());
		assertEquals(1, mEvents.preparing);
		assertEquals(2, mEvents.startPlay);
		assertTrue(mManager.getCurrentPosition() >= position);
	}

	@Test
	public void nothingToPlay() {
		mManager.addObserver("test", mEvents);
		// An empty list leaves nothing to play, so play returns false.
		mManager.setMusicInfo(new ArrayList<MusicInfo>(), 0, null, null);
		assertFalse(mManager.play());

		// A file the player cannot open.
		MusicInfo missing = new MusicInfo();
		missing.setPath("/music/missing.mp3");
		// Setting this path as the data source now throws IOException, so play fails and one
		// onError is sent.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/missing.mp3"), new IOException("no file"));
		mManager.setMusicInfo(Arrays.asList(missing), 0, null, null);
		assertFalse(mManager.play());
		assertEquals(1, mEvents.error);
	}

	@Test
	public void playModesChooseTheNextSong() {
		mManager.addObserver("test", mEvents);
		// Repeat one: the ended song plays again; the next button still moves on.
		mManager.setPlayType(1);
		mManager.setMusicInfoAndPlay(twoSongs(), 0, "select all", "1");
		// After 1100 ms the first song has ended and started again, which is the second
		// onStartPlay.
		runFor(1100);
		assertEquals(1, mManager.getmCurMusic().getId());
		assertEquals(2, mEvents.startPlay);
		// next(true) moves on even in repeat-one mode.
		mManager.next(true);
		assertEquals(2, mManager.getmCurMusic().getId());

		// Repeat all: after the last song comes the first.
		mManager.setPlayType(3);
		// Type 3 repeats the list: song 2 ends within 1100 ms and play wraps to song 1.
		runFor(1100);
		assertEquals(1, mManager.getmCurMusic().getId());
		assertTrue(mManager.getIsPlaying());

		// Random: never the same song again while there is another.
		mManager.setPlayType(2);
		// With two songs, each random next must pick the other one, four times in a row.
		for (int i = 0; i < 4; i++) {
			long before = mManager.getmCurMusic().getId();
			mManager.next(true);
			assertNotEquals(before, mManager.getmCurMusic().getId());
		}

		// Previous from the first song goes to the last one.
		mManager.setPlayType(0);
		// This restarts the list at index 0, so prev must wrap to index 1, the second song.
		mManager.setMusicInfoAndPlay(twoSongs(), 0, "select all", "1");
		mManager.prev();
		assertEquals(2, mManager.getmCurMusic().getId());
	}

	@Test
	public void onlineSongPlaysFromItsUrl() {
		mManager.addObserver("test", mEvents);
		OlSongVO olSong = new OlSongVO();
		olSong.setGid("42");
		olSong.setSong("online");
		// The low address is empty and only the high address is registered with the shadow player,
		// so play must use the high one.
		olSong.setLowUrl("");
		olSong.setHighUrl("http://service.mp3.music.example:82/high/42.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(olSong.getHighUrl()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		mManager.setOnlineMusicInfo(Arrays.asList(olSong), 0);
		assertTrue(mManager.play());
		runFor(100);
		assertTrue(mManager.getIsPlaying());
		assertTrue(mManager.isNetData());
		// The gid is set as the string "42" and read back here as the number 42.
		assertEquals(42, mManager.getmCurMusic().getGid());
	}
}
