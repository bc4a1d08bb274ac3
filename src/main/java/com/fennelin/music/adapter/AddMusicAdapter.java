/*
 * List adapter for online songs that a user can pick to add. Each row shows song name and singer,
 * and rows are reused through a ViewHolder stored in the view's tag. Tapping a row's add label
 * ends the host activity with RESULT_OK and returns the chosen OlSongVO under the
 * "result_add_song" extra.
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
import com.fennelin.music.fragment.online.AddMusicFragment;

import java.util.List;

public class AddMusicAdapter extends BaseAdapter {

	private List<OlSongVO> mMusicList;
	private LayoutInflater mLayoutInflater;
	private AddMusicFragment mAddMusicFragment;

	public AddMusicAdapter(AddMusicFragment fragment) {
		this.mAddMusicFragment = fragment;

		// The inflater comes from the fragment's activity, so the fragment must be attached when
		// the adapter is created.
		mLayoutInflater = LayoutInflater
				.from(this.mAddMusicFragment.getActivity());
	}

	public void setDatas(List<OlSongVO> musicList) {
		this.mMusicList = musicList;
	}
	
	public List<OlSongVO> getDatas() {
		return this.mMusicList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for a position.
		return mMusicList == null ? 0 : mMusicList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMusicList == null ? null : mMusicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// Inflates only when there is no recycled row; otherwise the existing holder is rebound to
		// the new position.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.search_music_item,
					null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(mMusicList.get(position), position);
		return convertView;
	}

	public class ViewHolder {

		private TextView mTvName;
		private TextView mTvDesc;
		private TextView mTvAddMusic;

		public ViewHolder(View view) {

			mTvName = (TextView) view.findViewById(R.id.tvName);
			mTvDesc = (TextView) view.findViewById(R.id.tvDesc);
			mTvAddMusic = (TextView) view.findViewById(R.id.tvAddMusic);
		}

		public void setData(final OlSongVO songVO, final int position) {

			mTvName.setText(songVO.getSong());
			mTvDesc.setText(songVO.getSinger());
			// The listener is replaced on every bind, so a recycled row always returns the song it
			// currently shows.
			mTvAddMusic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (mAddMusicFragment != null) {
						Intent intent= new Intent();
						// The caller reads the picked song from this extra; OlSongVO must be
						// storable in an Intent for putExtra to accept it.
						intent.putExtra("result_add_song", songVO);
						mAddMusicFragment.getActivity().setResult(Activity.RESULT_OK,intent);
						mAddMusicFragment.getActivity().finish();
					}
				}
			});
		}
	}
}
