/*
 * Adapts one string to a list. setData stores it and the caller notifies, after which getCount
 * reports one row whose text view shows it.
 */
package com.fennelin.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennelin.music.R;

/**
 * One row: the singer's introduction (no row until it is set).
 */
public class SingerInfoAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private String mIntro;

	public SingerInfoAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * This does not notify; the caller calls notifyDataSetChanged.
	 */
	public void setData(String intro) {
		mIntro = intro;
	}

	@Override
	public int getCount() {
		// Null means not yet set and gives zero rows; any non-null text, even an empty one, gives
		// one row.
		return mIntro == null ? 0 : 1;
	}

	@Override
	public Object getItem(int position) {
		// Every position maps to the same text, since at most one row exists.
		return mIntro;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.singer_info_item, null);
		}
		((TextView) convertView.findViewById(R.id.tvContent)).setText(mIntro);
		return convertView;
	}
}
