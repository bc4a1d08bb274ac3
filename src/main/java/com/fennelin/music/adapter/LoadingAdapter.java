/*
 * A one-row adapter put in a list's place while its data loads. setModel switches between a
 * spinning progress image with a loading text and a no-data text, and redraws through
 * notifyDataSetChanged. The row is disabled, so tapping it does nothing.
 */
package com.fennelin.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;

/**
 * One row standing in for a list while it loads: the turning progress, or, in model 1, the text
 * that loading failed or found nothing.
 */
public class LoadingAdapter extends BaseAdapter {
	public static final int MODEL_LOADING = 0;
	public static final int MODEL_FAIL = 1;

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private int mModel = MODEL_LOADING;

	public LoadingAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * 1: loading failed or found nothing; anything else: loading. Redraws the row.
	 */
	public void setModel(int model) {
		mModel = model;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Always exactly one row, whatever the model.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// The row cannot be clicked or selected.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.loading_item, null);
		}
		ImageView imgProgress = (ImageView) convertView.findViewById(R.id.imgProgress);
		TextView tvTips = (TextView) convertView.findViewById(R.id.tvTips);
		if (mModel == MODEL_FAIL) {
			// The animation is cleared before hiding, so the hidden image stops turning.
			imgProgress.clearAnimation();
			imgProgress.setVisibility(View.GONE);
			tvTips.setText("没有数据");
		} else {
			imgProgress.setVisibility(View.VISIBLE);
			// Each bind starts a fresh animation; the linear interpolator keeps the spin at an
			// even speed instead of easing in and out.
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.image_progress);
			animation.setInterpolator(new LinearInterpolator());
			imgProgress.startAnimation(animation);
			tvTips.setText("正在加载...");
		}
		return convertView;
	}
}
