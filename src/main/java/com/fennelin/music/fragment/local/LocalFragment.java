/*
 * Shows locally stored songs in a list with a header row, a sort menu, an alphabet side bar and a
 * multi-select delete mode. Song lists come from LocalMusicManager callbacks and pass through
 * refreshData, which posts a TAG_INIT_DATA message so that initData binds them to LocalAdapter on
 * mHandler's thread. mMusicInfos is the shared current list: sorting, deletion, side-bar lookup
 * and the scroll listener all read it, and each reload replaces it. Edit mode starts on a long
 * press and turns row taps into selection while hiding the tab bar. It ends after a delete, a
 * second long press or back. Two broadcasts registered in onCreate trigger either a full reload or
 * a plain redraw.
 */
package com.fennelin.music.fragment.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.activity.PlayActivity;
import com.fennelin.music.activity.ScanMusicActivity;
import com.fennelin.music.activity.TwoDcShare;
import com.fennelin.music.adapter.LocalAdapter;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.database.bll.SqlString;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.para.UserData;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.MusicOperate;
import com.fennelin.music.utils.UploadMusic;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.CustomDialog;
import com.fennelin.music.widget.FennelinSideBar;
import com.fennelin.music.widget.Header;
import com.encore.libs.utils.Log;
import com.umeng.analytics.MobclickAgent;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Implements the side bar listener, so letter touches position the list and touch-up events
 * schedule the delayed hide of the bar.
 */
public class LocalFragment extends BaseFragment implements FennelinSideBar.OnTouchingLetterChangedListener {

	private ListView mListView;
	private LocalAdapter mLocalAdapter;
	private FennelinSideBar mSideBar;
	private TextView mTvOverlay;
	private TextView mTvPlayType;
	private TextView mTvTotalSize;

	private View mLinEditLayout;
	// 批量删除
	private Button mBtnDelete;
	// 全选
	private Button mBtnSelectAll;

	private View mReContentView;
	private View mNotSongView;
	
	private View mReListViewHeader;

	// 排序菜单
	private PopupWindow mPopupWindow;
	// menu图标
	private int[] mMenuIcons = new int[] { R.drawable.icon_time_sort, R.drawable.icon_letter_sort, R.drawable.icon_singer_sort };
	/**
	 * Filled in onCreate with the three sort labels in the same order as mMenuIcons: time, letter,
	 * singer.
	 */
	public ArrayList<String> menuDatas = new ArrayList<String>();

	/**
	 * Current song list, replaced as a whole by every reload or sort and null until the first
	 * query returns. Callbacks that replace it clear the old list before assigning the new one.
	 */
	private List<MusicInfo> mMusicInfos = null;
	/**
	 * Selects which sort key alphaIndexer, getInexistenceLetter and the scroll listener read: the
	 * title key for SORT_LETTER, the artist key for SORT_SINGER, and none for SORT_TIME, the
	 * starting mode.
	 */
	public int mCurrentSort = SORT_TIME;
	public static final int SORT_TIME = 0;
	public static final int SORT_LETTER = 1;
	public static final int SORT_SINGER = 2;

	/**
	 * Message code for the delayed side-bar hide; hideSideBar is the only sender in this class.
	 */
	public static final int TAG_HIDE_SIDEBAR = 1;

	/**
	 * True while multi-select delete mode is on. openEditMode and closeEditeModel are its only
	 * writers, and while it is set the sort menu and the scroll-time side bar stay off.
	 */
	private boolean mIsEditModel = false;

	// 刷新Local广播
	public static final String RECEVICE_REFRESH = "action_receivce_refresh";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		menuDatas.add(getActivity().getString(R.string.time_sort));
		menuDatas.add(getActivity().getString(R.string.letter_sort));
		menuDatas.add(getActivity().getString(R.string.singer_sort));

