/*
 * Feeds the small song grid inside each song-menu row, showing at most the first four songs of a
 * list as a title and a cover image. A missing cover URL is replaced by a category image derived
 * from the song id, and the discover fragment's image fetcher then loads it. Holding a cover dims
 * it, and tapping it starts playback of that song and logs an analytics event.
 */
package com.fennelin.music.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.AppSongmenuSong;
import com.fennelin.music.fragment.dicover.DiscoverFragment;
import com.fennelin.music.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SongMenuItemAdapter extends BaseAdapter {
	private DiscoverFragment mDiscoverFragment;
	public List<AppSongmenuSong> mAppSongmenuSongs;

	Handler mHandler = new Handler();

	public SongMenuItemAdapter(List<AppSongmenuSong> mAppSongmenuSongs, DiscoverFragment mDiscoverFragment) {
		this.mAppSongmenuSongs = mAppSongmenuSongs;
		this.mDiscoverFragment = mDiscoverFragment;
	}

	@Override
	public int getCount() {
		// The count is capped at four, so a list of seven songs yields 4 and positions 4 to 6 are
		// never bound. A null list yields 0.
		return mAppSongmenuSongs == null ? 0 : mAppSongmenuSongs.size() > 4 ? 4 : mAppSongmenuSongs.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		
		// A convert view that already exists carries its ViewHolder as the tag, so only fresh
		// views pay for inflation and lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mDiscoverFragment.getActivity()).inflate(R.layout.songmenu_song_item, null);
			mViewHolder = new ViewHolder(convertView);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		mViewHolder.setData(mAppSongmenuSongs.get(position));
		
		return convertView;
	}

	public class ViewHolder {
		private TextView mTvSong;
		private ImageView mImgIcon;

		public ViewHolder(View view) {
			mTvSong = (TextView) view.findViewById(R.id.tvSong);
			mImgIcon = (ImageView) view.findViewById(R.id.ImgIcon);
		}

		public void setData(final AppSongmenuSong mAppSongmenuSong) {
			mTvSong.setText(mAppSongmenuSong.getSong());

			// 没有图片时候获取分段推荐图片
			if (mAppSongmenuSong.getImgUrl() == null || "".equals(mAppSongmenuSong.getImgUrl())) {
				mAppSongmenuSong.setImgUrl(CommonUtils.getCategoryImageUrl(mAppSongmenuSong.getSongId() + "", false));
			}

			mDiscoverFragment.getImageFetcher().loadImage(mAppSongmenuSong.getImgUrl(), mImgIcon);
			mImgIcon.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The cover drops to alpha 150 out of 255 while pressed and returns to full
					// opacity on release or cancel.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mImgIcon.setAlpha(150);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						mImgIcon.setAlpha(255);
					}
					// Returning false leaves the event unconsumed, so the click listener below
					// still fires.
					return false;
				}
			});

			mImgIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 歌曲播放
					BaseActivity activity = (BaseActivity) mDiscoverFragment.getActivity();
					// The song's gid is passed to playByGids as text, and the analytics event is
					// logged after playback is requested.
					activity.playByGids(mAppSongmenuSong.getGid() + "");
					MobclickAgent.onEvent(mDiscoverFragment.getActivity(), KeyConstants.Umeng.umeng_play_discover_tab);
				}
			});
		}
	}
}
