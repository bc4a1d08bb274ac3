package com.fennelin.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fennelin.music.R;

import java.util.Map;

/**
 * The letter index beside the local song list: A to Z, then "#" (the list puts the songs without
 * a letter last). Touching or sliding over a letter reports it; letters that no song starts with
 * are drawn greyed and not reported. The letter of the list's first visible song is highlighted.
 */
public class FennelinSideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);

		void onTouchUp();
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener mListener;
	/** The sort keys present in the list; null until set, when every letter counts as present. */
	private Map<String, String> mPresentKeys;
	private String mCurrentLetter;
	private String mTouchingLetter;
	private boolean mIsTouching = false;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FennelinSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	/**
	 * @param presentKeys the sort keys of the songs in the list (each mapped to itself)
	 */
	public void setInexistence(Map<String, String> presentKeys) {
		mPresentKeys = presentKeys;
		invalidate();
	}

	public void setCurrentLetter(String letter) {
		mCurrentLetter = letter;
		invalidate();
	}

	/**
	 * False while a finger is on the bar: the bar is then hidden after the touch ends (the
	 * listener's onTouchUp), so the list must not schedule a hide when its scrolling stops.
	 */
	public boolean isCanHideSideBar() {
		return !mIsTouching;
	}

	private boolean isPresent(String letter) {
		return mPresentKeys == null || mPresentKeys.containsKey(letter);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mIsTouching) {
			canvas.drawColor(getResources().getColor(R.color.menu_pressed));
		}
		float cell = (float) getHeight() / LETTERS.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			String letter = LETTERS[i];
			boolean highlight = isPresent(letter) && letter.equals(mIsTouching ? mTouchingLetter : mCurrentLetter);
			if (!isPresent(letter)) {
				mPaint.setColor(getResources().getColor(R.color.switch_off));
			} else if (highlight) {
				mPaint.setColor(getResources().getColor(R.color.tab_checked));
			} else {
				mPaint.setColor(getResources().getColor(R.color.tab_text_normal));
			}
			mPaint.setFakeBoldText(highlight);
			float y = cell * i + (cell - mPaint.ascent() - mPaint.descent()) / 2;
			canvas.drawText(letter, x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mIsTouching = true;
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			if (index >= 0 && index < LETTERS.length) {
				String letter = LETTERS[index];
				if (!letter.equals(mTouchingLetter) && isPresent(letter)) {
					mTouchingLetter = letter;
					if (mListener != null) {
						mListener.onTouchingLetterChanged(letter);
					}
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsTouching = false;
			mTouchingLetter = null;
			invalidate();
			if (mListener != null) {
				mListener.onTouchUp();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
