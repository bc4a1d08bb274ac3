/*
 * Lists saved search keys for a search fragment, with an optional clear button on each row. The
 * clear button's visibility follows a flag that the fragment sets. Tapping a clear button removes
 * that key through CommonUtils, then asks the fragment to show its keys again, and first hides the
 * key view when the tapped key was the only one listed.
 */
package com.fennelin.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.fragment.online.SearchFragment;
import com.fennelin.music.utils.CommonUtils;

import java.util.List;

public class LenoAdapter extends BaseAdapter {

	private List<String> mLenos = null;
	public boolean mIsShowClearBtn = false;
	private LayoutInflater mLayoutInflater;
	private SearchFragment mSearchFragment;

	public LenoAdapter(SearchFragment searchFragment) {
		mSearchFragment = searchFragment;
		mLayoutInflater = LayoutInflater.from(mSearchFragment.getActivity());
	}

	public void setDatas(List<String> lenos) {
		this.mLenos = lenos;
	}
	
	/**
	 * Returns the list reference that was passed to setDatas.
	 */
	public List<String> getLenos() {
		return mLenos;
	}
	
	@Override
	public int getCount() {
		return mLenos == null ? 0 : mLenos.size();
	}

	@Override
	public Object getItem(int position) {
		return mLenos == null ? null : mLenos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.online_search_lenvon_item, null);
			viewHolder = new ViewHolder(view);
			// Uses the view's plain tag, since this adapter stores nothing else on the row.
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.setData(mLenos.get(position));
		return view;
	}

	public class ViewHolder {

		private TextView mTvSearchName;
		private ImageView mBtnClear;

		public ViewHolder(View view) {
			mTvSearchName = (TextView) view.findViewById(R.id.tvSearchName);
			mBtnClear = (ImageView) view.findViewById(R.id.btnClear);
		}

		public void setData(final String key) {
			mTvSearchName.setText(key);
			// Read again on each bind, so a change made through setIsShowClearBtn shows only after
			// the rows are bound again.
			if (mIsShowClearBtn) {
				mBtnClear.setVisibility(View.VISIBLE);
			} else {
				mBtnClear.setVisibility(View.GONE);
			}
			mBtnClear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonUtils.removeLenvonkey(key);
					if(mSearchFragment != null) {
						// Compared against the list the adapter was given, so a size of 1 means
						// the tapped key was the only entry on screen.
						if(mLenos.size() == 1){
							mSearchFragment.isShowLenoView(false);
						}
						// Reloads the keys from the fragment instead of editing this adapter's
						// list.
						mSearchFragment.showLenvo(mSearchFragment.getLenvos(), true);
					}
				}
			});
		}
	}

	/**
	 * Sets the flag only and does not call notifyDataSetChanged.
	 */
	public void setIsShowClearBtn(boolean isShowClearBtn) {
		this.mIsShowClearBtn = isShowClearBtn;
	}
}
