/*
 * Robolectric tests of four custom widgets: LrcView highlighting by playback time, BufferDrawable
 * bar geometry, XListView load-more triggering and MyRadioGroup tab checking. Legacy graphics mode
 * lets ShadowLegacyCanvas record each drawText call, which drawn reads back in order.
 */
package com.fennelin.music.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.fennelin.music.R;
import com.fennelin.music.widget.listview.XListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WidgetsTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** Lyrics: the line sung at a time is the highlighted one; lines with two tags sort in twice. */
	@Test
	public void lrcViewHighlightsTheLineOfTheTime() throws Exception {
		File lrc = mFolder.newFile("song.lrc");
		FileOutputStream out = new FileOutputStream(lrc);
		// The second tagged line has two tags, giving entries at 1, 5.5, 10 and 20 seconds once
		// sorted by time.
		out.write("[ti:歌]\n[00:01.00]第一句\n[00:05.50][00:20.00]副歌\n[00:10.00]第二句\n".getBytes("UTF-8"));
		out.close();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LrcView view = new LrcView(activity, null);
		view.setMiniModel(true);
		view.setDefaultColors(Color.GRAY);
		view.setHeightLightColors(Color.GREEN);
		// Gives the view a 480 by 200 size before drawing; the asserts expect at most two lines at
		// this height.
		view.layout(0, 0, 480, 200);
		view.setLyric(lrc.getAbsolutePath());

		// 12000 ms lies between the 10 s and 20 s entries, so 第二句 is current and the 20 s 副歌
		// follows.
		view.updateIndex(12000);
		assertEquals(Arrays.asList("第二句*", "副歌"), drawn(view));
		// 6000 ms is past the 5.5 s entry, so its 副歌 is current and the 10 s line follows.
		view.updateIndex(6000);
		assertEquals(Arrays.asList("副歌*", "第二句"), drawn(view));
		// 25000 ms is past the last entry at 20 s, so nothing is drawn after it.
		view.updateIndex(25000);
		assertEquals(Arrays.asList("副歌*"), drawn(view));
	}

	/** The texts a view draws, the highlighted one marked with "*". */
	private static ArrayList<String> drawn(LrcView view) {
		Canvas canvas = new Canvas();
		view.draw(canvas);
		ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) Shadow.extract(canvas);
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent e = shadow.getDrawnTextEvent(i);
			// The highlight color was set to GREEN, so green text marks the current line.
			texts.add(e.text + (e.paint.getColor() == Color.GREEN ? "*" : ""));
		}
		return texts;
	}

	/** The buffer bar: the first half buffered from the start shows as one bar over that half. */
	@Test
	public void bufferDrawableShowsWhatIsBuffered() {
		BufferDrawable buffer = new BufferDrawable(new Rect(0, 0, 112, 10));
		BitSet buffered = new BitSet();
		buffered.set(0, 5);
		// Bits 0 to 4 of 10 segments are set: five contiguous buffered segments, expected to merge
		// into one bar 5 × 10 = 50 pixels wide.
		buffer.setBufferField(buffered, 10);
		final ArrayList<RectF> bars = new ArrayList<RectF>();
		buffer.draw(new Canvas() {
			@Override
			public void drawRect(RectF rect, Paint paint) {
				// Copied, in case the drawable reuses one RectF for every bar.
				bars.add(new RectF(rect));
			}
		});
		// ten segments of 10 pixels
		assertEquals(new RectF(0, 0, 50, 10), bars.get(0));
	}

	/** Paging lists: rows sit one below the header row; reaching the footer loads the next page once per page. */
	@Test
	public void xListViewLoadsMoreWhenTheFooterIsReached() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XListView list = new XListView(activity, null);
		// One-element array so the anonymous listener can count into it.
		final int[] loads = new int[1];
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
			}

			public void onLoadMore() {
				loads[0]++;
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList("a", "b")));
		list.setPullLoadEnable(true);
		list.setAdapter(adapter);
		activity.setContentView(list);
		// Runs the pending layout; with only two rows the footer is in view at once, so one load
		// happens.
		shadowOf(Looper.getMainLooper()).idle();

		// Position 0 is the header row, so the first item sits at 1.
		assertEquals("a", list.getItemAtPosition(1));
		assertEquals(1, loads[0]);
		// A relayout with no new data must not count as reaching the footer again.
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, loads[0]);

		// A new row means a new page, so reaching the footer again loads once more.
		adapter.add("c");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, loads[0]);

		// With pull-load off, more data must not trigger a load.
		list.setPullLoadEnable(false);
		adapter.add("d");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, loads[0]);
	}

	/** Tabs: a RadioButton nested in a FrameLayout belongs to the group; the XML-checked one starts checked. */
	@Test
	public void myRadioGroupReportsANestedButton() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.activity_main);
		MyRadioGroup group = (MyRadioGroup) activity.findViewById(R.id.rgTabs);
		// Stays -1 until the listener fires.
		final int[] checked = new int[] { -1 };
		group.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(MyRadioGroup g, int checkedId) {
				checked[0] = checkedId;
			}
		});
		RadioButton local = (RadioButton) activity.findViewById(R.id.rboLocal);
		RadioButton user = (RadioButton) activity.findViewById(R.id.rboUser);
		assertTrue(local.isChecked());

		// Clicking goes through the button's own handling; the group must report it and uncheck
		// the previous button.
		user.performClick();
		assertEquals(R.id.rboUser, checked[0]);
		assertFalse(local.isChecked());

		local.performClick();
		assertEquals(R.id.rboLocal, checked[0]);
		assertFalse(user.isChecked());
	}
}
