package com.fennelin.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that tells when the soft keyboard opens or closes. The window shrinks the layout when
 * the keyboard opens and gives the height back when it closes; a change in height of more than
 * KEYBOARD_MIN_DP at the same width counts as the keyboard.
 */
public class KeyboardListenLayout extends RelativeLayout {

	public interface IOnKeyboardStateChangedListener {
		void onKeyboardShow();

		void onKeyboardHide();
	}

	private static final int KEYBOARD_MIN_DP = 100;

	private IOnKeyboardStateChangedListener mListener;
	private boolean mIsKeyboardShown = false;

	public KeyboardListenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old height 0) and rotations (width changes) are not the keyboard.
		if (oldh == 0 || w != oldw) {
			return;
		}
		int min = (int) (KEYBOARD_MIN_DP * getResources().getDisplayMetrics().density);
		if (!mIsKeyboardShown && oldh - h > min) {
			mIsKeyboardShown = true;
			if (mListener != null) {
				mListener.onKeyboardShow();
			}
		} else if (mIsKeyboardShown && h - oldh > min) {
			mIsKeyboardShown = false;
			if (mListener != null) {
				mListener.onKeyboardHide();
			}
		}
	}
}
