/*
 * Lists charts in the shared online_item layout, one HotSaleItem per row with its name,
 * introduction and picture. The fragment sets the list and notifies. getView reuses rows through a
 * ViewHolder tag and, when the fragment has an image fetcher, loads the chart picture from a url
 * built from the item's id.
 */
package com.fennelin.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.bean.HotSaleItem;
import com.fennelin.music.fragment.online.TopFragment;
import com.fennelin.music.utils.CommonUtils;

import java.util.List;

/**
 * Rows of the chart list: the chart's picture, name and introduction.
 */
public class TopAdapter extends BaseAdapter {
	/**
	 * Held so the fragment's image fetcher can be read at each bind, since it may be absent.
	 */
	private TopFragment mTopFragment;
	private LayoutInflater mLayoutInflater;
	private List<HotSaleItem> mHotSaleItems;

	public TopAdapter(TopFragment topFragment) {
		mTopFragment = topFragment;
		mLayoutInflater = LayoutInflater.from(topFragment.getActivity());
	}

	/**
	 * This does not notify; the caller calls notifyDataSetChanged.
	 */
	public void setDatas(List<HotSaleItem> hotSaleItems) {
		mHotSaleItems = hotSaleItems;
	}

	@Override
	public int getCount() {
		return mHotSaleItems == null ? 0 : mHotSaleItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mHotSaleItems == null ? null : mHotSaleItems.get(position);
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
			// The holder in the tag spares recycled rows the three findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Rows exist only after setDatas gives a non-null list, since getCount is 0 before that.
		HotSaleItem item = mHotSaleItems.get(position);
		viewHolder.mTvName.setText(item.getName());
		// Unlike the singer rows, the description stays visible and carries the chart's
		// introduction.
		viewHolder.mTvDesc.setText(item.getIntor());
		if (mTopFragment.getImageFetcher() != null) {
			// The small picture of the chart; the sub list shows the large one (true).
			mTopFragment.getImageFetcher().loadImage(
					CommonUtils.getTopImageUrl(String.valueOf(item.getId()), false), viewHolder.mImgLogo);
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
