package com.fennelin.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the lyrics of an .lrc file in time with the song. updateIndex(ms) selects the line being
 * sung, which is drawn in the highlight colour in the middle, with the lines around it above and
 * below. In mini model only that line and the next one are drawn. Without lyrics the view shows a
 * message: loading() or searchFail(); clear() empties it.
 * <p>
 * When touchable (the full view), dragging up or down scrolls through the lines; letting go returns
 * to the line being sung.
 */
public class LrcView extends View {

	private static final String TEXT_LOADING = "正在加载歌词...";
	private static final String TEXT_NOT_FOUND = "暂无歌词";

	/** A time tag: [mm:ss], [mm:ss.xx], [mm:ss.xxx] or [mm:ss:xx]. */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

	private static class Line {
		int mTime;
		String mText;

		Line(int time, String text) {
			mTime = time;
			mText = text;
		}
	}

	private List<Line> mLines = new ArrayList<Line>();
	private int mIndex = 0;
	private String mMessage;

	private boolean mTouchable = true;
	private boolean mMiniModel = false;
	/** For the other lines and the messages. */
	private TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/** For the line being sung. */
	private TextPaint mHighlightPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private float mLineHeight;
	private float mScrollOffset = 0;
	private float mLastY;
	private float mDownY;

	public LrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float sp = getResources().getDisplayMetrics().scaledDensity;
		for (TextPaint paint : new TextPaint[] { mPaint, mHighlightPaint }) {
			paint.setTextSize(16 * sp);
			paint.setTextAlign(Paint.Align.CENTER);
		}
		mPaint.setColor(Color.LTGRAY);
		mHighlightPaint.setColor(Color.WHITE);
		setShadowLayer(true);
		mLineHeight = 32 * sp;
	}

	public void setTouchable(boolean touchable) {
		mTouchable = touchable;
	}

	public void setMiniModel(boolean miniModel) {
		mMiniModel = miniModel;
		invalidate();
	}

	public void setDefaultColors(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setHeightLightColors(int color) {
		mHighlightPaint.setColor(color);
		invalidate();
	}

	public void setShadowLayer(boolean shadowLayer) {
		for (TextPaint paint : new TextPaint[] { mPaint, mHighlightPaint }) {
			if (shadowLayer) {
				paint.setShadowLayer(2, 1, 1, Color.BLACK);
			} else {
				paint.clearShadowLayer();
			}
		}
		invalidate();
	}

	/**
	 * Removes the lyrics and any message.
	 */
	public void clear() {
		mLines = new ArrayList<Line>();
		mIndex = 0;
		mScrollOffset = 0;
		mMessage = null;
		invalidate();
	}

	public void loading() {
		mMessage = TEXT_LOADING;
		invalidate();
	}

	public void searchFail() {
		mLines = new ArrayList<Line>();
		mMessage = TEXT_NOT_FOUND;
		invalidate();
	}

	/**
	 * Reads the .lrc file: each line may carry several time tags; lines without a time tag (title,
	 * artist ...) are left out. A file that cannot be read, or has no timed line, shows
	 * searchFail's message.
	 */
	public void setLyric(String lrcFilePath) {
		List<Line> lines = new ArrayList<Line>();
		try {
			String text = readText(lrcFilePath);
			for (String row : text.split("\r\n|\n|\r")) {
				Matcher m = TIME_TAG.matcher(row);
				List<Integer> times = new ArrayList<Integer>();
				int end = 0;
				// The tags lead the line; the words follow the last one.
				while (m.find() && m.start() == end) {
					int ms = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000;
					if (m.group(3) != null) {
						String fraction = m.group(3);
						ms += Integer.parseInt(fraction) * (fraction.length() == 1 ? 100 : fraction.length() == 2 ? 10 : 1);
					}
					times.add(ms);
					end = m.end();
				}
				String words = row.substring(end).trim();
				for (Integer time : times) {
					lines.add(new Line(time, words));
				}
			}
		} catch (IOException e) {
			lines.clear();
		}
		Collections.sort(lines, new Comparator<Line>() {
			@Override
			public int compare(Line lhs, Line rhs) {
				return lhs.mTime < rhs.mTime ? -1 : (lhs.mTime == rhs.mTime ? 0 : 1);
			}
		});
		mLines = lines;
		mIndex = 0;
		mScrollOffset = 0;
		mMessage = lines.isEmpty() ? TEXT_NOT_FOUND : null;
		invalidate();
	}

	/**
	 * Selects the last line whose time has come (the first line before it starts).
	 */
	public void updateIndex(int ms) {
		int index = 0;
		for (int i = 0; i < mLines.size(); i++) {
			if (mLines.get(i).mTime <= ms) {
				index = i;
			} else {
				break;
			}
		}
		if (index != mIndex) {
			mIndex = index;
			invalidate();
		}
	}

	/**
	 * The file as text: UTF-8 when it decodes as such (a byte order mark is dropped), otherwise GBK,
	 * which Chinese lyric files often use.
	 */
	private static String readText(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		byte[] bytes = out.toByteArray();
		String text;
		try {
			text = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			text = new String(bytes, "GBK");
		}
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		return text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (mLines.isEmpty()) {
			if (mMessage != null) {
				canvas.drawText(mMessage, centerX, baseline(getHeight() / 2f), mPaint);
			}
			return;
		}
		if (mMiniModel) {
			// The line being sung, and the next one below it.
			float top = (getHeight() - 2 * mLineHeight) / 2;
			drawLine(canvas, mIndex, centerX, baseline(top + mLineHeight / 2), maxWidth);
			if (mIndex + 1 < mLines.size()) {
				drawLine(canvas, mIndex + 1, centerX, baseline(top + mLineHeight * 3 / 2), maxWidth);
			}
			return;
		}
		// The line being sung in the middle (moved by a drag), as many lines around it as fit.
		float centerY = getHeight() / 2f + mScrollOffset;
		int around = (int) (getHeight() / mLineHeight / 2) + 2;
		for (int i = mIndex - around; i <= mIndex + around; i++) {
			if (i >= 0 && i < mLines.size()) {
				drawLine(canvas, i, centerX, baseline(centerY + (i - mIndex) * mLineHeight), maxWidth);
			}
		}
	}

	private void drawLine(Canvas canvas, int i, float x, float y, float maxWidth) {
		TextPaint paint = i == mIndex ? mHighlightPaint : mPaint;
		String text = TextUtils.ellipsize(mLines.get(i).mText, paint, maxWidth, TextUtils.TruncateAt.END).toString();
		canvas.drawText(text, x, y, paint);
	}

	/** The baseline that centres a line of text on y. */
	private float baseline(float y) {
		return y - (mPaint.ascent() + mPaint.descent()) / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mTouchable || mMiniModel || mLines.isEmpty()) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			mDownY = mLastY;
			return true;
		case MotionEvent.ACTION_MOVE:
			mScrollOffset += event.getY() - mLastY;
			mLastY = event.getY();
			// No further than the first or the last line.
			float max = mIndex * mLineHeight;
			float min = -(mLines.size() - 1 - mIndex) * mLineHeight;
			mScrollOffset = Math.max(min, Math.min(max, mScrollOffset));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mScrollOffset = 0;
			invalidate();
			// A tap that did not drag is still a click.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& Math.abs(event.getY() - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				performClick();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
