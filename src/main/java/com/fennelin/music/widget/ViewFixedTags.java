/*
 * RelativeLayout that keeps keyed tags in its own lazily created map instead of View's built-in
 * storage, and can inflate a layout into itself through init.
 */
package com.fennelin.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 自定义View
 *
 */
public class ViewFixedTags extends RelativeLayout {
	private Map<Integer, Object> mTags;

	public ViewFixedTags(Context context) {
		super(context);
	}

	public ViewFixedTags(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewFixedTags(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Any int works as a key here, unlike View's own keyed tags, which require resource ids.
	 */
	@Override
	public void setTag(int key, Object tag) {
		if (mTags == null) {
			mTags = new HashMap<Integer, Object>();
		}
		mTags.put(key, tag);
	}

	@Override
	public Object getTag(int key) {
		// Before any setTag call, every key reads as null.
		return mTags == null ? null : mTags.get(key);
	}
	
	public ViewFixedTags init(int resId) {
		inflate(getContext(), resId, this);
		return this;
	}
	
}
