import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.fennelin.music.R;
import com.fennelin.music.Screens;
import com.fennelin.music.activity.GuideActivity;
import com.fennelin.music.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import musicserver.MusicServer;

/**
 * The start (README "Start"): starts the local music server, opens the launcher SplashActivity
 * with the Fennelin application under Robolectric, lets the splash pass and prints the screen that
 * shows: on a first run the guide, then, after its start button, the main screen.
 * Its name keeps it out of "mvn test"; run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MusicServer server = MusicServer.startForApp();
		try {
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Activity shown = Screens.next(splash, 10000);
			print(shown);
			if (shown instanceof GuideActivity) {
				ViewPager pager = ((GuideActivity) shown).mViewPager;
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				shown.findViewById(R.id.btnStart).performClick();
				print(Screens.next(shown, 5000));
			}
		} finally {
			server.stop();
		}
	}

	static void print(Activity activity) {
		System.out.println("Screen: " + activity.getClass().getName());
		for (String text : Screens.texts(activity)) {
			System.out.println("  " + text);
		}
	}
}
