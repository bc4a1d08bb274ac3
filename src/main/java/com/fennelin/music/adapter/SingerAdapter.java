package com.fennelin.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.bean.SingerTypeItem;
import com.fennelin.music.fragment.online.SingerFragment;

import java.util.List;

/**
 * Rows of the singer categories. The list is an XListView, whose header row comes first, so
 * SingerFragment maps a row at position p to item p-1.
 */
public class SingerAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private List<SingerTypeItem> mSingerTypeItems;

	public SingerAdapter(SingerFragment singerFragment) {
		mLayoutInflater = LayoutInflater.from(singerFragment.getActivity());
	}

	/**
	 * This does not notify; the caller calls notifyDataSetChanged.
	 */
	public void setDatas(List<SingerTypeItem> singerTypeItems) {
		mSingerTypeItems = singerTypeItems;
	}

	@Override
	public int getCount() {
		return mSingerTypeItems == null ? 0 : mSingerTypeItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mSingerTypeItems == null ? null : mSingerTypeItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.online_item, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A singer category has a name only; the row keeps the default picture.
		viewHolder.mImgLogo.setImageResource(R.drawable.icon_singer_default_bg);
		viewHolder.mTvName.setText(mSingerTypeItems.get(position).getName());
		viewHolder.mTvDesc.setVisibility(View.GONE);
		return convertView;
	}

	static class ViewHolder {
		ImageView mImgLogo;
		TextView mTvName;
		TextView mTvDesc;

		ViewHolder(View view) {
			mImgLogo = (ImageView) view.findViewById(R.id.imgLogo);
			mTvName = (TextView) view.findViewById(R.id.tvName);
			mTvDesc = (TextView) view.findViewById(R.id.tvDesc);
		}
	}
}
