/*
 * Shows one song menu (topic): a list header with creator info and a follow button, a paged list
 * of comment groups from the server, and a bottom bar for posting a message with an optional song
 * picked in another screen. setFrom, setAppSongmenu and setSongmenuId must be called before
 * onActivityCreated, which either uses the given AppSongmenu (FROM_DISCOVER) or fetches it by id
 * (FROM_COMMENT) before building the list header and calling initData. initData(null) starts the
 * page-1 request; OnMusicListRequestListener feeds each page back into initData, which appends to
 * mAppSongmenuGroups. isRequesEnd lets only one list request run at a time, and mPageNum and
 * mCurrentSort shape its URL. Network callbacks post to mHandler and check isAdded before touching
 * views.
 */
package com.fennelin.music.fragment.dicover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.activity.AddMusicActivity;
import com.fennelin.music.activity.HisCardActivity;
import com.fennelin.music.activity.ShareSongActivity;
import com.fennelin.music.adapter.SongmenuDetailAdapter;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.bean.AppSongmenu;
import com.fennelin.music.bean.AppSongmenuGroup;
import com.fennelin.music.bean.AppSongmenuSong;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.SearchImage;
import com.fennelin.music.utils.UpdateDateUtil;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.listview.XListView;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.Log;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SongMenuDetailFragment extends BaseFragment {
	public final String TAG = SongMenuDetailFragment.class.getSimpleName();

	/**
	 * Page used by initData and reRequestAppSongListData; load-more counts up from here through
	 * mPageNum.
	 */
	public final int FRIST_PAGE_NUMBER = 1;
	/**
	 * Bound to the looper of the thread that constructs the fragment; response callbacks post to
	 * it so view updates run there.
	 */
	public Handler mHandler = new Handler();
	public View mViewAddMusic;
	private XListView mListView;
	/**
	 * True while no list request is in flight; requestAppSongListData drops calls while it is
	 * false, and the response listener sets it back first thing.
	 */
	private boolean isRequesEnd = true;
	public Header mHeader;
	private SongmenuDetailAdapter mSongmenuDetailAdapter;
	/**
	 * One of SORT_FIRST, SORT_TIME or SORT_HOT, passed into the group URL; it starts at SORT_TIME,
	 * matching the time button that showTopWindow preselects.
	 */
	private int mCurrentSort = SORT_TIME;
	private ImageFetcher mImageFetcher;
	public final static int SORT_FIRST = 0;
	public final static int SORT_TIME = 1;
	public final static int SORT_HOT = 2;
	/**
	 * Groups gathered across every loaded page; the adapter is given this same list, so appends
	 * show after notifyDataSetChanged.
	 */
	private List<AppSongmenuGroup> mAppSongmenuGroups = new ArrayList<AppSongmenuGroup>();
	private PopupWindow mPopupWindow;
	private Button mBtnTimeSort;
	private Button mBtnFirstSort;
	private Button mBtnHotSort;
	private EditText mEtContent;
	public final static int FROM_DISCOVER = 1;
	public final static int FROM_COMMENT = 2;
	/**
	 * Picks the startup path in onActivityCreated; a value other than FROM_DISCOVER or
	 * FROM_COMMENT loads nothing.
	 */
	public int mFrom;
	private ImageButton mBtnOK;
	/**
	 * Decides whether the follow button cancels or adds; set by the is-follow, add and cancel
	 * listeners, and only on a "true" answer in the last two.
	 */
	private boolean mIsSongmenuFollow = false;
	private int mPageNum = 1;
	private AppSongmenu mAppSongmenu;
	private int mSongmenuId;
	/**
	 * Song picked in AddMusicActivity; with mAppSongmenuSong it is the attachment for the next
	 * message, and deleteBottomWindow resets both.
	 */
	private OlSongVO mOlSongVO = null;
	private AppSongmenuSong mAppSongmenuSong = new AppSongmenuSong();
	ImageView mImgAuth;
	/**
	 * Refresh after an error re-runs the first-page path: with null, initData requests page 1
	 * rather than appending.
	 */
	private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {
		@Override
		public void onClick() {
			initData(null);
		}
	};

	public void setFrom(int from) {
		mFrom = from;
	}

	public void setSongmenuId(int songmenuId) {
		mSongmenuId = songmenuId;
	}

	public void setAppSongmenu(AppSongmenu appSongmenu) {
		mAppSongmenu = appSongmenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mImageFetcher is created before the views because initListViewHeader loads the creator
		// picture through it.
		View view = inflater.inflate(R.layout.song_menu_detail, null);
		initImageLoad();
		initUI(view);
		initBottom(view);
		initBottomWindow(view);
		setLoadingProgressAnimation(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initHeader reads getView(), which only exists after onCreateView, so it runs here rather
		// than in onCreate.
		initHeader();
		// In the FROM_COMMENT case mAppSongmenu is still unknown, so initListViewHeader and
		// initData run later, in the callback of initAppSongmenuById.
		if (mFrom == FROM_DISCOVER) {
			initListViewHeader();
			initData(null);
		} else if (mFrom == FROM_COMMENT) {
			initAppSongmenuById(mSongmenuId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Undoes the onPause exit flag so images load again, and redraws rows whose images may
		// have been skipped.
		if (mImageFetcher != null && mSongmenuDetailAdapter != null) {
			mImageFetcher.setExitTasksEarly(false);
			mSongmenuDetailAdapter.notifyDataSetChanged();
		}
		// Runs one second after each resume, on the main-thread handler, while the screen is
		// still there.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded())
					SongMenuDetailUtil.getInstance().setting(getActivity(),
							mHandler);
			}
		}, 1000);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing lets pending image tasks quit early and writes the cache out; onDestroy closes
		// it for good.
		if (mImageFetcher != null) {
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
	}

	public void initUI(View view) {
		mViewAddMusic = view.findViewById(R.id.viewAddMusic);
		mListView = (XListView) view.findViewById(R.id.listView);
		mListView.setOnScrollListener(mOnScrollListener);
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(null);
		// Load-more raises mPageNum and requests that page with isLoadMore true, so a failure
		// there shows a toast instead of replacing the list with an error view.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				mPageNum++;
				requestAppSongListData(mPageNum, true);
			}
		});
		setOnRefreshClickListener(mOnRefreshClickListener);
		mViewAddMusic.setOnClickListener(mOnClickListener);
	}

	/**
	 * Needs mAppSongmenu to be non-null for the follow query and click handlers. It runs before
	 * initData sets the adapter, because older ListView versions only take header views before
	 * setAdapter.
	 */
	public void initListViewHeader() {
		View header = LayoutInflater.from(getActivity()).inflate(
				R.layout.song_menu_detail_header, null);
		mImgAuth = (ImageView) header.findViewById(R.id.imgAuth);
		TextView mTvSong = (TextView) header.findViewById(R.id.tvSong);
		TextView mTvTime = (TextView) header.findViewById(R.id.tvTime);
		mBtnOK = (ImageButton) header.findViewById(R.id.btnOk);
		TextView mTvContent = (TextView) header.findViewById(R.id.tvContent);
		TextView mTvMessageNum = (TextView) header
				.findViewById(R.id.tvMessageNum);
		TextView mTvMusicNum = (TextView) header.findViewById(R.id.tvMusicNum);
		if (mAppSongmenu != null) {
			if (mAppSongmenu.getCreatorUser() != null) {
				mTvSong.setText(mAppSongmenu.getCreatorUser().getNickName());
				mImageFetcher.loadImage(mAppSongmenu.getCreatorUser()
						.getPicUrl(), mImgAuth);
			}
			mTvContent.setText(mAppSongmenu.getListDesc());
			// Counts are concatenated into strings because TextView.setText(int) would treat the
			// number as a resource id.
			mTvMessageNum.setText(mAppSongmenu.getCreatorsCount() + "");
			mTvMusicNum.setText(mAppSongmenu.getSongsCount() + "");
			if (mAppSongmenu.getCreateTime() != null)
				mTvTime.setText(UpdateDateUtil.getTime(mAppSongmenu
						.getCreateTime()));
		}
		mBtnOK.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no user info nothing is sent; otherwise the current mIsSongmenuFollow picks
				// cancel or add, and the matching listener flips the flag only on success.
				if (UserUtils.getUserInfo(getActivity(), true) != null) {
					if (mIsSongmenuFollow) {
						MusicHttpApi.cancelSongmenuFollow(getActivity(),
								new OnCancelSongmenuFollowRequestListener(),
								UserUtils.getUserInfo(getActivity(), true)
										.getUserId(), mAppSongmenu
										.getSongmenuId());
					} else
						MusicHttpApi.addSongmenuFollow(getActivity(),
								new OnAddSongmenuFollowRequestListener(),
								UserUtils.getUserInfo(getActivity(), true)
										.getUserId(), mAppSongmenu
										.getSongmenuId());
				}
			}
		});
		mImgAuth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HisCardActivity.startActivity(getActivity(),
						mAppSongmenu.getCreatorUser());
			}
		});
		// Follow status is only queried when user info exists; without it the button keeps its
		// layout default and mIsSongmenuFollow stays false.
		if (UserUtils.getUserInfo(getActivity(), false) != null)
			MusicHttpApi.isSongmenuFollow(getActivity(),
					new OnIsSongmenuFollowRequestListener(), UserUtils
							.getUserInfo(getActivity(), false).getUserId(),
					mAppSongmenu.getSongmenuId());
		mListView.addHeaderView(header);
	}

	/**
	 * Title clicks go to mOnClickListener; the host activity must be a BaseActivity because of the
	 * cast below.
	 */
	public void initHeader() {
		mHeader = (Header) getView().findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("话题", true);
			mHeader.getTitleView().setOnClickListener(mOnClickListener);
			mHeader.setLeftBtn(R.drawable.back_selector,
					new OnBackClickListener());
			BaseActivity baseActivity = (BaseActivity) getActivity();
			baseActivity.setRightBtn(mHeader.getRightBtn());
		}
	}

	public void initBottom(View v) {
		ImageButton btnAdd = (ImageButton) v.findViewById(R.id.btnAdd);
		mEtContent = (EditText) v.findViewById(R.id.etContent);
		Button btnSend = (Button) v.findViewById(R.id.btnSend);
		btnAdd.setOnClickListener(mOnClickListener);
		btnSend.setOnClickListener(mOnClickListener);
	}

	/**
	 * Shared by the bottom bar, the add-music view and the header title; it switches on the
	 * clicked view id.
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSend:
				// An empty box shows a prompt toast instead of sending.
				if (mEtContent.length() == 0) {
					Toast.makeText(getActivity(), "想说点什么？", Toast.LENGTH_SHORT)
							.show();
				} else {
					sendMessage("" + mEtContent.getText());
				}
				break;
			case R.id.btnAdd: {
				// Request code 1 is not checked on return; onActivityResult reads the
				// "result_add_song" extra on any RESULT_OK.
				Intent intent = new Intent(getActivity(), AddMusicActivity.class);
				startActivityForResult(intent, 1);
				break;
			}
			case R.id.left:
				// The container fragment is looked up by the string form of the main_fragment id;
				// popping its child back stack closes this screen, and then its back listener runs
				// if one is set.
				BaseFragment tempFragment = findContaninerFragment(R.id.main_fragment + "");
				tempFragment.getChildFragmentManager().popBackStack();
				// 如果设置了回退监听
				if (tempFragment.getOnBackStatckListener() != null) {
					tempFragment.getOnBackStatckListener().onBack();
				}
				break;
			case R.id.title:
				showTopWindow();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the fetcher only once: thumbnail size from a dimen, PNG disk cache named "images",
	 * memory cache at a quarter of the memory class, registered with the activity's support
	 * FragmentManager.
	 */
	public void initImageLoad() {
		if (mImageFetcher == null) {
			int mImageThumbSize = getResources().getDimensionPixelSize(
					R.dimen.singer_image_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					getActivity(), "images");
			cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25%
														// of mem class
			mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
			mImageFetcher.addImageCache(getActivity()
					.getSupportFragmentManager(), cacheParams);
		}
	}

	public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Image work pauses during a fling and resumes in every other scroll state.
			if (scrollState == SCROLL_STATE_FLING) {
				mImageFetcher.setPauseWork(true);
			} else {
				mImageFetcher.setPauseWork(false);
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				int lastItemPosition = view.getLastVisiblePosition();
				int count = view.getCount() - 1;

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	public OnRequestListener mSendMessageListener = new OnRequestListener() {

		@Override
		public void onResponse(final String url, final int state,
				final Object result, int jsonsState) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						Log.d(TAG, "request url2:" + url + " resultState :"
								+ state + " result:" + result);
						// Success means the string result equals "true", ignoring case. The list
						// is then reloaded from page 1, the text cleared and the song attachment
						// dropped.
						if (state == 1 && result != null) {
							if (((String) result).equalsIgnoreCase("true")) {
								Toast.makeText(getActivity(), "成功",
										Toast.LENGTH_SHORT).show();
								reRequestAppSongListData();
								mEtContent.setText("");
								deleteBottomWindow();
							} else {
								Toast.makeText(getActivity(), "失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
	};

	/**
	 * State 1 with a result means the menu was found, state 2 shows the time-out error, and
	 * anything else shows the generic failure in place of the list.
	 */
	public void initAppSongmenuById(int appSongmenuId) {
		MusicHttpApi.getAppSongmenuById(getActivity(), appSongmenuId,
				10, new OnRequestListener() {

					@Override
					public void onResponse(final String url, final int state,
							final Object result, int jsonsCount) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (isAdded()) {
									if (state == 1
											&& result != null) {
										mAppSongmenu = (AppSongmenu) result;
										initListViewHeader();
										initData(null);
									} else if (state == 2) {
										setErrorVisibility(getView(),
												mListView,
												getString(R.string.time_out));
									} else {
										setErrorVisibility(getView(),
												mListView,
												getString(R.string.request_fail));
									}
								}
							}
						});
					}
				});
	}

	/**
	 * The adapter is made once, on the first call. A null or empty argument means "load page 1",
	 * and that request only goes out when setErrorVisibility(..., null) returns true. A non-empty
	 * argument is appended: after page 1 gives 10 groups and page 2 gives 3, the adapter shows 13.
	 */
	public void initData(List<AppSongmenuGroup> appSongmenuGroups) {
		if (mListView.getAdapter() == null) {
			mSongmenuDetailAdapter = new SongmenuDetailAdapter(this);
			mListView.setAdapter(mSongmenuDetailAdapter);
		}
		if (appSongmenuGroups == null || appSongmenuGroups.size() == 0) {
			if (setErrorVisibility(getView(), mListView, null)) {
				setLoadingViewVisibility(true, getView(), mListView);
				requestAppSongListData(FRIST_PAGE_NUMBER, false);
			}
		} else {
			// Guards against the list being null before appending.
			if (mAppSongmenuGroups == null)
				mAppSongmenuGroups = new ArrayList<AppSongmenuGroup>();
			mAppSongmenuGroups.addAll(appSongmenuGroups);
			mSongmenuDetailAdapter.setDatas(mAppSongmenuGroups);
			mSongmenuDetailAdapter.notifyDataSetChanged();
		}
	}

	public void reRequestAppSongListData() {
		// Starts over from page 1 with a new list, loading more again; initData appends into it,
		// and the adapter gets the new list on the next successful page.
		mPageNum = FRIST_PAGE_NUMBER;
		mAppSongmenuGroups = new ArrayList<AppSongmenuGroup>();
		mListView.setPullLoadEnable(true);
		requestAppSongListData(mPageNum, false);
	}

	/**
	 * Page size is 10 and the menu id comes from mAppSongmenu, which must be set by now. While an
	 * earlier request is still running, the call is dropped without notice.
	 */
	public void requestAppSongListData(int pageNumber, boolean isLoadMore) {
		if (isRequesEnd) {
			Log.d(TAG, "requestSingerListData()");
			isRequesEnd = false;
			String url = CommonUtils.getAppSongmenuGroupsUrl(getActivity(),
					pageNumber, 10, mAppSongmenu.getSongmenuId(),
					mCurrentSort);
			request(url, isLoadMore);
		}
	}

	/**
	 * The response is parsed into AppSongmenuGroup objects and fetched with the application
	 * context, so the request does not hold the activity.
	 */
	public void request(String url, boolean isLoadMore) {
		Request request = new Request(url);
		request.setOnRequestListener(new OnMusicListRequestListener(isLoadMore));
		request.setParser(new JsonParser(AppSongmenuGroup.class, true));
		HttpConnectManager.getInstance(getActivity().getApplicationContext())
				.doGet(request);
	}

	/**
	 * mIsLoadMore decides how failures show: a full error view for a first load, a toast plus
	 * disabled paging for load-more.
	 */
	public class OnMusicListRequestListener implements OnRequestListener {
		private boolean mIsLoadMore = false;

		public OnMusicListRequestListener(boolean isLoadMore) {
			mIsLoadMore = isLoadMore;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onResponse(final String url, final int state,
				final Object result, int jsonsCount) {
			// Cleared before posting to the main thread, so the next request is allowed even if
			// the fragment has been detached.
			isRequesEnd = true;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (isAdded()) {
						setLoadingViewVisibility(false, getView(), mListView);
						Log.d(TAG, "request url:" + url + " resultState :"
								+ state + " result:" + result);
						if (state == 1 && result != null) {
							List<AppSongmenuGroup> tempAppAppSongmenuGroups = (List<AppSongmenuGroup>) result;
							if (tempAppAppSongmenuGroups.size() > 0) {
								initData(tempAppAppSongmenuGroups);
								// Fewer than 4 groups is taken as the last page. With 3 groups
								// paging stops; with 5 it stays on, and the next load-more that
								// returns an empty list turns it off.
								if (tempAppAppSongmenuGroups.size() < 4) {
									mListView.setPullLoadEnable(false);
								}
							} else {
								mListView.setPullLoadEnable(false);
							}
						} else if (state == 2) {
							if (!mIsLoadMore) {
								setErrorVisibility(getView(), mListView,
										getString(R.string.time_out));
							} else {
								Toast.makeText(getActivity(), R.string.time_out,
										Toast.LENGTH_SHORT).show();
								// After a failed load-more, paging is turned off so the footer
								// does not keep retrying.
								mListView.setPullLoadEnable(false);
							}
						} else {
							if (!mIsLoadMore) {
								setErrorVisibility(getView(), mListView,
										getString(R.string.request_fail));
							} else {
								Toast.makeText(getActivity(),
										R.string.request_fail,
										Toast.LENGTH_SHORT).show();
								mListView.setPullLoadEnable(false);
							}
						}
					}
				}
			});
		}

	}

	/**
	 * Exposed so the adapter can load row images through the same cache and pause state.
	 */
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	/**
	 * The lookup calls back with a bitmap and its url. Only a non-null bitmap is applied, on the
	 * main thread, and when isLoadLocal is false the url is also stored on mAppSongmenuSong so it
	 * is sent with the message.
	 */
	public void searchMusicLogo(final boolean isLoadLocal,
			String singerName, String songName, final ImageView imgeView) {
		SearchImage searchImage = new SearchImage();
		searchImage.getSingerImageUrlFromNet(isLoadLocal, getActivity(),
				singerName, songName, new SearchImage.onSearchPicCallBack() {

					@Override
					public void onBitmap(final Bitmap bitmap, final String url) {
						if (bitmap != null)
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									if (!isLoadLocal)
										mAppSongmenuSong.setImgUrl(url);
									imgeView.setImageBitmap(bitmap);
								}
							});
					}
				});
	}

	/**
	 * The popup is built only once, with time sort preselected to match the default mCurrentSort;
	 * later calls just show it again below the header. A background drawable is set because on
	 * older platform versions a PopupWindow only dismisses on outside touch when it has one.
	 */
	public void showTopWindow() {
		if (mPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View menu = inflater.inflate(R.layout.song_menu_detail_menu, null);
			mBtnTimeSort = (Button) menu.findViewById(R.id.btnTimeSort);
			mBtnFirstSort = (Button) menu.findViewById(R.id.btnFirstSort);
			mBtnHotSort = (Button) menu.findViewById(R.id.btnHotSort);
			Button btnPlay = (Button) menu.findViewById(R.id.btnPlay);
			Button btnShare = (Button) menu.findViewById(R.id.btnShare);
			Button btnQuality = (Button) menu.findViewById(R.id.btnQuality);
			mBtnTimeSort.setSelected(true);
			mBtnTimeSort.setOnClickListener(mOnPopupWindowClickListener);
			mBtnFirstSort.setOnClickListener(mOnPopupWindowClickListener);
			mBtnHotSort.setOnClickListener(mOnPopupWindowClickListener);
			btnPlay.setOnClickListener(mOnPopupWindowClickListener);
			btnShare.setOnClickListener(mOnPopupWindowClickListener);
			btnQuality.setOnClickListener(mOnPopupWindowClickListener);
			mPopupWindow = new PopupWindow(menu,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAsDropDown(mHeader, 0, 0);
	}

	public View.OnClickListener mOnPopupWindowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every click closes the popup after its case runs; the quality case does nothing
			// else.
			switch (v.getId()) {
			case R.id.btnPlay:
				// Builds a comma-joined list from the first song's gid in each loaded group,
				// skipping groups with no songs. For groups with gids 5 and 9 plus one empty group
				// the result is "5,9" once the trailing comma is removed.
				StringBuffer gids = new StringBuffer();
				for (int i = 0; i < mAppSongmenuGroups.size(); i++) {
					List<AppSongmenuSong> songs = mAppSongmenuGroups.get(i)
							.getAppSongmenuSongs();
					if (songs != null && songs.size() > 0) {
						gids.append(songs.get(0).getGid()).append(",");
					}
				}
				if (gids.length() > 0) {
					gids.deleteCharAt(gids.length() - 1);
				}
				((BaseActivity) getActivity()).playByGids(gids.toString());
				// Records an analytics event for the play action.
				MobclickAgent.onEvent(getActivity(),
						KeyConstants.Umeng.umeng_play_discover_tab);
				break;
			case R.id.btnShare:
				ShareSongActivity.startActivity(getActivity(),
						mAppSongmenu.getListDesc());
				break;
			case R.id.btnQuality:
				break;

			case R.id.btnTimeSort:
				// A new fetch only happens when the sort actually changes; the button highlight is
				// updated in both cases, leaving only the chosen button selected.
				if (mCurrentSort != SORT_TIME) {
					mCurrentSort = SORT_TIME;
					reRequestAppSongListData();
				}
				v.setSelected(true);
				mBtnFirstSort.setSelected(false);
				mBtnHotSort.setSelected(false);
				break;

			case R.id.btnFirstSort:
				if (mCurrentSort != SORT_FIRST) {
					mCurrentSort = SORT_FIRST;
					reRequestAppSongListData();
				}
				v.setSelected(true);
				mBtnTimeSort.setSelected(false);
				mBtnHotSort.setSelected(false);
				break;
			case R.id.btnHotSort:
				if (mCurrentSort != SORT_HOT) {
					mCurrentSort = SORT_HOT;
					reRequestAppSongListData();
				}
				v.setSelected(true);
				mBtnTimeSort.setSelected(false);
				mBtnFirstSort.setSelected(false);
				break;
			default:
				break;
			}
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
			}
		}
	};

	/**
	 * A "true" answer marks the menu as followed and swaps the button drawable; any other outcome
	 * only shows a failure toast.
	 */
	public class OnAddSongmenuFollowRequestListener implements OnRequestListener {

		@Override
		public void onResponse(final String url, final int state,
				final Object result, int jsonsCount) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						Log.d(TAG, "request url:" + url + " resultState :"
								+ state + " result:" + result);
						if (state == 1 && result != null) {
							if (((String) result).equalsIgnoreCase("true")) {
								mIsSongmenuFollow = true;
								mBtnOK.setBackgroundResource(R.drawable.btn_read_no_selector);
								Toast.makeText(getActivity(), "订阅成功",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "订阅失败",
										Toast.LENGTH_SHORT).show();
							}
						} else if (state == 2) {
							Toast.makeText(getActivity(), "订阅失败",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), "订阅失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}

	}

	/**
	 * Mirrors the add listener: a "true" answer clears the follow flag and restores the follow
	 * drawable.
	 */
	public class OnCancelSongmenuFollowRequestListener implements
			OnRequestListener {

		@Override
		public void onResponse(final String url, final int state,
				final Object result, int jsonsCount) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The answer may come after the user has left the screen.
					if (!isAdded()) {
						return;
					}
					Log.d(TAG, "request url:" + url + " resultState :" + state
							+ " result:" + result);
					if (state == 1 && result != null) {
						if (((String) result).equalsIgnoreCase("true")) {
							mIsSongmenuFollow = false;
							mBtnOK.setBackgroundResource(R.drawable.btn_read_selector);
							Toast.makeText(getActivity(), "已经取消订阅",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), "取消订阅失败",
									Toast.LENGTH_SHORT).show();
						}
					} else if (state == 2) {
						Toast.makeText(getActivity(), "取消订阅失败",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "取消订阅失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

	}

	/**
	 * Sets the first follow state from the server; a failed query leaves the flag and button
	 * unchanged.
	 */
	public class OnIsSongmenuFollowRequestListener implements OnRequestListener {

		@Override
		public void onResponse(final String url, final int state,
				final Object result, int jsonsCount) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						Log.d(TAG, "request url2:" + url + " resultState :"
								+ state + " result:" + result);
						if (state == 1 && result != null) {
							if (((String) result).equalsIgnoreCase("true")) {
								mBtnOK.setBackgroundResource(R.drawable.btn_read_no_selector);
								mIsSongmenuFollow = true;
							} else {
								mBtnOK.setBackgroundResource(R.drawable.btn_read_selector);
								mIsSongmenuFollow = false;
							}
						}
					}
				}
			});
		}

	}

	/**
	 * Binds the bottom preview bar. These fields are separate from the header's mImgAuth although
	 * the layouts share ids.
	 */
	private void initBottomWindow(View v) {
		bottomView = v.findViewById(R.id.lytBottom);
		imgAuth = (ImageView) bottomView.findViewById(R.id.imgAuth);
		tvSong = (TextView) bottomView.findViewById(R.id.tvSong);
		tvAuth = (TextView) bottomView.findViewById(R.id.tvAuth);
		btnPlay = (ImageButton) bottomView.findViewById(R.id.btnPlay);
		btnDelete = (ImageButton) bottomView.findViewById(R.id.btnDelete);
	}

	ImageView imgAuth;
	TextView tvSong;
	TextView tvAuth;
	ImageButton btnPlay;
	ImageButton btnDelete;
	View bottomView;

	/**
	 * Called only from onActivityResult once mOlSongVO is set. Play wraps the picked song in a
	 * one-item list and starts it at index 0; delete clears the bar.
	 */
	private void showBottomWindow() {
		bottomView.setVisibility(View.VISIBLE);
		if (mOlSongVO != null) {
			tvSong.setText(mOlSongVO.getSong());
			tvAuth.setText(mOlSongVO.getSinger());
		}
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<OlSongVO> songs = new ArrayList<OlSongVO>();
				songs.add(mOlSongVO);
				onOnlineMusicItemClick(songs, 0);
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteBottomWindow();
			}
		});
		// With isLoadLocal false, the found picture's url is saved into mAppSongmenuSong for the
		// message.
		searchMusicLogo(false, mOlSongVO.getSinger(), mOlSongVO.getSinger(),
				imgAuth);

	}

	/**
	 * A fresh AppSongmenuSong is created so the next message carries no song data from the removed
	 * pick.
	 */
	public void deleteBottomWindow() {
		imgAuth.setBackgroundResource(R.drawable.icon_online_default);
		bottomView.setVisibility(View.GONE);
		mOlSongVO = null;
		mAppSongmenuSong = new AppSongmenuSong();
	}

	/**
	 * Without user info nothing happens. The song record is filled only when both a song and the
	 * menu are present; otherwise the empty AppSongmenuSong is sent along with the text.
	 */
	public void sendMessage(String content) {
		UserInfo userInfo = UserUtils.getUserInfo(getActivity(), true);
		if (userInfo != null) {
			if (mOlSongVO != null && mAppSongmenu != null) {
				mAppSongmenuSong.setCreateTime(new Date());
				mAppSongmenuSong.setCreator(userInfo.getUserId());
				// The gid string is parsed with Integer.valueOf, which throws
				// NumberFormatException on text that is not a number.
				mAppSongmenuSong.setGid(Integer.valueOf(mOlSongVO.getGid()));
				mAppSongmenuSong.setSinger(mOlSongVO.getSinger());
				mAppSongmenuSong.setSong(mOlSongVO.getSong());
				mAppSongmenuSong.setSongmenuId(mAppSongmenu.getSongmenuId());
			}
			Integer songmenuId = mAppSongmenu.getSongmenuId();
			Integer userId = UserUtils.getUserInfo(getActivity(), false)
					.getUserId();
			MusicHttpApi.addAppSongmenuGroup(getActivity(), "" + mEtContent.getText(), userId, songmenuId, mAppSongmenuSong, mSendMessageListener);
			// Hides the soft keyboard using the window token of whichever view currently has
			// focus.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with a non-null song opens the preview bar; the request code is not
		// checked.
		if (resultCode == Activity.RESULT_OK) {
			OlSongVO olSongVO = (OlSongVO) data
					.getSerializableExtra("result_add_song");
			if (olSongVO != null) {
				mOlSongVO = olSongVO;
				showBottomWindow();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Pauses image work while flinging, like mOnScrollListener, but without the idle-state
			// handling.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mImageFetcher.setPauseWork(true);
			} else {
				mImageFetcher.setPauseWork(false);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
}
