/*
 * Binds a song list to rows of music_list_item; the list holds either local MusicInfo items or
 * online OlSongVO items, never both at once. setDatas stores the list in the field that matches
 * the flag and records the flag in isNetData, and getCount, getItem and getView then read only the
 * list that matches it. getView builds a ViewHolder once per new row and keeps it under VIEW_TAG.
 * It then sets the row's plain tag to a per-item value and lets the holder fill in name and
 * singer. The holder hides the operate image and panel, so rows here show text only.
 */
package com.fennelin.music.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.widget.ViewFixedTags;

import java.util.List;

public class PlayingAdapter extends BaseAdapter {
	public Context mContext;
	/** 本地音乐列表数据 */
	private List<MusicInfo> mMusicList;
	/** 网络音乐列表数据 */
	public List<OlSongVO> mOlSongVOs;
	/**
	 * Chooses which of the two lists every read uses; setDatas keeps it in step with the list just
	 * stored.
	 */
	public boolean isNetData = false;

	/**
	 * Key for the holder tag, kept apart from the plain tag because getView overwrites the plain
	 * tag on every bind.
	 */
	public static final int VIEW_TAG = 0xff888888;

	public PlayingAdapter(Context context) {
		mContext = context;
	}

	/**
	 * The list that is not chosen keeps its previous reference rather than being cleared.
	 */
	public void setDatas(Object datas, boolean _isNetData) {
		isNetData = _isNetData;
		if (!isNetData) {
			mMusicList = (List<MusicInfo>) datas;
		} else {
			mOlSongVOs = (List<OlSongVO>) datas;
		}
	}

	/**
	 * Returns whichever list is active as Object, so the caller must cast by isNetData.
	 */
	public Object getDatas() {
		return isNetData ? mOlSongVOs : mMusicList;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached to a list before
		// setDatas runs.
		if (isNetData) {
			return mOlSongVOs == null ? 0 : mOlSongVOs.size();
		} else {
			return mMusicList == null ? 0 : mMusicList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (isNetData)
			return (mOlSongVOs == null ? null : mOlSongVOs.get(position));
		else
			return mMusicList == null ? null : mMusicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow items when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if (view == null) {
			view = new ViewFixedTags(mContext).init(R.layout.music_list_item);
			holder = new ViewHolder(view);
			view.setTag(VIEW_TAG, holder);
		} else {
			holder = (ViewHolder) view.getTag(VIEW_TAG);
		}

		if (isNetData) {
			OlSongVO olSongVO = mOlSongVOs.get(position);
			// The plain tag is the singer string in online mode and the music id in local mode, so
			// code reading getTag() on a row gets a different type per mode.
			view.setTag(olSongVO.getSinger());
			holder.setData(olSongVO, position);
		} else {
			MusicInfo musicInfo = mMusicList.get(position);
			view.setTag(musicInfo.getId());
			holder.setData(musicInfo, position);
		}

		return view;
	}


	public class ViewHolder {
		private View mLinOperate;
		public CheckBox mCboChecked;
		public ImageView mImgMusicOperate;
		public TextView mTvMusicName, mTvMusicSinger;

		public ViewHolder(View convertView) {
			mTvMusicName = (TextView) convertView.findViewById(R.id.tvMusicName);
			mTvMusicSinger = (TextView) convertView.findViewById(R.id.tvMusicSinger);
			mImgMusicOperate = (ImageView) convertView.findViewById(R.id.imgMusicOperate);
			mLinOperate = convertView.findViewById(R.id.linOperate);
			mLinOperate.setVisibility(View.GONE);
			mImgMusicOperate.setVisibility(View.GONE);
		}

		/**
		 * The cast follows the adapter's isNetData, not the object's type, so an object of the
		 * other kind throws ClassCastException.
		 */
		public void setData(Object object, final int position) {
			MusicInfo musicInfo = null;
			OlSongVO olSongVO = null;
			if (isNetData)
				olSongVO = (OlSongVO) object;
			else
				musicInfo = (MusicInfo) object;
			// Resets selection, tag and panel on every bind so a recycled row carries no state
			// from its previous item.
			mImgMusicOperate.setSelected(false);
			mLinOperate.setTag(false);
			mLinOperate.setVisibility(View.GONE);
			if (isNetData) {
				mTvMusicName.setText(olSongVO.getSong());
				mTvMusicSinger.setText(olSongVO.getSinger());
			} else {
				mTvMusicName.setText(musicInfo.getTitle());
				mTvMusicSinger.setText(musicInfo.getArtist());
			}
		}


	}
}
