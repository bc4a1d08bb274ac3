/*
 * Binds the locally stored songs to a list and keeps two maps keyed by row position: one holds
 * edit-mode check state and the other holds which row's operation panel is expanded. setDatas must
 * run before any other call, because it creates both maps and rebuilds them with one false entry
 * per song. The fragment supplies the edit-mode flag, the list view and the delete action.
 * PlayLogicManager decides which row shows the now-playing icon. Bulk selection methods change the
 * check map and refresh the list, and the query methods read selections back as counts, songs or
 * positions.
 */
package com.fennelin.music.adapter;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.activity.ShareActivity;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.fragment.local.LocalFragment;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.widget.ViewFixedTags;
import com.encore.libs.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalAdapter extends BaseAdapter{

	/**
	 * Shared by reference with the caller; removeChecked changes this same list in place.
	 */
	private List<MusicInfo> mMusicList;
	private LayoutInflater mLayoutInflater;
	private LocalFragment mLocalFragment;
	/**
	 * Key for the view-holder tag; getView needs a keyed tag because the plain tag is replaced
	 * with the song id on every bind.
	 */
	public static final int VIEW_TAG = 0xff888888;
	

	/***
	 * 编辑模式相关
	 */
	private HashMap<Integer, Boolean> mIsCheckedMap = null;//当前编辑模式下选中状态
	/**
	 * Row position to whether that row's operation panel is open; changeOpenMenuState keeps at
	 * most one entry true.
	 */
	private HashMap<Integer, Boolean> mIsOpenMenu = null;//操作按钮弹出状态
	private int mLcdWidth = 0;// 屏幕分辨率 宽
	private float mDensity = 0;// 屏幕像素密度
	
	/**
	 * Reads the screen metrics at once, so the fragment must already be attached to an activity.
	 */
	public LocalAdapter(LocalFragment localFragment) {
		mLocalFragment = localFragment;
		mLayoutInflater = LayoutInflater.from(mLocalFragment.getActivity());
		getSystemInfo();// 获得系统分辨率
	}

	/**
	 * Rebuilding both maps resets every check and every open panel, so a new list never keeps
	 * state from an old position.
	 */
	public void setDatas(List<MusicInfo> musics) {
		mMusicList = musics;

		if (mIsCheckedMap == null) {
			mIsCheckedMap = new HashMap<Integer, Boolean>();
		}
		initCheckMap();// 初始化全部按钮状态
		
		if (mIsOpenMenu == null) {
			mIsOpenMenu = new HashMap<Integer, Boolean>();
		}
		initOpenMenuMap();
	}
	
	/**
	 * Does nothing when no list has been set, and then the map keeps its old entries.
	 */
	public void initCheckMap(){
		if (mMusicList != null) {
			mIsCheckedMap.clear();
			for (int i = 0; i < mMusicList.size(); i++) {
				mIsCheckedMap.put(i, false);
			}
		}
	}
	
	public void initOpenMenuMap() {
		if (mMusicList != null) {
			mIsOpenMenu.clear();
			for (int i = 0; i < mMusicList.size(); i++) {
				mIsOpenMenu.put(i, false);
			}
		}
	}

	/**
	 * Hiding edit mode clears all checks; showing it only refreshes the rows so the checkboxes
	 * appear.
	 */
	public void setEditPackVisibility(boolean isVisibility) {
		if (!isVisibility) {
			initCheckMap();// 初始化按钮状态
		}
		notifyDataSetChanged();
	}

	public List<MusicInfo> getDatas() {
		return mMusicList;
	}

	@Override
	public int getCount() {
		return  (mMusicList == null) ? 0 : mMusicList.size();
	}

	@Override
	public Object getItem(int pos) {
		 return (mMusicList == null) ? null : mMusicList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// Runs before the recycle check because the holder is bound to this song whether the view
		// is new or reused.
		MusicInfo musicInfo = mMusicList.get(position);
		
		ViewHolder viewHolder;
		
		if (view == null) {
			view = new ViewFixedTags(mLocalFragment.getActivity().getApplicationContext()).init(R.layout.music_list_item);
			viewHolder = new ViewHolder(view, musicInfo);
			// The holder is created once per inflated view and reused on every later bind of that
			// view.
			view.setTag(VIEW_TAG, viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag(VIEW_TAG);
		}
		
		// The fragment can read the song id straight from a row view through this plain tag.
		view.setTag(musicInfo.getId());
		
		viewHolder.setData(musicInfo, position);
		
		return view;
	}

	/**
	 * 改变操作栏弹出的状态 当其他列表项收起时
	 */
	public void changeOpenMenuState(){
		// Closes every panel and refreshes; the operate button calls it before opening one row, so
		// only one panel is open.
		Iterator<Map.Entry<Integer, Boolean>> iter = mIsOpenMenu.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iter.next();
			entry.setValue(false);
		}
		notifyDataSetChanged();
	}

	public void selectAll() {
		// Marks every entry in the map, which covers each position rebuilt by initCheckMap.
		Iterator<Map.Entry<Integer, Boolean>> iter = mIsCheckedMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iter.next();
			entry.setValue(true);
		}
		notifyDataSetChanged();
	}

	public void invertAll() {
		// Clears every entry in the map to false, just as initCheckMap does, but keeps the
		// existing keys.
		Iterator<Map.Entry<Integer, Boolean>> iter = mIsCheckedMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iter.next();
			entry.setValue(false);
		}

		notifyDataSetChanged();
	}

	/**
	 * 是否编辑全选
	 * 
	 * @return true 全选状态
	 */
	public boolean checkIsSelectAll() {
		// An empty map returns true, since no entry is found unchecked.
		Iterator<Map.Entry<Integer, Boolean>> iter = mIsCheckedMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iter.next();
			boolean val = entry.getValue();
			if (val == false) {
				return false;
			}
		}
		return true;
	}

	public void onEditModelItemClick(int position, View view) {
		if (mIsCheckedMap != null) {

			// Toggles the entry; for example, position 3 holding false becomes true and its
			// checkbox shows checked.
			if (mIsCheckedMap.get(position)) {
				mIsCheckedMap.put(position, false);
			} else {
				mIsCheckedMap.put(position, true);
			}
			// Updates only the tapped row's checkbox instead of calling notifyDataSetChanged, so
			// the list does not rebind.
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.cboChecked);
			
			Log.d("local","checkBoiIsNull ="+(checkBox == null));

			if (checkBox != null) {
				checkBox.setChecked(mIsCheckedMap.get(position));
			}
		}

	}

	/**
	 * 获取当前选中的数目
	 */
	public int getCheckedCount() {
		int count = 0;
		// For example, a map of {0:false, 1:true, 2:true} returns 2.
		Iterator<Map.Entry<Integer, Boolean>> iter = mIsCheckedMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iter.next();
			if (entry.getValue()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 获取当前已选中的MusicInfo
	 */
	public List<MusicInfo> getCheckMusic() {
		List<MusicInfo> resultList = new ArrayList<MusicInfo>();

		// Matches each checked position to the song at that index, so the map and the list must be
		// the same size.
		Iterator<Map.Entry<Integer, Boolean>> iter = mIsCheckedMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iter.next();

			int position = entry.getKey();
			boolean val = entry.getValue();

			if (val && mMusicList != null) {
				resultList.add(mMusicList.get(position));
			}
		}
		return resultList;
	}
	
	/**
	 * 获取当前选中的索引
	 */
	public int[] getCheckedIndexs() {

		List<Integer> resultIndexList = new ArrayList<Integer>();// 将所有checked的pos添加进去

		// The order of the positions follows the HashMap iteration order, not the order in which
		// they were checked.
		Iterator<Map.Entry<Integer, Boolean>> it = mIsCheckedMap.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<Integer, Boolean> entry = it.next();

			if (entry.getValue()) {// 判断当前条目是否已经被选择
				int pos = entry.getKey();
				resultIndexList.add(pos);// 选择的pos添加到列表中
			}
		}

		int[] resultIndex = new int[resultIndexList.size()];// 将集合转换成array数组

		for (int i = 0; i < resultIndexList.size(); i++) {
			resultIndex[i] = resultIndexList.get(i);
		}
		return resultIndex;
	}
	
	/**
	 * 删除需要删除的数据 
	 * @param removeList 要删除的数据
	 * @return 删除后的数据
	 */
	public List<MusicInfo> removeChecked(List<MusicInfo> removeList){
		// Drops the map keys for the songs being removed, removes the songs, and then rebuilds the
		// map for the shorter list. For example, removing B from [A,B,C] leaves [A,C] with
		// positions 0 and 1 unchecked.
		if(removeList != null){
			for (MusicInfo musicInfo : removeList) {
				// Looks up each index before removeAll runs, while the positions still point at
				// the old layout.
				mIsCheckedMap.remove(mMusicList.indexOf(musicInfo));
			}
			mMusicList.removeAll(removeList);
			initCheckMap();// 初始化全部按钮状态
			// Returns the adapter's own list; the caller still has to refresh the view.
			return mMusicList;
		}
		return null;
	}
	
	//////////////////////////ViewHolder//////////////////////////////////
	/**
	 * ViewHolder
	 */
	public class ViewHolder {
		private View mLinOperate;
		private ImageView mImgCurrentPlay;
        public CheckBox mCboChecked;
		public ImageView mImgMusicOperate;
		public TextView mTvMusicName;
		public TextView mTvMusicSinger;
		private Button mBtnShare;
        private Button mBtnDelete;

		/**
		 * Looks up each child view once so setData can skip findViewById; the song argument is not
		 * used here.
		 */
		public ViewHolder(View view, MusicInfo musicInfo) {
			mTvMusicName = (TextView) view.findViewById(R.id.tvMusicName);
			mTvMusicSinger = (TextView) view.findViewById(R.id.tvMusicSinger);
			mImgMusicOperate = (ImageView) view.findViewById(R.id.imgMusicOperate);
			mCboChecked = (CheckBox) view.findViewById(R.id.cboChecked);
			mImgCurrentPlay = (ImageView) view.findViewById(R.id.imgCurrentPlay);
			mLinOperate = view.findViewById(R.id.linOperate);
			mBtnShare = (Button) view.findViewById(R.id.btnShare);
			mBtnDelete = (Button) view.findViewById(R.id.btnDelete);
		}

		public void setData(final MusicInfo musicInfo, final int position) {
			// Resets every state a recycled row could carry before the branches below set it again
			// for this position.
			mImgMusicOperate.setSelected(false);
			mLinOperate.setTag(false);
			// The operate button's tag mirrors this row's open state, and the click listener reads
			// it to decide whether to open or close.
			mImgMusicOperate.setTag(mIsOpenMenu.get(position));
			mLinOperate.setVisibility(View.GONE);
			mTvMusicName.setText(musicInfo.getTitle());
			mTvMusicSinger.setText(musicInfo.getArtist());

			// Edit mode shows only the checkbox; the operate button, panel listeners and play icon
			// are handled only in normal mode.
			if (mLocalFragment != null && mLocalFragment.isEditMode()) {
				mCboChecked.setVisibility(View.VISIBLE);
				mImgMusicOperate.setVisibility(View.GONE);
				mCboChecked.setChecked(mIsCheckedMap.get(position));
			} else {
				mCboChecked.setVisibility(View.GONE);
				mImgMusicOperate.setVisibility(View.VISIBLE);
				
				if (!mIsOpenMenu.get(position)) {
					mImgMusicOperate.setSelected(false);
					mLinOperate.setVisibility(View.GONE);
				} else {
					mImgMusicOperate.setSelected(true);
					mLinOperate.setVisibility(View.VISIBLE);
				}
				
				clickInit(musicInfo, position);
				
				// The play icon shows only when the current play list id is 0 and the current
				// song's id equals this row's id.
				int currentid = PlayLogicManager.newInstance().getCurrentPlayId();
				long id = -1;
				//判断当前歌曲列表项的id和当前正在播放的歌曲的id
				if (PlayLogicManager.newInstance().getmCurMusic() != null) {
					id = PlayLogicManager.newInstance().getmCurMusic().getId();
				}
				//当id一致 同时播放列表id为本地播放
				if (currentid != -1 && currentid == 0 && id == musicInfo.getId()) {
					mImgCurrentPlay.setVisibility(View.VISIBLE);
				} else {
					mImgCurrentPlay.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * 设置列表项各按钮的点击事件
		 * 
		 * @param musicInfo
		 * @param position
		 */
		public void clickInit(final MusicInfo musicInfo, final int position) {
			// A tap on a closed row closes all other panels, opens this one and refreshes; a tap
			// on an open row closes just this panel.
			mImgMusicOperate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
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
							// On the final row, the list is moved to that position once its panel
							// opens.
							mLocalFragment.getListView().setSelection(position);
						}
						
						mIsOpenMenu.put(position, true);
						
						notifyDataSetChanged();
					}
					// Flips the tag so the next tap without a rebind takes the other branch.
					mImgMusicOperate.setTag(!isOpen);
				}
			});
			
			mBtnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ShareActivity.startActivity(mLocalFragment.getActivity(), musicInfo.getTitle(), musicInfo.getArtist());
				}
			});
			
			mBtnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mLocalFragment != null){
						// Passes the position as well, so the fragment can find the row to remove.
						mLocalFragment.deleteMusic(musicInfo, position);
					}
				}
			});
		}
	}
	
	/**
	 * 获得系统分辨率
	 */
	private void getSystemInfo() {
		// Stores the screen width in pixels and the density factor from the activity's resources.
		DisplayMetrics dm = mLocalFragment.getActivity().getResources().getDisplayMetrics();
		mLcdWidth = dm.widthPixels;
		mDensity = dm.density;
	}
	
}
