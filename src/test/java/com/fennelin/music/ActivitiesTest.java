/*
 * Checks that every activity the app's manifest declares can be set up under Robolectric while a
 * local music server answers. Each test gets its own server, started before and stopped after it.
 * The single test stores a logged-in user, walks the package's activity list, adds the extras that
 * putExtras picks by simple class name, opens each screen through Screens.open, lets the main
 * looper settle, and gathers crashes and screens that finish themselves into one list that a
 * single assertion reports at the end.
 */
package com.fennelin.music;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.bean.AppSongmenuGroupComment;
import com.fennelin.music.bean.AppUser;
import com.fennelin.music.bean.AppUserMobile;
import com.fennelin.music.bean.LocalSongSimilar;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.utils.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import musicserver.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	private MusicServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = MusicServer.startForApp();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Every activity in the manifest opens, with the extras its openers give, and stays open. */
	@Test
	public void everyDeclaredActivityOpens() throws Exception {
		Context context = Fennelin.newInstance();
		// Screens for a logged-in user (the seed listener 1 of the server).
		UserInfo user = new UserInfo();
		user.setUserId(1);
		user.setNickName("晚风听众");
		user.setSignature("");
		// Stored before any screen opens, so screens that look for a logged-in user find seed
		// listener 1 when they set up.
		UserUtils.saveUserInfo(user);

		// Failures are collected rather than asserted one at a time, so one run reports every
		// failing screen instead of stopping at the first.
		List<String> failures = new ArrayList<String>();
		for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			// Keeps what follows the last dot. For example,
			// "com.fennelin.music.activity.HisCardActivity" becomes "HisCardActivity", which is
			// the form putExtras matches on. A name with no dot gives an index of -1 + 1 = 0, so
			// the whole name is kept.
			String name = info.name.substring(info.name.lastIndexOf('.') + 1);
			Intent intent = new Intent().setClassName(context, info.name);
			putExtras(name, intent);
			try {
				Activity activity = Screens.open(intent);
				// The 200 ms let server answers and posted work reach the main looper, so a screen
				// that finishes itself on an answer is caught by the check below.
				Screens.settle(200);
				if (activity.isFinishing()) {
					failures.add(name + " finished");
				}
			} catch (RuntimeException e) {
				// Only RuntimeExceptions are recorded. An AssertionError from Screens.open, thrown
				// when a class cannot be loaded, is an Error and ends the test at once.
				failures.add(name + ": " + e);
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
	}

	/**
	 * Builds fresh sample beans on every call but adds extras only in the branch whose name
	 * matches. A name that matches no branch leaves the intent without extras.
	 */
	private static void putExtras(String name, Intent intent) {
		OlSongVO song = new OlSongVO();
		song.setGid("1001");
		song.setSong("song");
		song.setSinger("singer");
		AppUser appUser = new AppUser();
		appUser.setUserId(2);
		appUser.setNickName("雨季");
		appUser.setSignature("");
		LocalSongSimilar similar = new LocalSongSimilar();
		similar.setTargetUser(appUser);
		// An empty list rather than none, so the similar bean's play counts hold zero rows.
		similar.setSongPlaycounts(new ArrayList<AppSongPlaycount>());
		// Both list screens take the same three extras.
		if (name.equals("CategorySubListActivity") || name.equals("TopSubListActivity")) {
			intent.putExtra("typeId", 1).putExtra("name", "name").putExtra("intor", "intor");
		} else if (name.equals("DownloadSelectActivity")) {
			intent.putExtra("song_vo", song);
		} else if (name.equals("HisCardActivity")) {
			intent.putExtra("AppUser", appUser);
		} else if (name.equals("RockResultActivity")) {
			intent.putExtra("LocalSongSimilar", similar);
		} else if (name.equals("SimilarActivity")) {
			intent.putExtra("TargarUser", similar);
		} else if (name.equals("ScanResultActivity")) {
			ArrayList<OlSongVO> songs = new ArrayList<OlSongVO>();
			songs.add(song);
			// The scan result screen gets a one-song list together with its two other extras.
			intent.putExtra("songs", songs).putExtra("appUserMobile", new AppUserMobile()).putExtra("phoneModel", "model");
		} else if (name.equals("SendReplyActivity")) {
			AppSongmenuGroupComment comment = new AppSongmenuGroupComment();
			comment.setSongGroupId(1);
			comment.setSongmenuId(1);
			intent.putExtra("AppSongmenuGroupComment", comment);
		} else if (name.equals("ShareActivity")) {
			intent.putExtra("KEY_FROM", 3).putExtra("KEY_SONGS", "'song-singer'");
		} else if (name.equals("ShareSongActivity")) {
			intent.putExtra("KEY_SONGS", "song");
		} else if (name.equals("SingerDetailActivity")) {
			intent.putExtra("search_id", "singer").putExtra("singerUrl", "");
		} else if (name.equals("SleepTimerActivity")) {
			intent.putExtra("sleep_time", 5);
		} else if (name.equals("SongMenuDetailActivity")) {
			intent.putExtra("from", 2).putExtra("songmenuId", 1);
		} else if (name.equals("SpecialActivity")) {
			intent.putExtra("specail_id", "1").putExtra("specail_name", "album");
		}
	}
}
