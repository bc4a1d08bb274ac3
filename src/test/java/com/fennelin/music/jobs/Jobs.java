package com.fennelin.music.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelin.music.Fennelin;
import com.fennelin.music.R;
import com.fennelin.music.Screens;
import com.fennelin.music.activity.SongMenuDetailActivity;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.UserUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Small helpers of the job tests of issue 11: the user, lists, popups and toasts. */
class Jobs {

	/** Logs the seed listener id in, as a finished login leaves it. */
	static void login(int id, String nickName) {
		UserUtils.exitLogin(Fennelin.newInstance());
		UserInfo user = new UserInfo();
		user.setUserId(id);
		user.setNickName(nickName);
		user.setSignature("");
		UserUtils.saveUserInfo(user);
	}

	/** Undoes the shared static state a job test leaves: the user and the player. */
	static void cleanUp() {
		UserUtils.exitLogin(Fennelin.newInstance());
		PlayLogicManager.newInstance().stop();
	}

	/** Opens topic id as a message leads to it, once its groups show. */
	static Activity topic(int id) throws InterruptedException {
		Activity detail = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SongMenuDetailActivity.class)
				.putExtra("from", 2).putExtra("songmenuId", id));
		count(list(detail), 1);
		return detail;
	}

	/** Types text into the field, as a user who tapped it first. */
	static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		Shadows.shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** Searches key with the screen's etSearch and btnSearch; the screen's list. */
	static ListView search(Activity activity, String key) {
		type(activity, R.id.etSearch, key);
		activity.findViewById(R.id.btnSearch).performClick();
		return list(activity);
	}

	/** The screen's list (R.id.listView) that is shown. */
	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	/** The app's adapter, without the list's header and footer rows. */
	static Adapter wrapped(ListView list) {
		Adapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The number of data rows of the list. */
	static int count(ListView list) {
		return wrapped(list).getCount();
	}

	/** Lets the server's answers arrive until the list has n rows (5 s at most); its row count. */
	static int count(ListView list, int n) throws InterruptedException {
		for (int i = 0; i < 50 && (list.getAdapter() == null || count(list) < n); i++) {
			Screens.settle(100);
		}
		return count(list);
	}

	/** The texts that row i shows, joined with "|". */
	static String text(ListView list, int i) {
		StringBuilder text = new StringBuilder();
		collect(row(list, i), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('|');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The row view of data item i, as the adapter draws it. */
	static View row(ListView list, int i) {
		return wrapped(list).getView(i, null, list);
	}

	/** Taps data row i of the list, as the list reports it (after its header rows). */
	static void clickRow(ListView list, int i) {
		list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), 0);
	}

	/** The first text of data row i: the song's name in the song lists. */
	static String song(ListView list, int i) {
		return text(list, i).split("\\|")[0];
	}

	/** The name of the song the player was handed last. */
	static String playing() {
		List<OlSongVO> queue = PlayLogicManager.newInstance().getmCurOnlineMusicList();
		return queue == null || queue.isEmpty() ? null : queue.get(0).getSong();
	}

	/** Taps the list's footer, which loads the next page. */
	static void loadMore(ListView list) {
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	/** A view in the popup window that shows last. */
	static View popup(int id) {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** The intent of the next screen that from starts, once the server has answered. */
	static Intent nextIntent(Activity from) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Screens.settle(50);
		}
		throw new AssertionError("no screen started");
	}

	/** Hands the result of the finished child back to the screen that started it. */
	static void returnResult(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		ShadowActivity shadow = Shadows.shadowOf(child);
		Shadows.shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Lets the server's answers arrive until the toast shows (3 s at most); then forgets it. */
	static void assertToast(String text) throws InterruptedException {
		for (int i = 0; i < 30 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Screens.settle(100);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}
}
