/*
 * Binds online songs to a list in which each row can expand an operation panel for download, share
 * and add. Only one panel is open at a time, tracked in a map from row position to open state. The
 * play-list id passed in at construction, together with PlayLogicManager's current play-list id
 * and current song gid, decides which row shows the now-playing icon. setDatas must run before
 * binding, because it creates the open-state map.
 */
package com.fennelin.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.activity.DownloadSelectActivity;
import com.fennelin.music.activity.ShareActivity;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.play.PlayLogicManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OnlineMusicSubListAdapter extends BaseAdapter {
	private List<OlSongVO> mMusicList;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private ListView mListView;
	
	private HashMap<Integer, Boolean> mIsOpenMenu = null;// 操作按钮弹出状态
	/**
	 * Id of the play list this adapter shows; -1 turns the now-playing icon off for every row.
	 */
	private int mCurrentPlayId = -1;

	/**
	 * The list view is kept so the last row can be moved into view once its panel opens.
	 */
	public OnlineMusicSubListAdapter(Context context, ListView listView, int currentPlayId) {
		mContext = context;
		mListView = listView;
		mLayoutInflater = LayoutInflater.from(mContext);
		mCurrentPlayId = currentPlayId;
	}

	/**
	 * Rebuilds the open-state map with one closed entry per song, so new data always starts with
	 * every panel closed.
	 */
	public void setDatas(List<OlSongVO> olSongVOs) {
		mMusicList = olSongVOs;
		
		if (mIsOpenMenu == null) {
			mIsOpenMenu = new HashMap<Integer, Boolean>();
		}
		initOpenMenuMap();
	}

	public List<OlSongVO> getDatas() {
		return mMusicList;
	}
	
	/**
	 * 初始化所有操作按钮状态
	 */
	public void initOpenMenuMap() {
		// With no list set, the map keeps its old entries.
		if (mMusicList != null) {
			mIsOpenMenu.clear();
			for (int i = 0; i < mMusicList.size(); i++) {
				mIsOpenMenu.put(i, false);
			}
		}
	}

	@Override
	public int getCount() {
		return (mMusicList == null) ? 0 : mMusicList.size();
	}

	@Override
	public Object getItem(int index) {
		return (mMusicList == null) ? null : mMusicList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View converView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if (converView == null) {
			// Inflates without a parent, so the list view supplies the row's layout params.
			converView = mLayoutInflater.inflate(R.layout.online_music_list_item, null);
			viewHolder = new ViewHolder(converView);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}

		viewHolder.setData(mMusicList.get(position), position);
		return converView;
	}

	/**
	 * 改变操作栏弹出的状态 当其他列表项收起时
	 */
	public void changeOpenMenuState() {
		// Sets every position to closed and refreshes; operateDispose calls this before it opens a
		// row.
		Iterator<Map.Entry<Integer, Boolean>> iter = mIsOpenMenu.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iter.next();
			entry.setValue(false);
		}
		notifyDataSetChanged();
	}

	//////////////////////////// ViewHolder//////////////////////////////////
	/**
	 * ViewHolder
	 */
	public class ViewHolder {
		private TextView mTvName;
		private TextView mTvDesc;
		private ImageView mImgMusicOperate;
		private View mLinOperate;
		private ImageView mImgCurrentPlay;
		private Button mBtnDownload;
		private Button mBtnShare;
		private Button mBtnAdd;

		/**
		 * Looks up each child view once so later binds can skip findViewById.
		 */
		public ViewHolder(View view) {
			mTvName = (TextView) view.findViewById(R.id.tvName);
			mTvDesc = (TextView) view.findViewById(R.id.tvDesc);
			mImgMusicOperate = (ImageView) view.findViewById(R.id.imgMusicOperate);
			mLinOperate = view.findViewById(R.id.linOperate);
			mImgCurrentPlay = (ImageView) view.findViewById(R.id.imgCurrentPlay);
			
			mBtnDownload = (Button) view.findViewById(R.id.btnDownload);
			mBtnShare = (Button) view.findViewById(R.id.btnShare);
			mBtnAdd = (Button) view.findViewById(R.id.btnAdd);
		}

		public void setData(final OlSongVO olSongVO, final int position) {
			// Clears the state a recycled row could carry before it is set again from mIsOpenMenu.
			mImgMusicOperate.setSelected(false);
			mLinOperate.setVisibility(View.GONE);
			mLinOperate.setTag(false);
			// The tag mirrors this position's open state, and operateDispose reads it on the next
			// tap.
			mImgMusicOperate.setTag(mIsOpenMenu.get(position));
			
			mTvName.setText(olSongVO.getSong());
			mTvDesc.setText(olSongVO.getSinger());

			if (!mIsOpenMenu.get(position)) {
				mImgMusicOperate.setSelected(false);
				mLinOperate.setVisibility(View.GONE);
			} else {
				mImgMusicOperate.setSelected(true);
				mLinOperate.setVisibility(View.VISIBLE);
			}
			
			// The play icon needs three things: this adapter has a play-list id, that id is the
			// one playing now, and the playing song's gid equals this row's gid.
			int currentId = PlayLogicManager.newInstance().getCurrentPlayId();
			
			long gid = -1;
			//判断当前歌曲列表项的gid和当前正在播放的歌曲的gid
			if (PlayLogicManager.newInstance().getmCurMusic() != null) {
				// The playing song's gid is a number; this row's gid is a string and must parse as
				// a long, or Long.parseLong throws a NumberFormatException.
				gid = PlayLogicManager.newInstance().getmCurMusic().getGid();
			}
			//当id一致 同时播放列表id为当前列表id
			if(mCurrentPlayId != -1 && currentId == mCurrentPlayId  && gid == Long.parseLong(olSongVO.getGid())){
				mImgCurrentPlay.setVisibility(View.VISIBLE);
			}else{
				mImgCurrentPlay.setVisibility(View.GONE);
			}
			
			mImgMusicOperate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Passes the holder's own views and this bind's position, so the tap acts on
					// the row that is shown now.
					operateDispose(mImgMusicOperate, mLinOperate, position, olSongVO);
				}
			});
			// Each listener keeps this row's song, so a recycled view acts on the song it shows.
			mBtnDownload.setOnClickListener(new OperateChildButtonClickListener(olSongVO));
			mBtnShare.setOnClickListener(new OperateChildButtonClickListener(olSongVO));
			mBtnAdd.setOnClickListener(new OperateChildButtonClickListener(olSongVO));
		}

		/**
		 * A closed row closes every other panel, opens here, stores true and refreshes. An open
		 * row closes only itself and stores false without a refresh.
		 */
		public void operateDispose(View mImgMusicOperate, View mLinOperate, int position, OlSongVO olSongVO){
			boolean isOpen = false;
			if (mImgMusicOperate.getTag() != null) {
				isOpen = (Boolean) mImgMusicOperate.getTag();
			}
			if (isOpen) {
				mImgMusicOperate.setSelected(false);
				mLinOperate.setVisibility(View.GONE);
				mIsOpenMenu.put(position, false);
			} else {
				changeOpenMenuState();
				
				mImgMusicOperate.setSelected(true);
				mLinOperate.setVisibility(View.VISIBLE);
				
				//当为最后一条数据时
				if(position == (mMusicList.size() - 1)){
					// On the final row, the list is moved to that position once its panel opens.
					mListView.setSelection(position);
				}
				
				mIsOpenMenu.put(position, true);
				
				notifyDataSetChanged();
			}
			// Flips the tag so a second tap before the next rebind takes the other branch.
			mImgMusicOperate.setTag(!isOpen);
		}
		
		/**
		 * 操作按钮的点击事件处理
		 */
		public class OperateChildButtonClickListener implements View.OnClickListener{
			/**
			 * Holds the song fixed when the listener was made, since one listener class serves
			 * every button in the row.
			 */
			private OlSongVO mOlSongVO;

			public OperateChildButtonClickListener(OlSongVO olSongVO) {
				mOlSongVO = olSongVO;
			}

			@Override
			public void onClick(View v) {
				// Dispatches on the button's view id; ids without a case fall to default and do
				// nothing.
				switch (v.getId()) {
				//分享
				case R.id.btnShare:
					ShareActivity.startActivity(mContext, mOlSongVO.getSong(), mOlSongVO.getSinger());
					break;
				//下载
				case R.id.btnDownload:
					Intent intent = new Intent(mContext, DownloadSelectActivity.class);
					// Passes the whole song object to the download picker under the "song_vo" key.
					intent.putExtra("song_vo", mOlSongVO);
					mContext.startActivity(intent);
					break;
				default:
					break;
				}
			
			}
			
		}
	}
	
	
}
