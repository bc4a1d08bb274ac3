package com.fennelin.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may also sit inside a child layout (the Me tab shares a
 * FrameLayout with its badge), which android.widget.RadioGroup does not handle. One button is
 * checked at a time. The button checked in XML starts checked without a change being reported.
 */
public class MyRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	private int mCheckedId = View.NO_ID;
	private boolean mProtectFromCheckedChange = false;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	private CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mProtectFromCheckedChange || !isChecked) {
				return;
			}
			setCheckedId(buttonView.getId());
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(MyRadioGroup.this, mCheckedId);
			}
		}
	};

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// The inflater adds a child layout after its own children, so nested buttons are there.
		register(child);
	}

	private void register(View view) {
		if (view instanceof RadioButton) {
			RadioButton button = (RadioButton) view;
			button.setOnCheckedChangeListener(mChildListener);
			if (button.isChecked()) {
				setCheckedId(button.getId());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				register(group.getChildAt(i));
			}
		}
	}

	/**
	 * Unchecks the button checked before, without reporting it, and remembers the new one.
	 */
	private void setCheckedId(int id) {
		if (mCheckedId != View.NO_ID && mCheckedId != id) {
			View last = findViewById(mCheckedId);
			if (last instanceof RadioButton) {
				mProtectFromCheckedChange = true;
				((RadioButton) last).setChecked(false);
				mProtectFromCheckedChange = false;
			}
		}
		mCheckedId = id;
	}
}
