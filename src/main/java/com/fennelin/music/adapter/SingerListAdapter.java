/*
 * Lists the singers of one category in the shared online_item row layout, one SingerBean per row.
 * The fragment sets the list and notifies. getView then recycles rows through a ViewHolder tag and
 * asks the fragment's image fetcher to load each singer's picture from its url. The fetcher is
 * read on every bind, so a row bound while it is absent gets no picture load.
 */
package com.fennelin.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.bean.SingerBean;
import com.fennelin.music.fragment.online.SingerListFragment;

import java.util.List;

/**
 * Rows of the singers of one category: the singer's picture and name.
 */
public class SingerListAdapter extends BaseAdapter {
	/**
	 * Kept so the fragment's image fetcher can be reached at bind time.
	 */
	private SingerListFragment mSingerListFragment;
	private LayoutInflater mLayoutInflater;
	private List<SingerBean> mSingerBeans;

	public SingerListAdapter(SingerListFragment singerListFragment) {
		mSingerListFragment = singerListFragment;
		mLayoutInflater = LayoutInflater.from(singerListFragment.getActivity());
	}

	/**
	 * This does not notify; the caller calls notifyDataSetChanged.
	 */
	public void setDatas(List<SingerBean> singerBeans) {
		mSingerBeans = singerBeans;
	}

	@Override
	public int getCount() {
		return mSingerBeans == null ? 0 : mSingerBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return mSingerBeans == null ? null : mSingerBeans.get(position);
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
			// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// getCount returns 0 while mSingerBeans is null, so no row reaches this line until
		// setDatas has supplied a list.
		SingerBean singerBean = mSingerBeans.get(position);
		viewHolder.mTvName.setText(singerBean.getAuthor());
		// Singer rows have no description, so the shared layout's second text is hidden on each
		// bind.
		viewHolder.mTvDesc.setVisibility(View.GONE);
		if (mSingerListFragment.getImageFetcher() != null) {
			mSingerListFragment.getImageFetcher().loadImage(singerBean.getImgUrl(), viewHolder.mImgLogo);
		}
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
