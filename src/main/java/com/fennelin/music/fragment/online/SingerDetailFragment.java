/*
 * Shows one online singer's page: a list whose header holds the singer's logo and three radio tabs
 * (songs, specials and detail). Songs are fetched page by page through HttpConnectManager and
 * parsed into OlSingerVO. Each page is appended to mOlSongVOs, which feeds
 * OnlineMusicSubListAdapter, and scrolling to the bottom while the last page reports a next page
 * asks for more. Responses are posted to mHandler, so list and state changes happen on the
 * handler's thread, and mIsRequesEnd lets only one page request run at a time. The other two tabs
 * are handed to DetailSpecial and DetailInfo, which get this fragment and its getters.
 * onCreateView builds the list before onActivityCreated reads the arguments and starts the first
 * load.
 */
package com.fennelin.music.fragment.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.Fennelin;
import com.fennelin.music.R;
import com.fennelin.music.adapter.LoadingAdapter;
import com.fennelin.music.adapter.OnlineMusicSubListAdapter;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.OlSingerVO;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.crop.BitmapUtil;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SingerDetailFragment extends BaseFragment {
	private String mSingerLogoUrl; // 歌手Logo url

	private ListView mListView;

	private RadioGroup mRgTabs;
	ImageView mImgSelected01;
	ImageView mImgSelected02;
	ImageView mImgSelected03;
	private ImageView mImgSingerLogo;

	private List<OlSongVO> mOlSongVOs;
	private OnlineMusicSubListAdapter mOnlineMusicSubListAdapter;

	private String mSearchId;// 搜索id

	private OlSingerVO mOlSingerVO;// 歌手信息

	private LoadingAdapter mLoadingAdapter;// 加载型adapter

	public final int FRIST_PAGE_NUMBER = 1;// 第一页页号
	/**
	 * Starts true so the very first call to requestMusicListData sends its request;
	 * requestMusicListData sets it to false and the response runnable sets it back.
	 */
	private boolean mIsRequesEnd = true;// 请求数据是否结束

	/**
	 * Item clicks only play songs while this equals rboMusic.
	 */
	public int mCurrentTabId = R.id.rboMusic;// 当前选中的TAB Id
	/**
	 * Read once from the list's original divider so the songs and specials tabs can restore it.
	 */
	private int mDividerHeight = 0;// listview 分割线的高度
	public DetailSpecial mDetailSpecial;
	public DetailInfo mDetailInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy; each matching broadcast only redraws the
		// song rows.
		getActivity().registerReceiver(mOnlineMusicRefreshReceiver, new IntentFilter("android.online.music.recevice"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both arguments come from the creator's Bundle; search_id is both the header title and
		// the key of the songs URL.
		mSearchId = getArguments().getString("search_id");
		mSingerLogoUrl = getArguments().getString("singerUrl");
		initHeader(getView());
		// On a first creation mOlSongVOs is null, so this takes the request path of initMusicData.
		initMusicData(mOlSongVOs);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View singerDetailView = inflater.inflate(R.layout.singer_detail_layout, null);
		initUI(singerDetailView);
		setLoadingProgressAnimation(singerDetailView);
		return singerDetailView;
	}

	public void initUI(View view) {
		// initMusicTab calls initUI again, so the guard keeps the first list and its divider
		// height.
		if (mListView == null) {
			mListView = (ListView) view.findViewById(R.id.listView);
			mDividerHeight = mListView.getDividerHeight();
		}
		mListView.setHeaderDividersEnabled(false);
		mListView.setOnScrollListener(mOnScrollListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		// initLoadingAdapter removes the footer, and this check puts it back once the songs tab is
		// rebuilt.
		if (mListView.getFooterViewsCount() <= 0) {
			mListView.addFooterView(getFooterView());
		}
		// initListViewHeader then setOnRefreshClickListener; the refresh listener retries page 1
		// after an error.
		initListViewHeader();
		setOnRefreshClickListener(mOnRefreshClickListener);
	}

	public BroadcastReceiver mOnlineMusicRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mOnlineMusicSubListAdapter != null) {
				mOnlineMusicSubListAdapter.notifyDataSetChanged();
			}
		}
	};

	public void initHeader(View view) {
		Header header = (Header) view.findViewById(R.id.header);
		if (header != null) {
			header.setTitle(mSearchId, false);
			header.setLeftBtn(R.drawable.back_selector, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			// The cast needs the host activity to be a BaseActivity.
			BaseActivity baseActivity = (BaseActivity) getActivity();
			baseActivity.setRightBtn(header.getRightBtn());
		}
	}

	public void initListViewHeader() {
		// The guard adds the header at most once, so later initUI calls reuse the same tabs and
		// logo view.
		if (mListView.getHeaderViewsCount() <= 0) {
			View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.singer_detail_header, null);
			mRgTabs = (RadioGroup) headerView.findViewById(R.id.rgTabs);
			mImgSingerLogo = (ImageView) headerView.findViewById(R.id.imgSingerLogo);
			mImgSelected01 = (ImageView) headerView.findViewById(R.id.imgSelected01);
			mImgSelected02 = (ImageView) headerView.findViewById(R.id.imgSelected02);
			mImgSelected03 = (ImageView) headerView.findViewById(R.id.imgSelected03);
			mRgTabs.setOnCheckedChangeListener(mOnCheckedChangeListener);
			mListView.addHeaderView(headerView);
		}
	}

	private BaseFragment.OnRefreshClickListener mOnRefreshClickListener = new BaseFragment.OnRefreshClickListener() {
		@Override
		public void onClick() {
			initMusicData(null);
		}
	};

	public RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// All three indicators are hidden first, then only the one under the checked tab is
			// shown.
			mImgSelected01.setVisibility(View.INVISIBLE);
			mImgSelected02.setVisibility(View.INVISIBLE);
			mImgSelected03.setVisibility(View.INVISIBLE);
			switch (checkedId) {
			case R.id.rboMusic:
				mCurrentTabId = R.id.rboMusic;
				initMusicTab();
				mImgSelected01.setVisibility(View.VISIBLE);
				break;
			case R.id.rboSpecial:
				mCurrentTabId = R.id.rboSpecial;
				initSpecialTab();
				mImgSelected02.setVisibility(View.VISIBLE);
				break;
			case R.id.rboDetail:
				mCurrentTabId = R.id.rboDetail;
				initDetailTab();
				mImgSelected03.setVisibility(View.VISIBLE);
				break;
			}
		}

	};

	/**
	 * Swaps in the loading adapter for the other tabs, and drops the footer and the scroll
	 * listener so that reaching the bottom there cannot page songs; initUI restores both.
	 */
	public void initLoadingAdapter() {
		if (mLoadingAdapter == null) {
			mLoadingAdapter = new LoadingAdapter(getActivity());
		}
		mListView.removeFooterView(getFooterView());
		mListView.setOnScrollListener(null);
		mListView.setAdapter(mLoadingAdapter);
		mLoadingAdapter.notifyDataSetChanged();
	}

	public void initMusicData(List<OlSongVO> olSongVOs) {
		// The song adapter is made only while the list has no adapter; later tab switches bind the
		// same instance again.
		if (mListView.getAdapter() == null) {
			mOnlineMusicSubListAdapter = new OnlineMusicSubListAdapter(getActivity(), mListView, 1);
			mListView.setAdapter(mOnlineMusicSubListAdapter);
		}
		// With no songs to show, page 1 is requested only when setErrorVisibility with a null
		// message returns true.
		if (olSongVOs == null || olSongVOs.size() == 0) {
			if (setErrorVisibility(getView(), mListView, null)) {
				setLoadingViewVisibility(true, getView(), mListView);
				requestMusicListData(FRIST_PAGE_NUMBER, false);
			}
		} else {
			// Non-empty input is appended, not swapped in: a first page of 20 songs and then a
			// second of 20 leave 40 in the list.
			if (mOlSongVOs == null) {
				mOlSongVOs = new ArrayList<OlSongVO>();
			}
			mOlSongVOs.addAll(olSongVOs);
			mOnlineMusicSubListAdapter.setDatas(mOlSongVOs);
			mOnlineMusicSubListAdapter.notifyDataSetChanged();
		}
	}

	public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getCount includes the header and the footer, so the last position is the footer row
			// at the bottom.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1)) {
				// No OlSingerVO yet means nothing has loaded, so page 1 is asked for; otherwise
				// the server's next page number is used.
				if ((mOlSingerVO == null) || mOlSingerVO.isHasNext()) {
					if (!NetWorkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
						Toast.makeText(getActivity(), R.string.not_network, Toast.LENGTH_SHORT).show();
						setFooterViewVisibility(View.GONE);
					} else {
						setFooterViewVisibility(View.VISIBLE);
						requestMusicListData(mOlSingerVO == null ? FRIST_PAGE_NUMBER : mOlSingerVO.getNextPage(), true);
					}
				}
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	public void requestMusicListData(int pageNumber, boolean isLoadMore) {
		// Only one page request may be in flight. Scroll events that arrive before the response
		// is handled are dropped, and the flag is reset when it is.
		if (mIsRequesEnd) {
			mIsRequesEnd = false;
			// mSearchId, the literal "shot" and the page number are passed to CommonUtils as they
			// stand.
			String url = CommonUtils.getSearchSingerDetailDataURL(mSearchId, "shot", pageNumber);
			request(url, isLoadMore);
		}
	}

	public void request(String url, boolean isLoadMore) {
		Request request = new Request(url);
		request.setOnRequestListener(new OnMusicListRequestListener(isLoadMore));
		// The JSON body is parsed into an OlSingerVO, which the listener then checks with
		// instanceof.
		request.setParser(new JsonParser(OlSingerVO.class, false));
		HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);
	}

	public class OnMusicListRequestListener implements OnRequestListener {
		/**
		 * Chooses how a failure is shown: false shows the error view in place of the list, true
		 * only shows a toast so loaded rows stay.
		 */
		private boolean mIsLoadMore = false;

		public OnMusicListRequestListener(boolean isLoadMore) {
			mIsLoadMore = isLoadMore;
		}

		// 状态码 1：成功,2:超时或者连接异常
		@Override
		public void onResponse(String url, final int state, final Object result, int type) {
			// The Handler was built without a Looper argument, so this runnable runs on the looper
			// of the thread that built the fragment.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Reset before the isAdded check, so a new request can start even if the
					// fragment is gone, and on the main thread with mOlSingerVO, so a scroll never
					// asks for the same page twice.
					mIsRequesEnd = true;
					if (isAdded()) {
						setLoadingViewVisibility(false, getView(), mListView);
						// State 1 with an OlSingerVO counts as success, and state 2 is a timeout;
						// any other outcome is shown as a failed request.
						if ((state == 1) && result != null && result instanceof OlSingerVO) {
							mOlSingerVO = (OlSingerVO) result;
							//获取歌手Logo
							if (mOlSingerVO.getStartImg() != null && !mOlSingerVO.getStartImg().equals("")) {
								downloaImage(mSingerLogoUrl);
							}
							List<OlSongVO> olSongVOs = mOlSingerVO.getDataList();
							// An empty page leaves the list unchanged, but the footer below still
							// follows isHasNext.
							if (!(olSongVOs == null || olSongVOs.size() == 0)) {// 是否为空
								initMusicData(olSongVOs);
							}

							if (mOlSingerVO.isHasNext()) {
								setFooterViewVisibility(View.VISIBLE);
							} else {
								setFooterViewVisibility(View.GONE);
							}
						} else if (state == 2) {// 请求超时,显示超时提示
							if (!mIsLoadMore) {
								setErrorVisibility(getView(), mListView, getString(R.string.time_out));
							} else {
								Toast.makeText(getActivity(), R.string.time_out, Toast.LENGTH_SHORT).show();
								setFooterViewVisibility(View.GONE);
							}
						} else {
							if (!mIsLoadMore) {
								setErrorVisibility(getView(), mListView, getString(R.string.request_fail));
							} else {
								Toast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_SHORT).show();
								setFooterViewVisibility(View.GONE);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * init Music Tab
	 */
	public void initMusicTab() {
		// The songs' adapter is bound again even before their first page has come, so that page
		// shows when it comes.
		initUI(getView());
		// Restores the divider height saved in initUI, then binds the song adapter and click
		// listener again.
		mListView.setDividerHeight(mDividerHeight);
		mListView.setAdapter(mOnlineMusicSubListAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		// initMusicData appends, so the list is copied and cleared first: 20 held songs are
		// re-added as 20, not 40.
		if (mOlSongVOs != null) {
			List<OlSongVO> olSongVOs = new ArrayList<OlSongVO>();
			olSongVOs.addAll(mOlSongVOs);
			mOlSongVOs.clear();
			initMusicData(olSongVOs);
		}
	}

	/**
	 * init Special Tab
	 */
	public void initSpecialTab() {
		mListView.setDividerHeight(mDividerHeight);
		// Created once and kept, so switching back to this tab reuses the specials already loaded.
		if (mDetailSpecial == null) {
			mDetailSpecial = new DetailSpecial(mSearchId, this);
		}
		// With no specials yet the loading adapter shows while DetailSpecial fetches; otherwise
		// the held list is passed back in.
		if (mDetailSpecial.getSpecials() == null || mDetailSpecial.getSpecials().size() == 0) {
			initLoadingAdapter();
			mDetailSpecial.initSpecialData(null, false, false);
		} else {
			mDetailSpecial.initSpecialData(mDetailSpecial.getSpecials(), false, false);
		}
	}

	/**
	 * init Detail Tab
	 */
	public void initDetailTab() {
		if (mDetailInfo == null) {
			mDetailInfo = new DetailInfo(mSearchId, this);
		}
		// A missing singer info or intro counts as not loaded and triggers a fetch behind the
		// loading adapter.
		if (mDetailInfo.getSingerInfo() == null || mDetailInfo.getSingerInfo().getIntro() == null) {
			initLoadingAdapter();
			mDetailInfo.initSingerInfoData(null);
		} else {
			mDetailInfo.initSingerInfoData(mDetailInfo.getSingerInfo().getIntro());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mImgSingerLogo != null) {
			mImgSingerLogo.setImageDrawable(null);
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; any exception here is swallowed.
		try {
			getActivity().unregisterReceiver(mOnlineMusicRefreshReceiver);
		} catch (Exception e) {
		}
	}

	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if (mCurrentTabId == R.id.rboMusic && mOnlineMusicSubListAdapter != null) {
				List<OlSongVO> olSongVOs = mOnlineMusicSubListAdapter.getDatas();
				// The loading footer comes after the last song and plays nothing.
				if (olSongVOs != null && position != 0 && position <= olSongVOs.size()) {
					PlayLogicManager.newInstance().setCurrentPlayId(1);
					onOnlineMusicItemClick(olSongVOs, position - 1);
					mOnlineMusicSubListAdapter.notifyDataSetChanged();
					MobclickAgent.onEvent(getActivity(), KeyConstants.Umeng.umeng_play_singer_tab);
				}
			}
		}
	};

	/**
	 * An empty Handler, used only to post runnables back to its thread.
	 */
	public Handler mHandler = new Handler() {
	};

	/**
	 * These getters expose the handler, the loading adapter and the list to the helpers built with
	 * this fragment.
	 */
	public Handler getHandler() {
		return mHandler;
	}

	public LoadingAdapter getLoadingAdapter() {
		return mLoadingAdapter;
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * download Image
	 * 
	 * @param imageUrl
	 *            image url
	 */

	public void downloaImage(final String imageUrl) {
		// A null or empty URL starts no thread and leaves the logo unchanged.
		if (imageUrl != null && imageUrl.length() > 0) {
			new Thread() {
				@Override
				public void run() {
					InputStream inputstream = null;
					FileOutputStream fos = null;
					File savedFile = null;
					try {
						// mkdir makes only the last directory level of the cache path.
						File saveFileDir = new File(getFilePath());
						if (!saveFileDir.exists()) {
							saveFileDir.mkdir();
						}

						// The file name is the disk-cache hash of the URL, so a logo already saved
						// is shown without touching the network.
						String key = ImageCache.hashKeyForDisk(imageUrl);
						savedFile = new File(saveFileDir.getAbsolutePath() + File.separator + key);
						if (savedFile.exists()) {
							setImage(imageUrl);
							return;
						}
						URL url = new URL(imageUrl);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setReadTimeout(10 * 1000);
						conn.setReadTimeout(10 * 1000);
						conn.connect();
						int responseCode = conn.getResponseCode();
						// Only 200 and 206 responses are written; any other code leaves no file
						// and shows no image.
						if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
							fos = new FileOutputStream(savedFile);
							inputstream = conn.getInputStream();
							byte buffer[] = new byte[1024];
							int len = 0;
							long count = 0;
							while ((len = (inputstream.read(buffer))) != -1) {
								fos.write(buffer, 0, len);
								count += len;
							}
							// setImage posts to mHandler, so the decode and the view update leave
							// this worker thread.
							setImage(imageUrl);// 设置Image
						}
					} catch (Exception e) {
						// A download cut off midway leaves no part file behind, so the next visit
						// fetches the logo again.
						if (fos != null) {
							savedFile.delete();
						}
					} finally {
						try {
							if (fos != null) {
								fos.close();
							}
							if (inputstream != null) {
								inputstream.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * get File Path
	 * 
	 * @return 目录
	 */
	public static String getFilePath() {

		// Static, and it takes its context from Fennelin.newInstance() rather than the fragment, so
		// it works without an attached activity.
		return ImageCache.getDiskCacheDir(Fennelin.newInstance(), "singer").getAbsolutePath();
	}

	/**
	 * Written by setImage's runnable and recycled in onDestroy; setImage decodes and assigns it
	 * only inside a runnable posted to mHandler.
	 */
	Bitmap mBitmap = null;

	/**
	 * get image From SdCard
	 * 
	 * @param imageUrl
	 *            image Url
	 */
	public void setImage(final String imageUrl) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The path is worked out again from the URL, so the runnable only needs the URL.
				String key = ImageCache.hashKeyForDisk(imageUrl);
				File saveFileDir = new File(getFilePath());
				File savedFile = new File(saveFileDir.getAbsolutePath() + File.separator + key);
				if (savedFile.exists()) {
					try {
						mBitmap = BitmapFactory.decodeFile(savedFile.getAbsolutePath());
						// The decoded bitmap is replaced by the oval version made by BitmapUtil
						// for the logo view.
						mBitmap = BitmapUtil.ovalBitmap(mBitmap, mImgSingerLogo);
					} catch (OutOfMemoryError e) {
					}
				}
				// If the file is missing or decoding throws OutOfMemoryError, mBitmap keeps its
				// earlier value and is set only when non-null.
				if (mBitmap != null) {
					mImgSingerLogo.setImageBitmap(mBitmap);
				}
			}
		});
	}

}
