/*
 * Binds a list of download tasks to list rows, showing each row's name, progress or status text,
 * and a collapsible menu of share and delete buttons. The open state of each row's menu is kept in
 * a map keyed by list position, and opening one menu first closes all the others. setDatas must
 * run before rows are bound, because it creates that map, which setDispose reads. Delete asks for
 * confirmation, then removes the task through the download service and the engine's list of
 * downloaded files, and finally asks the activity to reload its data.
 */
package com.fennelin.music.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.activity.DownloadActivity;
import com.fennelin.music.activity.ShareActivity;
import com.fennelin.music.component.service.DownloadFile;
import com.fennelin.music.component.service.DownloadService;
import com.fennelin.music.download.DownloadEngine;
import com.fennelin.music.download.IDownloadFileListener;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.CustomDialog;
import com.fennelin.music.widget.ViewFixedTags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadAdapter extends BaseAdapter {

	public DownloadActivity mDownloadActivity;
	public List<DownloadFile> mDownloadFiles;
	/**
	 * Keyed by row position rather than by file, so the keys have to be rebuilt whenever the list
	 * changes.
	 */
	private HashMap<Integer, Boolean> mIsOpenMenu = null;
	private ListView mListView;
	// Tag key under which the ViewHolder is stored on the item view
	public static final int VIEW_TAG = 0xff888888;

	public DownloadAdapter(DownloadActivity downloadActivity, ListView listView) {
		this.mDownloadActivity = downloadActivity;
		this.mListView = listView;
	}

	public void setDatas(List<DownloadFile> downloadFiles) {
		this.mDownloadFiles = downloadFiles;
		if (mIsOpenMenu == null) {
			mIsOpenMenu = new HashMap<Integer, Boolean>();
		}
		// Every row starts with its menu closed after new data is set.
		initOpenMenuMap();
	}

	public void initOpenMenuMap() {
		if (mDownloadFiles != null) {
			// Clearing first drops positions that no longer exist when the new list is shorter
			// than the old one.
			mIsOpenMenu.clear();
			for (int i = 0; i < mDownloadFiles.size(); i++) {
				mIsOpenMenu.put(i, false);
			}
		}
	}

	@Override
	public int getCount() {
		return mDownloadFiles == null ? 0 : mDownloadFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mDownloadFiles == null ? null : mDownloadFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		if (converView == null) {
			// A new row is built only when there is no recycled view; the holder constructor
			// attaches itself to the view under VIEW_TAG.
			converView = new ViewFixedTags(mDownloadActivity).init(R.layout.download_item);
			viewHolder = new ViewHolder(converView);
		} else {
			viewHolder = (ViewHolder) converView.getTag(VIEW_TAG);
		}
		DownloadFile downloadFile = mDownloadFiles.get(position);
		// Content is bound before the menu state, and both steps run on every call because
		// recycled views still show the previous row's values.
		viewHolder.setData(downloadFile);
		viewHolder.setDispose(position, downloadFile);
		return converView;
	}

	public class ViewHolder {

		public View mView;
		public View mViewDesc;
		public View mViewProgress;
		public TextView mTvMusicName;
		public ProgressBar mProgress;
		public TextView mTvDownloadDesc;
		public ImageView mImgMusicOperate;
		public View mLinOperate;
		public Button mBtnShare;
		public Button mBtnDelete;
		public TextView mTvDesc;

		public ViewHolder(View view) {
			mView = view;
			mView.setTag(VIEW_TAG, this);
			mViewDesc = view.findViewById(R.id.viewDesc);
			mViewProgress = view.findViewById(R.id.viewProgress);
			mTvMusicName = (TextView) view.findViewById(R.id.tvMusicName);
			mProgress = (ProgressBar) view.findViewById(R.id.progress);
			mTvDownloadDesc = (TextView) view.findViewById(R.id.tvDownloadDesc);
			mImgMusicOperate = (ImageView) view.findViewById(R.id.imgMusicOperate);
			mLinOperate = view.findViewById(R.id.linOperate);
			mBtnShare = (Button) view.findViewById(R.id.btnShare);
			mBtnDelete = (Button) view.findViewById(R.id.btnDelete);
			mTvDesc = (TextView) view.findViewById(R.id.tvDesc);
		}

		public void setData(DownloadFile downloadFile) {
			mView.setTag(downloadFile.getFileID());
			mTvMusicName.setText(downloadFile.getSongName());
			mProgress.setMax((int) downloadFile.getFileTotalSize());
			stateDispose(downloadFile.getState(), downloadFile);
		}

		/**
		 * The click listeners are replaced on each bind so they capture this row's current position
		 * and file.
		 */
		public void setDispose(final int position, final DownloadFile downloadFile) {
			// The stored Boolean is unboxed here, so each position up to getCount() - 1 needs an
			// entry in the map.
			if (mIsOpenMenu.get(position) == false) {
				mImgMusicOperate.setSelected(false);
				mLinOperate.setVisibility(View.GONE);
			} else {
				mImgMusicOperate.setSelected(true);
				mLinOperate.setVisibility(View.VISIBLE);
			}
			// The image's tag mirrors the map value, and operateDispose reads it to decide whether
			// a tap opens or closes the menu.
			mImgMusicOperate.setTag(mIsOpenMenu.get(position));
			mImgMusicOperate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					operateDispose(mImgMusicOperate, mLinOperate, position, downloadFile);
				}
			});
			mBtnDelete.setOnClickListener(new OperateChildButtonClickListener(downloadFile));
			mBtnShare.setOnClickListener(new OperateChildButtonClickListener(downloadFile));
		}

		/**
		 * A completed download shows the singer in the description panel; every other state shows
		 * the progress panel, where the bar itself is visible only while downloading.
		 */
		public void stateDispose(IDownloadFileListener.DownloadState state, DownloadFile downloadFile) {
			if (state == IDownloadFileListener.DownloadState.STATE_DOWNCOMPLETE) {
				mViewProgress.setVisibility(View.GONE);
				mViewDesc.setVisibility(View.VISIBLE);
				mTvDesc.setText(downloadFile.getSingerName());
			} else {
				mViewDesc.setVisibility(View.GONE);
				mViewProgress.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
				String totalSize = CommonUtils.fileSizeFormate(downloadFile.getFileTotalSize());
				if (state == IDownloadFileListener.DownloadState.STATE_DOWNING) {
					mProgress.setVisibility(View.VISIBLE);
					mProgress.setProgress((int) downloadFile.getFileCurrentSize());
					String currentSize = CommonUtils.fileSizeFormate(downloadFile.getFileCurrentSize());
					// For example, a running task shows its formatted current and total sizes
					// joined by a slash.
					String rate = currentSize + "/" + totalSize;
					mTvDownloadDesc.setText(rate);
				} else if (state == IDownloadFileListener.DownloadState.STATE_FAILED) {
					mTvDownloadDesc.setText("下载失败,点击重试");
				} else if (state == IDownloadFileListener.DownloadState.STATE_PAUSED) {
					String currentSize = CommonUtils.fileSizeFormate(downloadFile.getFileCurrentSize());
					String rate = currentSize + "/" + totalSize;
					mTvDownloadDesc.setText("点击继续下载　" + rate);
				} else if (state == IDownloadFileListener.DownloadState.STATE_WAITING) {
					mTvDownloadDesc.setText("等待下载　" + totalSize);
				}
			}
		}

		/**
		 * For example, if row 2 is open and row 4 is tapped, every entry is set to false, row 4 is
		 * marked true, and notifyDataSetChanged rebinds row 2 as closed.
		 */
		public void operateDispose(View mImgMusicOperate, View mLinOperate, int position, DownloadFile downloadFile) {
			boolean isOpen = false;
			if (mImgMusicOperate.getTag() != null)
				isOpen = (Boolean) mImgMusicOperate.getTag();
			if (isOpen) {
				mImgMusicOperate.setSelected(false);
				mLinOperate.setVisibility(View.GONE);
				mIsOpenMenu.put(position, false);
			} else {
				changeOpenMenuState();
				mImgMusicOperate.setSelected(true);
				mLinOperate.setVisibility(View.VISIBLE);
				// Selecting the last row scrolls the list so that its newly opened menu is not
				// hidden below the bottom edge.
				if (position == mDownloadFiles.size() - 1) {
					mListView.setSelection(position);
				}
				mIsOpenMenu.put(position, true);
				notifyDataSetChanged();
			}
			// Flipped here for both branches, so the next tap on this row does the opposite
			// action.
			mImgMusicOperate.setTag(!isOpen);
		}

		/**
		 * Deletes the task through the service binder, removes each matching entry from the
		 * engine's downloaded list, and deletes the local file for each match. It then asks the
		 * activity to reload its data.
		 */
		public void delete(DownloadFile downloadFile) {
			if (null != downloadFile) {
				try{
					DownloadService.newInstance().getBinder().deleteDownloadTask(downloadFile);
					Iterator<DownloadFile> iterator = DownloadEngine.getDownloadedFiles().iterator();
					// Removal goes through the iterator so that the list can be changed while it
					// is being traversed.
					while(iterator.hasNext()) {
						DownloadFile next = iterator.next();
						if(next.equals(downloadFile)){
							iterator.remove();
							DownloadService.newInstance().deleteLocalFile(downloadFile);
						}
					}
					if (mDownloadActivity != null) {
						mDownloadActivity.initData();
					}
				}catch(Exception e){
					
				}
		
			}
		}

		/**
		 * Both the share button and the delete button use this listener, which branches on the ID
		 * of the clicked view.
		 */
		public class OperateChildButtonClickListener implements View.OnClickListener {
			private DownloadFile mDownloadFile;

			public OperateChildButtonClickListener(DownloadFile downloadFile) {
				mDownloadFile = downloadFile;
			}

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnShare:
					ShareActivity.startActivity(mDownloadActivity, mDownloadFile.getSongName(), mDownloadFile.getSingerName());
					break;
				case R.id.btnDelete:
					final CustomDialog dialog = new CustomDialog(mDownloadActivity, R.style.theme_dialog);
					dialog.setMessage("确定删除任务吗?");
					// Only the left button calls delete, and the right button is given no
					// listener.
					dialog.setLeftBtn("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delete(mDownloadFile);
							dialog.dismiss();
						}
					});
					dialog.setRightBtn("取消", null);
					dialog.showDialog();
					break;
				}
			}
		}
	}

	/**
	 * Values are set to false in place, so every position key stays in the map.
	 */
	public void changeOpenMenuState() {
		Iterator<Map.Entry<Integer, Boolean>> iter = mIsOpenMenu.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iter.next();
			entry.setValue(false);
		}
		notifyDataSetChanged();
	}
}
