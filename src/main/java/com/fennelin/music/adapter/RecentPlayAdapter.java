/*
 * Shows recently played songs, where each RecentPlay wraps either a local or an online song. Each
 * row can open an action panel with Share and Delete, and at most one panel is open at a time.
 * mIsOpenMenu maps row position to open state, and setDatas rebuilds it with every entry false; it
 * must run before any row is bound, because setData reads the map. Tapping the operate image goes
 * through operateDispose, which closes every panel through changeOpenMenuState before opening one,
 * then redraws. Share opens ShareActivity with title and singer, and Delete removes the item and
 * asks the hosting RecentPlayActivity to reload.
 */
package com.fennelin.music.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.activity.RecentPlayActivity;
import com.fennelin.music.activity.ShareActivity;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.RecentPlay;
import com.fennelin.music.utils.RecentPlayUtil;
import com.fennelin.music.widget.ViewFixedTags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecentPlayAdapter extends BaseAdapter {
	public Context mContext;
	public List<RecentPlay> mRecentPlays;
	public static final int VIEW_TAG = 0xff888888;

	/**
	 * Keyed by row position rather than by item; it stays null until the first setDatas.
	 */
	private HashMap<Integer, Boolean> mIsOpenMenu = null;

	public RecentPlayAdapter(Context context) {
		mContext = context;
	}

	public void setDatas(List<RecentPlay> recentPlays) {
		mRecentPlays = recentPlays;
		// Created once and reused, so later setDatas calls refill the same map.
		if (mIsOpenMenu == null)
			mIsOpenMenu = new HashMap<Integer, Boolean>();
		initOpenMenuMap();
	}

	/**
	 * Clears the map, then marks every index 0..size-1 closed; with a null list the old entries
	 * stay as they were.
	 */
	public void initOpenMenuMap(){
		if (mRecentPlays != null) {
			mIsOpenMenu.clear();
			for (int i = 0; i < mRecentPlays.size(); i++) {
				mIsOpenMenu.put(i, false);
			}
		}
	}

	public List<RecentPlay> getDatas() {
		return mRecentPlays;
	}

	@Override
	public int getCount() {
		return mRecentPlays == null ? 0 : mRecentPlays.size();
	}

	@Override
	public Object getItem(int position) {
		return mRecentPlays == null ? null : mRecentPlays.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if (view == null) {
			view = new ViewFixedTags(mContext).init(R.layout.recent_play_item);
			holder = new ViewHolder(view);
			view.setTag(VIEW_TAG, holder);
		} else {
			holder = (ViewHolder) view.getTag(VIEW_TAG);
		}

		holder.setData(mRecentPlays.get(position), position);

		return view;
	}

	/**
	 * setValue changes values in place without altering the key set, so iterating while writing is
	 * fine; the redraw then shows every panel closed.
	 */
	public void changeOpenMenuState() {
		Iterator<Map.Entry<Integer, Boolean>> iter = mIsOpenMenu.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iter.next();
			entry.setValue(false);
		}
		notifyDataSetChanged();
	}

	public class ViewHolder {
		private View mLinOperate;
		private Button mBtnShare;
		private Button mBtnDelete;
		public CheckBox mCboChecked;
		public ImageView mImgMusicOperate;
		public TextView mTvMusicName, mTvMusicSinger;

		public ViewHolder(View convertView) {
			mTvMusicName = (TextView) convertView.findViewById(R.id.tvMusicName);
			mTvMusicSinger = (TextView) convertView.findViewById(R.id.tvMusicSinger);
			mImgMusicOperate = (ImageView) convertView.findViewById(R.id.imgMusicOperate);
			mLinOperate = convertView.findViewById(R.id.linOperate);
			mBtnShare = (Button) convertView.findViewById(R.id.btnShare);
			mBtnDelete = (Button) convertView.findViewById(R.id.btnDelete);
		}

		public void setData(final RecentPlay recentPlay, final int position) {
			MusicInfo musicInfo = null;
			OlSongVO olSongVO = null;
			if (recentPlay.isNetData())
				olSongVO = recentPlay.getOlSongVO();
			else
				musicInfo = recentPlay.getMusicInfo();
			mImgMusicOperate.setSelected(false);
			mLinOperate.setTag(false);
			// The image tag mirrors the map entry, and operateDispose reads it to decide whether
			// this tap opens or closes.
			mImgMusicOperate.setTag(mIsOpenMenu.get(position));
			mLinOperate.setVisibility(View.GONE);
			if (recentPlay.isNetData()) {
				mTvMusicName.setText(olSongVO.getSong());
				mTvMusicSinger.setText(olSongVO.getSinger());
			} else {
				mTvMusicName.setText(musicInfo.getTitle());
				mTvMusicSinger.setText(musicInfo.getArtist());
			}

			// The map sets the final visibility, overriding the reset above, so an open row stays
			// open after scrolling and rebinding.
			if (!mIsOpenMenu.get(position)) {
				mImgMusicOperate.setSelected(false);
				mLinOperate.setVisibility(View.GONE);
			} else {
				mImgMusicOperate.setSelected(true);
				mLinOperate.setVisibility(View.VISIBLE);
			}
			// The listeners are rebuilt on each bind, so a recycled view acts on this row's position
			// and item.
			mImgMusicOperate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					operateDispose(mImgMusicOperate, mLinOperate, position, recentPlay);
				}
			});
			mBtnDelete.setOnClickListener(new OperateChildButtonClickListener(recentPlay));
			mBtnShare.setOnClickListener(new OperateChildButtonClickListener(recentPlay));
		}

		/**
		 * The parameters shadow the holder fields of the same names. For example, with row 2 open,
		 * a tap on row 5 (tag false) runs changeOpenMenuState, opens row 5 and leaves the map as
		 * {2:false, 5:true}. A second tap on row 5 (tag true) closes it and stores 5:false.
		 */
		public void operateDispose(View mImgMusicOperate, View mLinOperate, final int position, RecentPlay recentPlay) {
			boolean isOpen = false;
			if(mImgMusicOperate.getTag() != null)
				isOpen = (Boolean) mImgMusicOperate.getTag();
			if (isOpen) {
				mImgMusicOperate.setSelected(false);
				mLinOperate.setVisibility(View.GONE);
				mIsOpenMenu.put(position, false);
			} else {
				changeOpenMenuState();
				mImgMusicOperate.setSelected(true);
				mLinOperate.setVisibility(View.VISIBLE);
				mIsOpenMenu.put(position, true);
				notifyDataSetChanged();
			}
			// Flips the tag so the next tap reverses this one; when the redraw rebinds the row,
			// the tag is set again from the map.
			mImgMusicOperate.setTag(!isOpen);
		}

		/**
		 * One listener type serves both buttons and tells them apart by view id; it acts on the
		 * item captured at bind time.
		 */
		public class OperateChildButtonClickListener implements View.OnClickListener{
			private RecentPlay mRecentPlay;
			public OperateChildButtonClickListener(RecentPlay recentPlay) {
				mRecentPlay = recentPlay;
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()){
					case R.id.btnShare:
						if (mRecentPlay.isNetData()) {
							ShareActivity.startActivity(mContext, mRecentPlay.getOlSongVO().getSong(), mRecentPlay.getOlSongVO().getSinger());
						} else {
							ShareActivity.startActivity(mContext, mRecentPlay.getMusicInfo().getTitle(), mRecentPlay.getMusicInfo().getArtist());
						}
						break;
					case R.id.btnDelete:
						// The adapter's context must be a RecentPlayActivity here, or the cast
						// throws ClassCastException.
						RecentPlayUtil.removeRecentPlay(mRecentPlay);
						((RecentPlayActivity)mContext).initData();
						break;

				}
			}
		}
	}
}
