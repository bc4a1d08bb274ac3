package com.fennelin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
		assertTrue(splash.isFinishing());

		View start = guide.findViewById(R.id.btnStart);
		assertEquals(View.GONE, start.getVisibility());
		ViewPager pager = ((GuideActivity) guide).mViewPager;
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();

		Activity main = Screens.next(guide, 5000);
		assertTrue(main instanceof MainActivity);
		List<String> texts = Screens.texts(main);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("本地", "发现", "乐库", "搜索", "我")));

		Activity again = Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get(), 10000);
		assertTrue(again instanceof MainActivity);
	}
}
