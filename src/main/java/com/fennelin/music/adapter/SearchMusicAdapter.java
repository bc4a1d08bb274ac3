/*
 * Shows online search results inside SearchMusicFragment and lets the user pick one song. Tapping
 * the add text on a row puts the chosen OlSongVO into an Intent under "result_online_song", sets
 * RESULT_OK on the fragment's activity and finishes that activity, which returns the pick to
 * whichever activity started it. The constructor takes its inflater from the fragment's activity,
 * so the fragment must be attached when the adapter is built. setDatas does not call
 * notifyDataSetChanged, so the caller must refresh the list after it. getDatas returns the stored
 * list.
 */
package com.fennelin.music.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.fragment.dicover.SearchMusicFragment;

import java.util.List;

public class SearchMusicAdapter extends BaseAdapter {
	private List<OlSongVO> mMusicList;
	private LayoutInflater mLayoutInflater;
	private SearchMusicFragment mSearchMusicFragment;

	public SearchMusicAdapter(SearchMusicFragment searchMusicFragment) {
		mSearchMusicFragment = searchMusicFragment;
		// getActivity() is read here at construction, so a detached fragment would give no
		// activity to inflate from.
		mLayoutInflater = LayoutInflater.from(mSearchMusicFragment.getActivity());
	}

	public void setDatas(List<OlSongVO> olSongVOs) {
		this.mMusicList = olSongVOs;
	}

	public List<OlSongVO> getDatas() {
		return mMusicList;
	}

	@Override
	public int getCount() {
		return mMusicList == null? 0: mMusicList.size();
	}

	@Override
	public Object getItem(int index) {
		return mMusicList == null? null: mMusicList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.search_music_item, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Rebinds the holder each time; a null list never reaches here because getCount is 0 then.
		holder.setData(mMusicList.get(position), position);

		return view;
	}

	public class ViewHolder {
		private TextView mTvName, mTvDesc, mTvAddMusic;
		public ViewHolder(View convertView) {
			mTvName = (TextView) convertView.findViewById(R.id.tvName);
			mTvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
			mTvAddMusic = (TextView) convertView.findViewById(R.id.tvAddMusic);
		}

		public void setData(final OlSongVO olSongVO, int position) {
			mTvName.setText(olSongVO.getSong());
			mTvDesc.setText(olSongVO.getSinger());
			// The listener is rebuilt per bind, so it returns this row's song even on a recycled
			// view.
			mTvAddMusic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getActivity() is called again at click time, so the fragment must still be
					// attached when the tap happens.
					if (mSearchMusicFragment != null) {
						Intent intent = new Intent();
						intent.putExtra("result_online_song", olSongVO);
						mSearchMusicFragment.getActivity().setResult(Activity.RESULT_OK, intent);
						mSearchMusicFragment.getActivity().finish();
					}
				}
			});
		}
	}
}
