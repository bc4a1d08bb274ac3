/*
 * Feeds a popup menu list in which each row pairs the string at a position with the icon resource
 * at the same index of a parallel array. getCount follows the string list, so the icon array may
 * be shorter or null, and rows beyond it show text alone.
 */
package com.fennelin.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;

import java.util.ArrayList;

/**
 * Rows of the popup menu: icon i beside text i.
 */
public class PopupWindowAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private ArrayList<String> mDatas;
	private int[] mIcons;

	public PopupWindowAdapter(Context context, ArrayList<String> datas, int[] icons) {
		mLayoutInflater = LayoutInflater.from(context);
		mDatas = datas;
		mIcons = icons;
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.popupwindow_item, null);
		}
		ImageView imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		tvName.setText(mDatas.get(position));
		// Icons are matched by index only. With three names and two icons, row 2 fails the length
		// check and its image is set GONE, so it does not keep a recycled row's icon; a row that
		// does have an icon is set VISIBLE again in case a recycled view was hidden.
		if (mIcons != null && position < mIcons.length) {
			imgLogo.setVisibility(View.VISIBLE);
			imgLogo.setImageResource(mIcons[position]);
		} else {
			imgLogo.setVisibility(View.GONE);
		}
		return convertView;
	}
}
