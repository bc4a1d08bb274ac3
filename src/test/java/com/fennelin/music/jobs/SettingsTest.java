/*
 * Robolectric tests that drive the settings, About, guide, feedback, update and splash screens by
 * clicks, then check stored preferences, started intents, toasts and dialogs. A MusicServer is
 * started before each test and stopped after it. The update tests steer it by setting its reported
 * version and by making it cut the next APK short. Screens.next is used to follow the screen a
 * click starts, and Screens.settle gives background requests time to finish before a result is
 * checked.
 */
package com.fennelin.music.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.fennelin.music.Fennelin;
import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.Screens;
import com.fennelin.music.activity.AboutActivity;
import com.fennelin.music.activity.AboutSplashActivity;
import com.fennelin.music.activity.GuideActivity;
import com.fennelin.music.activity.SettingActivity;
import com.fennelin.music.activity.SplashActivity;
import com.fennelin.music.activity.SuggestActivity;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.Update;
import com.fennelin.music.component.service.PlayerService;
import com.fennelin.music.para.Constant;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.UpdateUtil;
import com.fennelin.music.widget.Header;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import musicserver.MusicServer;

/** Settings, About (guide, splash view, links, feedback, update check) and the splash image. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Per-test server; the update tests change its version and its APK behaviour, so no state is
	 * meant to carry over.
	 */
	private MusicServer mServer;

	@Before
	public void startServer() throws Exception {
		// The feedback, update and splash results asserted below come from this server's answers.
		mServer = MusicServer.startForApp();
	}

	@After
	public void stopServer() {
		// Stopping it after every test means a version set in one test is not seen by the next,
		// which starts its own server.
		mServer.stop();
	}

	/**
	 * Settings keep the lyric switch and lead to About: the guide again (it only closes), the
	 * splash view, the two links in the browser, and feedback.
	 */
	@Test
	public void settingsAndAboutShowTheGuideTheSplashTheLinksAndSendFeedback() throws Exception {
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Reading the stored value first lets the assertions hold whichever state the preference
		// starts in.
		boolean lrcOn = SPHelper.newInstance().getLrcScreenOn();
		setting.findViewById(R.id.imgLrcNormallOn).performClick();
		// One tap flips both the stored preference and the switch image's selected state.
		assertEquals(!lrcOn, SPHelper.newInstance().getLrcScreenOn());
		assertEquals(!lrcOn, setting.findViewById(R.id.imgLrcNormallOn).isSelected());
		setting.findViewById(R.id.reAbout).performClick();
		// The About tap starts a new screen; the next started activity is taken and checked by its
		// type.
		Activity about = Screens.next(setting, 2000);
		assertTrue(about instanceof AboutActivity);

		about.findViewById(R.id.viewIntroduce).performClick();
		Activity guide = Screens.next(about, 2000);
		ViewPager pager = ((GuideActivity) guide).mViewPager;
		// The start button is tapped on the guide's last page, as a user reaching the end of it
		// would.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		guide.findViewById(R.id.btnStart).performClick();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());

		about.findViewById(R.id.viewSplash).performClick();
		assertTrue(Screens.next(about, 2000) instanceof AboutSplashActivity);

		about.findViewById(R.id.tvAgreement).performClick();
		// getNextStartedActivity takes the started intent off the queue, so the second link check
		// below sees only the second link's intent.
		Intent link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://mp3.music.example/st.e?tk=license&wver=c", link.getDataString());
		about.findViewById(R.id.tvGuide).performClick();
		assertEquals("http://z.music.example/announce.m?seq=guard&wver=c",
				shadowOf(about).getNextStartedActivity().getDataString());

		// a model name with a space, as most phones have
		ShadowBuild.setModel("Pixel 7");
		// The model set just above is already in effect when the feedback screen opens and sends.
		about.findViewById(R.id.viewSuggest).performClick();
		Activity suggest = Screens.next(about, 2000);
		assertTrue(suggest instanceof SuggestActivity);
		((Header) suggest.findViewById(R.id.header)).getRightBtn().performClick();
		// With the text still empty, the send tap only shows this toast and the screen stays open.
		assertEquals("请输入反馈信息!", ShadowToast.getTextOfLatestToast());
		((EditText) suggest.findViewById(R.id.etSuggest)).setText("希望能加上歌词翻译");
		((Header) suggest.findViewById(R.id.header)).getRightBtn().performClick();
		// This gives the feedback request time to reach the server and answer before the success
		// toast and finish are checked.
		Screens.settle(1000);
		assertEquals("意见反馈成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(suggest.isFinishing());
	}

	/** 拔出耳机时暂停播放: with the switch on, pulling the headset out pauses the song; off, it plays on. */
	@Test
	public void pullingTheHeadsetOutPausesWhenSwitchedOn() throws Exception {
		Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		MusicInfo song = new MusicInfo();
		song.setPath("/sdcard/Music/a.mp3");
		// This registers a 60 000 ms length for the path; the shadow player cannot open a data
		// source it has no registered info for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		PlayLogicManager.newInstance().setMusicInfoAndPlay(Arrays.asList(song), 0, null, null);
		// Playing asked for the service to start, and Robolectric does not create started services
		// on its own, so it is built from that intent here.
		Robolectric.buildService(PlayerService.class, shadowOf(setting.getApplication()).getNextStartedService()).create();
		Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		try {
			// From the assertions: the first tap turns the switch off, so the noisy broadcast
			// leaves the song playing; the second tap turns it on again and the same broadcast
			// pauses it.
			setting.findViewById(R.id.imgHeadsetPasue).performClick();
			Fennelin.newInstance().sendBroadcast(noisy);
			Screens.settle(100);
			assertTrue(PlayLogicManager.newInstance().getIsPlaying());
			setting.findViewById(R.id.imgHeadsetPasue).performClick();
			Fennelin.newInstance().sendBroadcast(noisy);
			Screens.settle(100);
			assertFalse(PlayLogicManager.newInstance().getIsPlaying());
		} finally {
			// Stopping in finally keeps the song from playing on after a failed assertion.
			PlayLogicManager.newInstance().stop();
		}
	}

	/**
	 * The app's own version needs no update; a newer one is offered (once at start, each time in
	 * About), and About downloads its APK and hands it to the installer; a download that broke off
	 * is not installed, and the next tap downloads it again.
	 */
	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// At the server's default version, this start must offer nothing; the null dialog check
		// below covers both this start and the About tap.
		Robolectric.buildActivity(MainActivity.class).setup();
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.viewUpdate).performClick();
		Screens.settle(500);
		assertEquals("您的版本已经是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// From here the server reports 1.1, newer than the app's own version.
		mServer.setVersion("1.1");
		Robolectric.buildActivity(MainActivity.class).setup();
		Screens.settle(500);
		// The first start after that shows the offer dialog.
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		offer.dismiss();
		Robolectric.buildActivity(MainActivity.class).setup();
		Screens.settle(500);
		// The latest dialog is still the dismissed one, so this second start offered nothing: the
		// offer comes once at start.
		assertEquals(offer, ShadowDialog.getLatestDialog());

		about.findViewById(R.id.viewUpdate).performClick();
		Screens.settle(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("检测到新版本,是否升级?", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
		// The next APK download is broken off part way, before the user confirms the update.
		mServer.cutNextApk();
		dialog.findViewById(R.id.btnLeft).performClick();
		// Polls up to 100 × 50 ms, about 5 s, until the server has finished cutting and About no
		// longer reports an update running.
		for (int i = 0; i < 100 && (mServer.isCuttingApk() || AboutActivity.mIsUpdate); i++) {
			Screens.settle(50);
		}
		// The cut file must not reach the installer, so no activity has been started.
		assertNull(shadowOf(about).getNextStartedActivity());
		about.findViewById(R.id.viewUpdate).performClick();
		Screens.settle(500);
		// The same About tap offers the update again, and this time the whole file downloads.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
		Intent install = null;
		// Polls up to about 5 s, until the install intent appears.
		for (int i = 0; i < 100 && install == null; i++) {
			Screens.settle(50);
			install = shadowOf(about).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file name is the prefix followed by the version, here 1.1.
		File apk = new File(Constant.SdcardPath.UPDATE_APK_SAVEPATH, "SamplePlayer1.1.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		// The full file is 64 × 1024 = 65 536 bytes, so a shorter leftover from the cut download
		// would fail here.
		assertEquals(64 * 1024, apk.length());
	}

	/** An update whose APK address is bad downloads nothing, and the next start offers a newer version. */
	@Test
	public void anUpdateThatCannotStartLeavesTheCheckOn() throws Exception {
		Update update = new Update();
		update.setVersion("1.1");
		// The address has no scheme, so the download cannot start.
		update.setUrl("app.example/fanqie/none.apk");
		UpdateUtil.downloadUpdateApk(update, Fennelin.newInstance());
		// With the server now at 1.2, a dialog at the next start shows the failed download did not
		// turn off the check.
		mServer.setVersion("1.2");
		Robolectric.buildActivity(MainActivity.class).setup();
		Screens.settle(500);
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	/** A splash image that the server offers is fetched and shows on the next start. */
	@Test
	public void theOfferedSplashImageShowsOnTheNextStart() throws Exception {
		SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// On the first start nothing has been fetched yet, so there is no image; the second start
		// must show what the first fetched.
		assertNull(first.mBitmap);
		// This second gives the first start time to fetch the offered image from the server.
		Screens.settle(1000);
		SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(next.mBitmap);
		// The image view shows the very bitmap the screen loaded, not some other drawable.
		assertEquals(next.mBitmap, ((BitmapDrawable) next.mImageView.getDrawable()).getBitmap());
	}
}
