/*
 * Drives the main screen's bottom tabs and the online page's inner tabs under Robolectric, against
 * a local music server started fresh for each test. The test expects the local page first. It
 * clicks each bottom tab and looks up that tab's fragment in the activity's fragment manager,
 * using the tab's view id turned into a string as the tag. It then returns to the online tab and
 * reaches OnlineFragment through the container's child manager. For each inner tab it checks that
 * the page is shown and that its list has more adapter entries than header and footer views
 * together.
 */
package com.fennelin.music;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.fennelin.music.fragment.DiscoverContainerFragment;
import com.fennelin.music.fragment.LocalContainerFragment;
import com.fennelin.music.fragment.OnlineContainerFragment;
import com.fennelin.music.fragment.UserContainerFragment;
import com.fennelin.music.fragment.online.CategoryFragment;
import com.fennelin.music.fragment.online.OnlineFragment;
import com.fennelin.music.fragment.online.SearchFragment;
import com.fennelin.music.fragment.online.SingerFragment;
import com.fennelin.music.fragment.online.TopFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import musicserver.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	private MusicServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = MusicServer.startForApp();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Each tab of the main screen shows its page; the online page shows its charts, categories and singers from the server. */
	@Test
	public void eachTabOpensItsPage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 300 ms lets the first fragment transaction and its early answers run on the main looper
		// before the fragments are looked up.
		Screens.settle(300);
		FragmentManager fm = main.getSupportFragmentManager();
		// Tags are String.valueOf of the radio button ids, so every lookup converts the id the
		// same way.
		assertShown(fm.findFragmentByTag(String.valueOf(R.id.rboLocal)), LocalContainerFragment.class);

		// The two arrays pair by index. The sequence ends on rboLocal, so it also checks that a
		// page shown earlier comes back when its tab is pressed again.
		int[] tabs = { R.id.rboDiscover, R.id.rboOnline, R.id.rboSearch, R.id.rboUser, R.id.rboLocal };
		Class<?>[] pages = { DiscoverContainerFragment.class, OnlineContainerFragment.class, SearchFragment.class,
				UserContainerFragment.class, LocalContainerFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			Screens.settle(300);
			assertShown(fm.findFragmentByTag(String.valueOf(tabs[i])), pages[i]);
		}

		// The online container was already created during the loop above, so its child fragment is
		// looked up right after this click.
		main.findViewById(R.id.rboOnline).performClick();
		Fragment online = fm.findFragmentByTag(String.valueOf(R.id.rboOnline)).getChildFragmentManager()
				.findFragmentByTag(OnlineContainerFragment.TAG_ONLINE_FRAGMENT);
		assertShown(online, OnlineFragment.class);
		int[] onlineTabs = { R.id.rboTop, R.id.rboCategory, R.id.rboSinger };
		Class<?>[] onlinePages = { TopFragment.class, CategoryFragment.class, SingerFragment.class };
		String[] tags = { OnlineFragment.TAG_TOP, OnlineFragment.TAG_CATEGORY, OnlineFragment.TAG_SINGER };
		for (int i = 0; i < onlineTabs.length; i++) {
			main.findViewById(onlineTabs[i]).performClick();
			// A full second, longer than the bottom tabs get, because these pages fill their lists
			// from server answers.
			Screens.settle(1000);
			Fragment page = online.getChildFragmentManager().findFragmentByTag(tags[i]);
			assertShown(page, onlinePages[i]);
			ListView list = (ListView) page.getView().findViewById(R.id.listView);
			// For example, with one header and no footer the count must be at least 2, which means
			// at least one data row.
			assertTrue(tags[i] + " rows", list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		}
	}

	/**
	 * The type is checked first, and isInstance(null) is false, so a missing fragment fails there
	 * before the second assertion could dereference it.
	 */
	private static void assertShown(Fragment fragment, Class<?> page) {
		assertTrue(page.getSimpleName(), page.isInstance(fragment));
		assertTrue(page.getSimpleName() + " shown", fragment.isVisible() && fragment.getView().isShown());
	}
}
