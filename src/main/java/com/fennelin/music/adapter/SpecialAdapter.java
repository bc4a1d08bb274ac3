/*
 * Lists a singer's albums in the online_item layout, one Special per row showing its title. Rows
 * are reused without a holder, so the title view is looked up again on each bind.
 */
package com.fennelin.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.bean.Special;

import java.util.List;

/**
 * Rows of a singer's albums: the album title beside the default picture.
 */
public class SpecialAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private List<Special> mSpecials;

	public SpecialAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * This does not notify; the caller calls notifyDataSetChanged.
	 */
	public void setDatas(List<Special> specials) {
		mSpecials = specials;
	}

	@Override
	public int getCount() {
		// Zero rows until setDatas supplies a non-null list.
		return mSpecials == null ? 0 : mSpecials.size();
	}

	@Override
	public Object getItem(int position) {
		return mSpecials == null ? null : mSpecials.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.online_item, null);
			// The description is hidden only once, when the row is created. Recycled rows keep
			// that state because nothing here shows it again.
			convertView.findViewById(R.id.tvDesc).setVisibility(View.GONE);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
		tvName.setText(mSpecials.get(position).getTitle());
		return convertView;
	}
}