		// getActivity() must be non-null here. Both receivers stay registered until onDestroy
		// unregisters them.
		getActivity().registerReceiver(mRefreshBroadcastReceiver, new IntentFilter(RECEVICE_REFRESH));
		getActivity().registerReceiver(mOnlineMusicRefreshReceiver, new IntentFilter("android.online.music.recevice"));
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init wires every view and creates the adapter before onActivityCreated starts the first
		// load, which needs mListView and mTvTotalSize to exist.
		View loaclView = inflater.inflate(R.layout.fragment_local, null);
		init(loaclView);
		return loaclView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On a first visit mMusicInfos is still null, so the query path runs and the list appears
		// when its callback posts the data.
		loadLocalMusicData();
		initHeader();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Exceptions from unregistering are swallowed, so teardown continues without a crash.
		try {
			getActivity().unregisterReceiver(mRefreshBroadcastReceiver);
			getActivity().unregisterReceiver(mOnlineMusicRefreshReceiver);
			mRefreshBroadcastReceiver = null;
		} catch (Exception e) {
		}
	}

	public void init(View view) {
		mListView = (ListView) view.findViewById(R.id.listView);
		mSideBar = (FennelinSideBar) view.findViewById(R.id.sideBar);
		mLinEditLayout = view.findViewById(R.id.linEditLayout);
		mBtnDelete = (Button) view.findViewById(R.id.btnDelete);
		mBtnSelectAll = (Button) view.findViewById(R.id.btnSelectAll);
		mReContentView = view.findViewById(R.id.reContentView);
		mNotSongView = view.findViewById(R.id.reNotSongView);
		mTvOverlay = (TextView) view.findViewById(R.id.tvOverlay);

		// The adapter is created here but attached only on the first initData call, after
		// initListViewHeader has added the header; older ListView versions require headers to be
		// added before setAdapter.
		mLocalAdapter = new LocalAdapter(this);
		mBtnSelectAll.setOnClickListener(mOnClickListener);
		mBtnDelete.setOnClickListener(mOnClickListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnScrollListener(mOnScrollListener);

		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
		mNotSongView.setOnClickListener(mOnClickListener);
		mSideBar.setOnTouchingLetterChangedListener(this);
		initListViewHeader();
	}
	
	public void initListViewHeader(){
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.local_listview_header, null);
		mTvPlayType = (TextView) view.findViewById(R.id.tvPlayType);
		mTvTotalSize = (TextView) view.findViewById(R.id.tvTotalSize);
		mReListViewHeader = view.findViewById(R.id.reListViewHeader);
		// The header becomes list position 0, so a song row's list position is its data index plus
		// one. The click, long-click and side-bar code all apply this offset.
		mListView.addHeaderView(view);
	}

	public void initHeader() {
		Header header = getHeaderView();
		if (header != null) {
			boolean isMusic = mMusicInfos != null && mMusicInfos.size() < 20;
			header.setTitle(getString(R.string.local_music).toString(), true);
			header.removeLeftBtn();
			// Title taps go to mOnClickListener, whose R.id.title case opens the sort menu unless
			// edit mode is on.
			header.getTitleView().setOnClickListener(mOnClickListener);
		}
	}

	public void initData(List<MusicInfo> musicInfos) {
		// The adapter is attached lazily on the first call; later calls only swap data.
		if (mListView.getAdapter() == null) {
			mListView.setAdapter(mLocalAdapter);
		}

		// A null list hides the song count and leaves the adapter's previous data in place, though
		// notifyDataSetChanged still runs. With 12 songs the count shows the totalMusicSize format
		// filled with 12.
		if (musicInfos == null) {
			mTvTotalSize.setVisibility(View.GONE);
		} else {
			mTvTotalSize.setVisibility(View.VISIBLE);
			mTvTotalSize.setText(String.format(getString(R.string.totalMusicSize), musicInfos.size()));
			mLocalAdapter.setDatas(musicInfos);
		}
		mLocalAdapter.notifyDataSetChanged();
		// Every data refresh resets the play mode to code 2, which changePlayTypeText shows as
		// random play, and sends the same code to PlayLogicManager.
		changePlayTypeText(2);
		PlayLogicManager.newInstance().setPlayType(2);
	}

	public void loadLocalMusicData() {
		// A cached non-empty list is shown again without a query. A null or empty one triggers
		// getAllMusic, and only that path switches between the content view and the no-song view.
		if (mMusicInfos != null && mMusicInfos.size() != 0) {
			refreshData(mMusicInfos);
		} else {
			LocalMusicManager.getInstence().getAllMusic(getActivity().getApplicationContext(), new OnDataPreparedListener<List<MusicInfo>>() {
				@Override
				public void onDataPrepared(List<MusicInfo> data) {
					// The old list is cleared before being replaced, so any other holder of that
					// same list object sees it empty.
					if (mMusicInfos != null) {
						mMusicInfos.clear();
						mMusicInfos = null;
					}
					mMusicInfos = data;
					refreshData(mMusicInfos);

					if (mMusicInfos != null && mMusicInfos.size() != 0) {
						mReContentView.setVisibility(View.VISIBLE);
						mNotSongView.setVisibility(View.GONE);
					} else {
						mReContentView.setVisibility(View.GONE);
						mNotSongView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		// 上传本地歌曲
		UserInfo userInfo = UserUtils.getUserInfo(getActivity().getApplicationContext(), false);
		// userId stays -1 when there is no stored user or the stored id is -1, and the upload runs
		// in both cases with that value.
		int userId = -1;
		if (userInfo != null && userInfo.getUserId() != -1) {
			userId = userInfo.getUserId();
		}
		UploadMusic.uploadMusic(getActivity().getApplicationContext(), true, userId, null);
	}

	public void refreshData(List<MusicInfo> musicInfos) {
		// 更新主界面数据
		mMusicInfos = musicInfos;
		// 更新本地界面数据
		Message msg = new Message();
		msg.what = TAG_INIT_DATA;
		msg.obj = musicInfos;
		mHandler.sendMessage(msg);
	}

	/**
	 * 编辑模式按钮及标题点击
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnDelete:
				deleteCheckedMusic();
				break;
			case R.id.btnSelectAll:
				if (mLocalAdapter != null) {
					// 如果已经全选
					boolean isSelectedAll = mLocalAdapter.checkIsSelectAll();
					if (isSelectedAll) {
						mLocalAdapter.invertAll();
						mBtnSelectAll.setText(R.string.select_all);
					} else {
						mLocalAdapter.selectAll();
						mBtnSelectAll.setText(R.string.invert_all);
					}
				}
				break;
			case R.id.title:
				if (!mIsEditModel) {
					showMenuPopupWindow();
				}
				break;

			default:
				break;
			}
		}
	};

	public View.OnClickListener mOnPopupWindowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnTimeSort:
				// 防止重复加载数据
				if (mCurrentSort != SORT_TIME) {
					mCurrentSort = SORT_TIME;
					// Time order has no letter index, so the side bar is hidden at once before the
					// reload.
					hideSideBar(0);
					timeSort();
				}
				// Selection marks are reset even when the mode was already active, so after any
				// sort tap exactly one of the three sort buttons is marked.
				v.setSelected(true);
				btnLetterSort.setSelected(false);
				btnSingerSort.setSelected(false);
				break;
			case R.id.btnLetterSort:
				if (mCurrentSort != SORT_LETTER) {
					mCurrentSort = SORT_LETTER;
					letterSort();
				}
				v.setSelected(true);
				btnTimeSort.setSelected(false);
				btnSingerSort.setSelected(false);
				break;
			case R.id.btnSingerSort:
				if (mCurrentSort != SORT_SINGER) {
					mCurrentSort = SORT_SINGER;
					singerSort();
				}
				v.setSelected(true);
				btnTimeSort.setSelected(false);
				btnLetterSort.setSelected(false);
				break;
			// Scan and share open their activities without changing the sort. Any id not listed,
			// such as the quality button's, only dismisses the menu.
			case R.id.btnScanMusic:
				Intent intent = new Intent(getActivity(), ScanMusicActivity.class);
				startActivity(intent);
				break;
			case R.id.btnTwonDc:
				Intent i = new Intent(getActivity(), TwoDcShare.class);
				startActivity(i);
				break;

			default:
				break;
			}
			// Every tap closes the popup, including a tap on the sort that is already active.
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
			}
		}
	};

	/**
	 * 删除歌曲
	 * 
	 * @param musicInfo
	 */
	public void deleteMusic(final MusicInfo musicInfo, final int position) {
		// position must index mMusicInfos, because deleteMusicInLocal receives it as a one-element
		// index array against that list. On success, the same song object is removed and the list
		// is rebound. A failed delete closes the dialog with no message.
		final CustomDialog dialog = new CustomDialog(getActivity(), R.style.theme_dialog);
		dialog.setMessage(getMainActivity().getString(R.string.delete_music_file).toString());
		dialog.setLeftBtn(getString(R.string.confirm).toString(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLocalAdapter != null) {
					int indexs[] = new int[] { position };
					boolean isSuccess = MusicOperate.newInstance().deleteMusicInLocal(mMusicInfos, indexs, true);
					if (isSuccess) {
						mMusicInfos.remove(musicInfo);
						initData(mMusicInfos);
						Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_LONG).show();
					}
				}
				dialog.dismiss();
			}
		});

		dialog.setRightBtn(getString(R.string.cancel).toString(), null);
		dialog.showDialog();
	}

	public void deleteCheckedMusic() {
		if (mLocalAdapter != null && mLocalAdapter.getCheckedCount() > 0) {
			final CustomDialog dialog = new CustomDialog(getActivity(), R.style.theme_dialog);
			dialog.setMessage(getMainActivity().getString(R.string.delete_music_file).toString());

			dialog.setLeftBtn(getString(R.string.confirm).toString(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLocalAdapter != null) {
						// The adapter's checked indexes are applied to mMusicInfos, so the adapter
						// must hold the songs in the same order as that list.
						int indexs[] = mLocalAdapter.getCheckedIndexs();
						boolean isSuccess = MusicOperate.newInstance().deleteMusicInLocal(mMusicInfos, indexs, true);
						if (isSuccess) {
							// On success, the list shown afterwards is the adapter's removeChecked
							// result, not mMusicInfos.
							List<MusicInfo> musicInfos = mLocalAdapter.getCheckMusic();
							List<MusicInfo> newInfos = mLocalAdapter.removeChecked(musicInfos);
							initData(newInfos);
							Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), "删除失败!", Toast.LENGTH_LONG).show();
						}
					}
					// Edit mode closes after confirmation whether or not the delete succeeded.
					closeEditeModel();
					dialog.dismiss();
				}
			});

			dialog.setRightBtn(getString(R.string.cancel).toString(), null);
			dialog.showDialog();
		} else {
			Toast.makeText(getActivity(), "请选择要删除的歌曲!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 长按开启多选删除模式
	 */
	public AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the header row and never toggles edit mode; any song row switches the
			// mode on or off. Returning false leaves the long press unconsumed.
			if (position != 0) {
				if (mIsEditModel) {
					closeEditeModel();
				} else {
					// The side bar is hidden at once, because in edit mode the scroll listener no
					// longer shows it.
					hideSideBar(0);
					openEditMode();
				}
			}

			return false;
		}
	};

	public Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TAG_INIT_DATA:
				initData((List<MusicInfo>) msg.obj);
				break;
			case TAG_HIDE_SIDEBAR:
				// The hide message can arrive up to three seconds after it was sent, so isAdded
				// guards against a detached fragment, where getActivity would be null for the
				// animation.
				if (isAdded() && mSideBar.getVisibility() == View.VISIBLE) {
					mSideBar.setVisibility(View.GONE);
					mSideBar.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.sidebar_fade_out));
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 列表项点击：编辑模式下选中，否则播放
	 */
	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int postion, long id) {
			// In edit mode a song row toggles its check using postion - 1 as the data index (list
			// position 3 is song 2), and the select-all label is updated to match. The header row,
			// and every row outside edit mode, goes to playback.
			if (mIsEditModel && postion != 0) {
				mLocalAdapter.onEditModelItemClick(postion - 1, v);
				boolean isSelectedAll = mLocalAdapter.checkIsSelectAll();
				if (isSelectedAll) {
					mBtnSelectAll.setText(R.string.invert_all);
				} else {
					mBtnSelectAll.setText(R.string.select_all);
				}
			} else {
				onNotEditModelItemClick(postion);
			}
		}
	};

	/**
	 * 非编辑模式下点击
	 * 
	 * @param position
	 */
	public void onNotEditModelItemClick(int position) {
		// Position 0, the header, picks a random song; any other position maps to data index
		// position - 1.
		if (mLocalAdapter != null && mLocalAdapter.getDatas() != null) {
			List<MusicInfo> musicInfos = mLocalAdapter.getDatas();
			int index = position - 1;
			// 随机播放
			if (position == 0) {
				Random random = new Random();
				int max = musicInfos.size();
				int min = 0;
				// nextInt(max) already yields 0 to max - 1, so the modulo by max + 1 and the + 0
				// leave it unchanged: with 5 songs the index is 0 to 4. The list must not be empty
				// here, because nextInt rejects a bound of 0.
				index = (random.nextInt(max) % (max - min + 1) + min);
				MobclickAgent.onEvent(getActivity(), KeyConstants.Umeng.umeng_local_random);
			}
			Log.e("local", "onItemClick() postion=" + index + " title:" + musicInfos.get(index).getTitle());
			// Play id 0 and the chosen song's id as the current list id are set before the whole
			// adapter list, the index and the added-date query go to PlayLogicManager.
			PlayLogicManager.newInstance().setCurrentPlayId(0);
			UserData.getInstence().setCurrentPlayingMusicListID(String.valueOf(musicInfos.get(index).getId()));
			PlayLogicManager.newInstance().setMusicInfoAndPlay(musicInfos, index, SqlString.getSqlForSelectAllMusicOrderByAddedDate(), String.valueOf(musicInfos.get(index).getId()));
			Intent intent = new Intent(getActivity(), PlayActivity.class);
			// FLAG_ACTIVITY_SINGLE_TOP reuses PlayActivity when it is already on top instead of
			// stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			MobclickAgent.onEvent(getActivity(), KeyConstants.Umeng.umeng_play_local);
			mLocalAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * 首字母排列
	 */
	public void letterSort() {
		// Does nothing until a first list exists. Otherwise it reloads the songs in letter order
		// and, once they arrive, passes the side bar the sort keys that occur.
		if (mMusicInfos != null) {
			LocalMusicManager.getInstence().getAllMusicOrderByLetter(getActivity().getApplicationContext(), new OnDataPreparedListener<List<MusicInfo>>() {
				@Override
				public void onDataPrepared(List<MusicInfo> data) {
					if (mMusicInfos != null) {
						mMusicInfos.clear();
						mMusicInfos = null;
					}
					mMusicInfos = data;
					refreshData(mMusicInfos);
					if (mSideBar != null) {
						mSideBar.setInexistence(getInexistenceLetter(mMusicInfos));
					}
				}
			});
		}
	}

	/**
	 * 时间排列
	 */
	public void timeSort() {
		// Reloads through getAllMusic, the same query the first load uses, and leaves the side bar
		// alone because the menu already hid it.
		LocalMusicManager.getInstence().getAllMusic(getActivity().getApplicationContext(), new OnDataPreparedListener<List<MusicInfo>>() {
			@Override
			public void onDataPrepared(List<MusicInfo> data) {
				if (mMusicInfos != null) {
					mMusicInfos.clear();
					mMusicInfos = null;
				}
				mMusicInfos = data;
				refreshData(mMusicInfos);
			}
		});
	}

	/**
	 * 歌手排序
	 */
	public void singerSort() {
		// 1.按照歌手名进行排序
		Collections.sort(mMusicInfos, new SingerComparator());
		// 2.过滤并放到List尾部
		mMusicInfos = filter(mMusicInfos);
		// 3.刷新界面
		refreshData(mMusicInfos);
		// Unlike the other sorts, this one reorders the list in memory with no query, so
		// mMusicInfos must not be null when the menu calls it. The side bar gets the artist keys
		// right away.
		if (mSideBar != null) {
			mSideBar.setInexistence(getInexistenceLetter(mMusicInfos));
		}
	}

	/* 将"未知歌手"放到列表尾部 */
	public List<MusicInfo> filter(List<MusicInfo> musicInfos) {
		// Marks each song whose trimmed artist is 未知歌手 or whose artist sort key is #, keyed by
		// index, then removes and re-appends each one in place. For example, [A, ?, B, ?] becomes
		// [A, B, ?, ?]. HashMap iteration order decides the order among the moved songs.
		Map<Integer, MusicInfo> maps = new HashMap<Integer, MusicInfo>();
		for (int i = 0; i < musicInfos.size(); i++) {
			MusicInfo musicInfo = musicInfos.get(i);
			if (musicInfo.getArtist().trim().equals("未知歌手") || musicInfo.getArtistSortKey().equals("#")) {
				maps.put(i, musicInfo);
			}
		}
		Iterator<Map.Entry<Integer, MusicInfo>> iter = maps.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, MusicInfo> entry = iter.next();
			musicInfos.remove(entry.getValue());
			musicInfos.add(entry.getValue());
		}
		return musicInfos;
	}

	/**
	 * 修改播放列表上面的播放模式文字
	 */
	public void changePlayTypeText(int type) {
		// Codes 0 to 3 map to sequential, single-track repeat, random and loop play; any other
		// value leaves the text unchanged.
		switch (type) {
		case 0:
			mTvPlayType.setText("顺序播放");
			break;
		case 1:
			mTvPlayType.setText("单曲循环");
			break;
		case 2:
			mTvPlayType.setText("随机播放");
			break;
		case 3:
			mTvPlayType.setText("循环播放");
			break;
		}
	}

	/**
	 * 侧边栏字母变化时定位列表
	 */
	@Override
	public void onTouchingLetterChanged(final String s) {
		// The overlay shows the touched letter and fades in only when it was hidden.
		mTvOverlay.setText(s);
		if (mTvOverlay.getVisibility() == View.GONE) {
			mTvOverlay.setVisibility(View.VISIBLE);
			mTvOverlay.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.sidebar_fade_in));
		}

		// Restarting the timer on each change keeps the overlay up while the finger moves and
		// hides it 1000 ms after the last change.
		mOverlayHandler.removeCallbacks(mOverlayRunnable);
		mOverlayHandler.postDelayed(mOverlayRunnable, 1000);

		int position = alphaIndexer(s);
		if (position >= 0) {
			// Adding the header count turns a data index into a list position: with one header, a
			// match at song 4 selects row 5.
			mListView.setSelection(position + mListView.getHeaderViewsCount());
		}

		// Clearing mHandler cancels a pending side-bar hide so the bar stays up while touched; it
		// also drops any queued list refresh.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Kept separate from mHandler, so the overlay timer is not affected when mHandler's queue is
	 * cleared.
	 */
	public Handler mOverlayHandler = new Handler();

	private Runnable mOverlayRunnable = new Runnable() {

		@Override
		public void run() {
			mTvOverlay.setVisibility(View.GONE);
			mTvOverlay.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.sidebar_fade_out));
		}
	};

	@Override
	public void onTouchUp() {
		// Lifting the finger schedules the hide three seconds later; a later letter change cancels
		// it through the queue clearing in onTouchingLetterChanged.
		hideSideBar(3000);
	}

	/**
	 * 获得相应位置
	 * 
	 * @param s
	 * @return position
	 */
	public int alphaIndexer(String s) {
		// Returns the index of the first song whose sort key starts with s. It returns -1 when none
		// matches or when sorting by time. The caller skips setSelection for -1.
		int position = -1;

		if (mMusicInfos != null) {
			for (int i = 0; i < mMusicInfos.size(); i++) {
				// 首字母
				if (mCurrentSort == SORT_LETTER) {
					// This is a prefix match, so the first song whose key starts with s wins. That
					// song starts the letter's block only when the list is already in the matching
					// order.
					if (mMusicInfos.get(i).getTitleSorKey().startsWith(s)) {
						position = i;
						break;
					}
				}
				// 歌手
				else if (mCurrentSort == SORT_SINGER) {
					if (mMusicInfos.get(i).getArtistSortKey().startsWith(s)) {
						position = i;
						break;
					}
				}
			}
		}
		return position;
	}

	public void hideSideBar(int delayMillis) {
		// removeCallbacksAndMessages(null) drops every pending message on mHandler, including a
		// queued TAG_INIT_DATA list refresh, not only earlier hide requests. A delay of 0 hides the
		// sidebar on the next loop pass.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.sendEmptyMessageDelayed(TAG_HIDE_SIDEBAR, delayMillis);
	}

	public void openEditMode() {
		if (!mIsEditModel) {
			mIsEditModel = true;
			if (mLocalAdapter != null) {
				mLocalAdapter.setEditPackVisibility(mIsEditModel);
			}
			if (mLinEditLayout != null) {
				mLinEditLayout.setVisibility(View.VISIBLE);
			}
			if (getActivity() != null) {
				// The host is cast to MainActivity, so edit mode works only when this fragment is
				// hosted there.
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.hiddenTabBar();
			}
			mReListViewHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirrors openEditMode; both are guarded by mIsEditModel, so repeated calls change nothing.
	 */
	public void closeEditeModel() {
		if (mIsEditModel) {
			mIsEditModel = false;
			if (mLocalAdapter != null) {
				mLocalAdapter.setEditPackVisibility(mIsEditModel);
			}
			if (mLinEditLayout != null) {
				mLinEditLayout.setVisibility(View.GONE);
			}
			if (getActivity() != null) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.showTabBar();
			}
			mReListViewHeader.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 监听手机物理返回键(在本地界面上退出编辑模式)
	 * 
	 * @param keyCode
	 * @return boolean
	 */
	public boolean onBackPressed(int keyCode) {
		// Returns false when back was used to leave edit mode, meaning the press is handled;
		// returns true otherwise, including for other key codes.
		boolean isBackUp = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mIsEditModel) {
				closeEditeModel();
				isBackUp = false;
			}
			break;
		}
		return isBackUp;
	}

	public boolean isEditMode() {
		return mIsEditModel;
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * The map holds every sort key that occurs, mapped to itself, with duplicates merged, and it
	 * is empty in SORT_TIME. Title keys A, A, C give {A=A, C=C}.
	 */
	public Map<String, String> getInexistenceLetter(List<MusicInfo> musicInfos) {
		Map<String, String> maps = new HashMap<String, String>();
		for (MusicInfo musicInfo : musicInfos) {
			if (mCurrentSort == SORT_LETTER) {
				maps.put(musicInfo.getTitleSorKey(), musicInfo.getTitleSorKey());
			} else if (mCurrentSort == SORT_SINGER) {
				maps.put(musicInfo.getArtistSortKey(), musicInfo.getArtistSortKey());
			}
		}
		return maps;
	}

	/**
	 * Sort buttons of the popup, set when it is first built; the popup listener toggles their
	 * selected state.
	 */
	Button btnTimeSort;
	Button btnLetterSort;
	Button btnSingerSort;

	public void showMenuPopupWindow() {
		View view = null;
		// The popup and its buttons are built on first use and then reused, so button selection
		// persists between openings; time sort is marked at creation.
		if (mPopupWindow == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mLayoutInflater.inflate(R.layout.local_menu_layout, null);
			btnTimeSort = (Button) view.findViewById(R.id.btnTimeSort);
			btnLetterSort = (Button) view.findViewById(R.id.btnLetterSort);
			btnSingerSort = (Button) view.findViewById(R.id.btnSingerSort);
			Button btnScanMusic = (Button) view.findViewById(R.id.btnScanMusic);
			Button btnTwonDc = (Button) view.findViewById(R.id.btnTwonDc);
			Button btnQuality = (Button) view.findViewById(R.id.btnQuality);
			btnTimeSort.setSelected(true);
			btnTimeSort.setOnClickListener(mOnPopupWindowClickListener);
			btnLetterSort.setOnClickListener(mOnPopupWindowClickListener);
			btnSingerSort.setOnClickListener(mOnPopupWindowClickListener);
			btnScanMusic.setOnClickListener(mOnPopupWindowClickListener);
			btnTwonDc.setOnClickListener(mOnPopupWindowClickListener);
			btnQuality.setOnClickListener(mOnPopupWindowClickListener);
			mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Drops down below the header view each time it is shown.
		mPopupWindow.showAsDropDown(getHeaderView(), 0, 0);
	}

	/**
	 * Compares songs by trimmed artist name; singerSort sorts with it before moving unknown
	 * artists to the end.
	 */
	public class SingerComparator implements Comparator<MusicInfo> {

		private RuleBasedCollator mCollator;

		public SingerComparator() {
			// The Chinese-locale collator orders artist names by that locale's rules instead of
			// raw character codes.
			mCollator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
		}

		@Override
		public int compare(MusicInfo lhs, MusicInfo rhs) {
			return mCollator.compare(lhs.getArtist().trim(), rhs.getArtist().trim());
		}
	}

	/**
	 * 默认时间排列
	 */
	public BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The mode is set before the reload so that the sidebar and index logic treat the list
			// as time ordered. The reload queries again and shows the list or the no-song view.
			// Without views yet, the list loads when they are made (onActivityCreated).
			mCurrentSort = SORT_TIME;
			mMusicInfos = null;
			if (mLocalAdapter == null)
				return;
			hideSideBar(0);
			loadLocalMusicData();
		}
	};

	public BroadcastReceiver mOnlineMusicRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws rows from the adapter's current data; no query or sort runs.
			if (mLocalAdapter != null) {
				mLocalAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 滑动监听
	 */
	public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling goes idle, the bar hides after three seconds, but only if the side
			// bar allows it. Dragging or flinging shows the bar in letter or singer order outside
			// edit mode, with a fade-in only when it was GONE.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mSideBar.isCanHideSideBar()) {
				hideSideBar(3000);
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				if ((mCurrentSort == SORT_LETTER || mCurrentSort == SORT_SINGER) && !mIsEditModel) {
					if (mSideBar.getVisibility() == View.GONE) {
						mSideBar.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.sidebar_fade_in));
					}
					mSideBar.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// With one header, first visible position 0 gives max(0, -1) = 0, and position 5 gives
			// song 4.
			int postion = Math.max(0, view.getFirstVisiblePosition() - mListView.getHeaderViewsCount());
			// The size check keeps get() within the list. The header row counts as the first song.
			if (mSideBar != null && mMusicInfos != null && mMusicInfos.size() > postion) {
				MusicInfo musicInfo = mMusicInfos.get(postion);
				if (mCurrentSort == SORT_LETTER) {
					mSideBar.setCurrentLetter(musicInfo.getTitleSorKey());
				} else if (mCurrentSort == SORT_SINGER) {
					mSideBar.setCurrentLetter(musicInfo.getArtistSortKey());
				}
				mSideBar.invalidate();
			}
		}
	};
}
