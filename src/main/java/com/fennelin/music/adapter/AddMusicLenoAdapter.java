package com.fennelin.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.fragment.online.AddMusicFragment;
import com.fennelin.music.utils.CommonUtils;

import java.util.List;

/**
 * Adapter for a list of string keys with an optional clear icon per row. Rows are reused through a
 * ViewHolder kept in the view's tag. The clear icon removes a key via CommonUtils.removeLenvonkey
 * and asks the fragment to redraw the list. mIsShowClearBtn decides, on each bind, whether the
 * icon is visible.
 */
public class AddMusicLenoAdapter extends BaseAdapter {

	private List<String> mLenos = null;
	private LayoutInflater mLayoutInflater;
	private AddMusicFragment mAddMusicFragment;
	/**
	 * Read at bind time, so a change only shows on rows bound afterwards.
	 */
	public boolean mIsShowClearBtn = false;
	
	public AddMusicLenoAdapter(AddMusicFragment fragment) {
		this.mAddMusicFragment = fragment;

		mLayoutInflater = LayoutInflater
				.from(this.mAddMusicFragment.getActivity());
	}

	public void setDatas(List<String> lenos) {
		this.mLenos = lenos;
	}
	
	public List<String> getLenos() {
		return this.mLenos;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never called for it.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.online_search_lenvon_item,null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(mLenos.get(position));
		return convertView;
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
			// Recycled rows reuse the icon, so visibility is set on every bind in both directions.
			if (mIsShowClearBtn) {
				mBtnClear.setVisibility(View.VISIBLE);
			} else {
				mBtnClear.setVisibility(View.GONE);
			}
			mBtnClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The key is removed first so that getLenvos() below returns the list without
					// it.
					CommonUtils.removeLenvonkey(key);
					if (mAddMusicFragment != null) {
						// Checked against the list still held by the adapter: one entry left means
						// the one just removed was the last, so the fragment hides the whole view.
						if (mLenos.size() == 1) {
							mAddMusicFragment.isShowLenoView(false);
						}
						mAddMusicFragment.showLenvo(mAddMusicFragment.getLenvos(), true);
					}
				}
			});
		}
	}

	/**
	 * Takes effect on the next bind of each row.
	 */
	public void setIsShowClearBtn(boolean isShow) {
		this.mIsShowClearBtn = isShow;
	}
}
