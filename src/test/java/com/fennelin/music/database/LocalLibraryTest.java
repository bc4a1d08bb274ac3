/*
 * Robolectric tests run the local music library on the JVM: a temporary folder is scanned through
 * ScanEngine and read back through LocalMusicManager in listing order and letter order, a
 * downloaded song is inserted, restored as the playing list and deleted, recent plays are kept by
 * RecentPlayUtil, and play counts go through PlayMusicListDaoImpl. The scan helper reads the count
 * that the completion callback stores as soon as dirScan returns, so it only sees a count if that
 * callback fires before dirScan returns. The library, the recent plays and the user data are all
 * reached through shared instances.
 */
package com.fennelin.music.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennelin.music.Fennelin;
import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.RecentPlay;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.database.bll.SqlString;
import com.fennelin.music.database.dao.impl.PlayMusicListDaoImpl;
import com.fennelin.music.para.UserData;
import com.fennelin.music.scan.IMediaScannerListener;
import com.fennelin.music.scan.ScanEngine;
import com.fennelin.music.utils.MusicOperate;
import com.fennelin.music.utils.RecentPlayUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {

	/**
	 * TemporaryFolder gives each test its own folder and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * -1 means no completion was seen; scan resets it first, so a count left from an earlier scan
	 * can't pass as the new one.
	 */
	private int mCompletedSongNum = -1;

	private int scan(File dir) {
		mCompletedSongNum = -1;
		// The listener is set on one newInstance() result and the scan runs on another, so the
		// count only arrives if both calls give the same engine.
		ScanEngine.newInstance().setmMediaScannerListener(new IMediaScannerListener() {
			public void onScanMediaBegin() {
			}

			public void onScanningMediaCountChanged(int maxLen, int currLen, int songNum) {
			}

			public void onScanFileName(String fileName) {
			}

			public void onScanMediaAllCompleted(int songNum) {
				mCompletedSongNum = songNum;
			}
		});
		ScanEngine.newInstance().dirScan(new String[] { dir.getAbsolutePath() });
		// Stays -1 if onScanMediaAllCompleted did not fire during dirScan.
		return mCompletedSongNum;
	}

	/**
	 * Titles are compared as List.toString() output, e.g. "[a, b]", so one assertEquals checks
	 * both content and order.
	 */
	private static List<String> titles(List<MusicInfo> musicInfos) {
		List<String> titles = new ArrayList<String>();
		for (MusicInfo m : musicInfos) {
			titles.add(m.getTitle());
		}
		return titles;
	}

	private File touch(File dir, String name) throws Exception {
		File file = new File(dir, name);
		// Parent folders are made first so names such as "sub/x.ogg" work; createNewFile's result
		// is ignored, so touching an existing name leaves that file as it is.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	/** Scanned files land in the library, listed by time and by letter; a rescan adds only what is new. */
	@Test
	public void scanFillsTheLibraryOnce() throws Exception {
		File dir = mFolder.newFolder("music");
		for (String name : new String[] { "Cat.mp3", "阿里.wma", "1abc.flac", "b_song.MP3", "sub/张三.ogg", "notes.txt",
				".hidden/x.mp3" }) {
			touch(dir, name);
		}
		// Seven names give 5 songs: the text file and the file under the dot folder are skipped,
		// while the subfolder and the upper-case ".MP3" are counted.
		assertEquals(5, scan(dir));
		List<MusicInfo> all = LocalMusicManager.getInstence().getAllMusic();
		// no tags: the file name is the title, the artist unknown
		assertEquals("[1abc, Cat, b_song, 张三, 阿里]", titles(all).toString());
		assertEquals("未知歌手", all.get(0).getArtist());

		final List<List<MusicInfo>> byLetter = new ArrayList<List<MusicInfo>>();
		// The letter-ordered list is delivered through a listener, and the assertion inside checks
		// that it arrives on the main looper.
		LocalMusicManager.getInstence().getAllMusicOrderByLetter(Fennelin.newInstance(), new OnDataPreparedListener<List<MusicInfo>>() {
			public void onDataPrepared(List<MusicInfo> data) {
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				byLetter.add(data);
			}
		});
		// Polls for up to 5 s, sleeping 10 ms and then idling the paused main looper so that the
		// posted callback can run.
		long end = System.currentTimeMillis() + 5000;
		while (byLetter.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// In plain ASCII 'C' (67) sorts before 'b' (98), so "b_song" ahead of "Cat" shows that
		// letters are compared without case; the title starting with a digit gets the key "#" and
		// comes last.
		assertEquals("[阿里, b_song, Cat, 张三, 1abc]", titles(byLetter.get(0)).toString());
		assertEquals("Z", byLetter.get(0).get(3).getTitleSorKey());
		assertEquals("#", byLetter.get(0).get(4).getTitleSorKey());

		// A short pause so that the new file's time is later than the first files' times.
		Thread.sleep(5);
		touch(dir, "new.mp3");
		// The rescan reports 6 and the library then holds 6, so songs that were already there are
		// not inserted again.
		assertEquals(6, scan(dir));
		all = LocalMusicManager.getInstence().getAllMusic();
		assertEquals(6, all.size());
		// The file added last comes first in getAllMusic.
		assertEquals("new", all.get(0).getTitle());
	}

	/** A downloaded song is found by its file id; the saved list comes back at start; a deleted song leaves library and disk. */
	@Test
	public void downloadedSongRestoredListAndDelete() throws Exception {
		// While no list query has been saved, there is no playing list at all, not an empty one.
		assertNull(LocalMusicManager.getInstence().getCurrentPlayingMusicList());
		MusicInfo song = new MusicInfo();
		song.setPath(touch(mFolder.getRoot(), "down.mp3").getAbsolutePath());
		song.setTitle("下载");
		song.setArtist("歌手");
		song.setFileID(1024);
		assertTrue(LocalMusicManager.getInstence().insertMusic(song));
		// Inserting the same song a second time is refused.
		assertFalse(LocalMusicManager.getInstence().insertMusic(song));
		// The file id is set as an int and looked up as a string.
		assertTrue(LocalMusicManager.getInstence().existMusicByFileId("1024"));
		assertFalse(LocalMusicManager.getInstence().existMusicByFileId("7"));
		assertEquals(song.getId(), LocalMusicManager.getInstence().getMusicListByFileID("1024").get(0).getId());

		// The playing list is rebuilt from a saved SQL string, here the query for all music by
		// added date.
		UserData.getInstence().setCurrentPlayingMusicListSql(SqlString.getSqlForSelectAllMusicOrderByAddedDate());
		List<MusicInfo> playing = LocalMusicManager.getInstence().getCurrentPlayingMusicList();
		assertEquals("[下载]", titles(playing).toString());

		// Index 0 of the playing list is deleted; with the flag true the file on disk goes too, as
		// the next line checks.
		assertTrue(MusicOperate.newInstance().deleteMusicInLocal(playing, new int[] { 0 }, true));
		assertFalse(new File(song.getPath()).exists());
		assertEquals(0, LocalMusicManager.getInstence().getAllMusic().size());
	}

	/** Recent plays: a replay moves to the end, at most 20 are kept, and the list is on disk. */
	@Test
	public void recentPlaysKeepTheLastTwenty() {
		// 25 plays with ids 1001 to 1025 and titles s1 to s25; keeping the last 20 leaves s6 to
		// s25.
		for (int i = 1; i <= 25; i++) {
			MusicInfo m = new MusicInfo();
			m.setId(1000 + i);
			m.setTitle("s" + i);
			RecentPlayUtil.addPlay(m);
		}
		// A new object with the tenth play's id and title: the replay takes s10 out of its place
		// and appends it, giving s6, s7, s8, s9, s11 … s25, s10, so index 4 is s11 and index 19 is
		// s10.
		MusicInfo again = new MusicInfo();
		again.setId(1010);
		again.setTitle("s10");
		RecentPlayUtil.addPlay(again);

		List<RecentPlay> plays = RecentPlayUtil.getRecenPlays();
		assertEquals(20, plays.size());
		assertEquals("s6", plays.get(0).getMusicInfo().getTitle());
		assertEquals("s11", plays.get(4).getMusicInfo().getTitle());
		assertEquals("s10", plays.get(19).getMusicInfo().getTitle());
		// readObject reads the list saved on disk, which must match the list in memory in both
		// size and order.
		assertEquals(20, RecentPlayUtil.readObject().size());
		assertEquals("s10", RecentPlayUtil.readObject().get(19).getMusicInfo().getTitle());
	}

	/** Play counts count up by song; changing user clears them. */
	@Test
	public void playCountsCountUp() {
		PlayMusicListDaoImpl dao = new PlayMusicListDaoImpl(Fennelin.newInstance());
		// A song with no row gives null, not an empty list.
		assertNull(dao.selectAppSongPlaycountBySong("歌"));
		AppSongPlaycount count = new AppSongPlaycount();
		count.setSong("歌");
		count.setSinger("歌手");
		count.setCount(1);
		assertTrue(dao.insertAppSongPlaycount(count));
		// Read, add one and write back: a count of 1 becomes 2.
		count.setCount(dao.selectAppSongPlaycountBySong("歌").get(0).getCount() + 1);
		assertTrue(dao.updateAppSongPlaycountData(count));
		assertEquals(2, dao.selectAppSongPlaycountBySong("歌").get(0).getCount());

		assertTrue(LocalMusicManager.getInstence().deleteAllData());
		// After deleteAllData the play-count table reads back as null.
		assertNull(dao.selectAppSongPlaycountDatas());
	}
}
