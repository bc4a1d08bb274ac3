/*
 * Follows app start-up from the splash screen against a local music server started fresh for each
 * test. The first test goes splash → guide → main with Screens.next and moves the guide's pager to
 * its last page to reveal the start button. Still in the same test, it starts the splash again,
 * and that second start skips the guide because the first pass has completed it. The second test
 * presses back on the splash once its delayed switch is scheduled, destroys the splash, and checks
 * that no further activity was started.
 */
package com.fennelin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fennelin.music.activity.GuideActivity;
import com.fennelin.music.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import musicserver.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private MusicServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = MusicServer.startForApp();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** A first start goes from the splash to the guide, whose last page leads to the main screen; later starts skip the guide. */
	@Test
	public void firstStartShowsTheGuideThenTheMainScreen() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity guide = Screens.next(splash, 10000);
		assertTrue(guide instanceof GuideActivity);
		// The splash must have finished itself when it handed over to the guide.
		assertTrue(splash.isFinishing());

		View start = guide.findViewById(R.id.btnStart);
		// The start button stays gone until the pager reaches its last page. The index is count −
		// 1, so with three pages that is item 2.
		assertEquals(View.GONE, start.getVisibility());
		ViewPager pager = ((GuideActivity) guide).mViewPager;
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();

		Activity main = Screens.next(guide, 5000);
		assertTrue(main instanceof MainActivity);
		List<String> texts = Screens.texts(main);
		// These are the five bottom tab labels of the main screen, found among the texts on the
		// visible screen.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("本地", "发现", "乐库", "搜索", "我")));

		// This relies on the guide having been completed earlier in this same test. Without that,
		// the splash would lead to the guide again.
		Activity again = Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
		assertTrue(again instanceof MainActivity);
	}

	/** Back on the splash, once its switch is posted, closes the app: neither the guide nor the main screen follows. */
	@Test
	public void backOnTheSplashOpensNoScreen() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Polls for at most 250 × 20 ms = 5 s and stops once the looper's last scheduled task lies
		// after the current uptime, meaning the splash has posted its delayed switch. Pressing
		// back before that would not cover the posted case.
		for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
			Thread.sleep(20);
		}
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// Moving the looper clock on 3 s lets any switch that is still posted fire, so a started
		// screen would show up in the check below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
