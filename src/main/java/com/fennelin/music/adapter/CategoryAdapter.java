/*
 * Adapter for CategoryFragment's list. Each row shows a Category's type as its name and its small
 * picture, loaded through the fragment's image fetcher. Rows are recycled with a ViewHolder kept
 * in the view's tag, and the description line is always hidden.
 */
package com.fennelin.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.bean.Category;
import com.fennelin.music.fragment.online.CategoryFragment;
import com.fennelin.music.utils.CommonUtils;

import java.util.List;

/**
 * Rows of the category list: the category's picture and name.
 */
public class CategoryAdapter extends BaseAdapter {
	private CategoryFragment mCategoryFragment;
	private LayoutInflater mLayoutInflater;
	private List<Category> mCategories;

	public CategoryAdapter(CategoryFragment categoryFragment) {
		mCategoryFragment = categoryFragment;
		mLayoutInflater = LayoutInflater.from(categoryFragment.getActivity());
	}

	/**
	 * This does not notify; the caller calls notifyDataSetChanged.
	 */
	public void setDatas(List<Category> categories) {
		mCategories = categories;
	}

	@Override
	public int getCount() {
		// A list that was never set counts as zero rows.
		return mCategories == null ? 0 : mCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategories == null ? null : mCategories.get(position);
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
		// The list is read directly; the ListView asks only for positions below getCount.
		Category category = mCategories.get(position);
		viewHolder.mTvName.setText(category.getType());
		viewHolder.mTvDesc.setVisibility(View.GONE);
		// Without an image fetcher, no picture is requested and the ImageView keeps whatever it
		// last showed.
		if (mCategoryFragment.getImageFetcher() != null) {
			// The small picture of the category; the sub list shows the large one (true).
			mCategoryFragment.getImageFetcher().loadImage(
					CommonUtils.getCategoryImageUrl(String.valueOf(category.getId()), false), viewHolder.mImgLogo);
		}
		return convertView;
	}

	/**
	 * Holds the row's views so findViewById runs once per inflated row, not on every bind.
	 */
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
