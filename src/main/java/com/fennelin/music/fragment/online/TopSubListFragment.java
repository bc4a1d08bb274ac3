/*
 * Shows one ranked song list fetched page by page from a web service, with a header image, a
 * description and a play-all button above the rows. onCreate reads the list's id, name and
 * description from the arguments; onCreateView builds the list, footer and header;
 * onActivityCreated hands any held songs to initData, which otherwise starts the first-page
 * request. Reaching the bottom while idle asks for the next page, and each response is posted to
 * mHandler, where it stores the paging state in mOlSingerVO and appends songs through initData.
 * isRequesEnd lets only one request run at a time.
 */
package com.fennelin.music.fragment.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.adapter.OnlineMusicSubListAdapter;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.OlSingerVO;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;
import com.encore.libs.imagecache.ImageWorker;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.Log;
import com.encore.libs.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TopSubListFragment extends BaseFragment {

	public final String TAG = "TopSubListFragment";
	/**
	 * Pages are counted from 1; this page is asked for first, and again whenever no response has
	 * been stored yet.
	 */
	public final int FRIST_PAGE_NUMBER = 1;
	private OnlineMusicSubListAdapter mOnlineMusicSubListAdapter;
	/**
	 * Last successful response, holding whether more pages exist and the next page number; null
	 * until the first success.
	 */
	private OlSingerVO mOlSingerVO;
	/**
	 * Songs gathered across all pages so far; the adapter is given this same list, so appending
	 * here and notifying updates the rows.
	 */
	private List<OlSongVO> mOlSongVOs;
	private int mTopTypeId;
	/**
	 * True while no request is running; requestTopListData clears it and the response handler sets
	 * it again.
	 */
	private boolean isRequesEnd = true;
	private ImageFetcher mImageFetcher;
	private String mTopName;
	private String mIntor;
	private ImageView mImgSubHeader;
	private ImageButton mBtnPlay;
	private TextView mTvDesc;
	private ListView mListView;
	// 在线音乐刷新列表
	public BroadcastReceiver mOnlineMusicRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only redraws the existing rows on the broadcast; no data is fetched. Registered in
			// onCreate and unregistered in onDestroy.
			if (mOnlineMusicSubListAdapter != null) {
				mOnlineMusicSubListAdapter.notifyDataSetChanged();
			}
		}
	};

	// 刷新数据，点击error显示的刷新按钮
	private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {

		@Override
		public void onClick() {
			// Passing null sends initData down its request path, so a retry always starts again
			// from the first page.
			initData(null);
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// override methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View categoryView = inflater.inflate(R.layout.category_sublist, null);
		// Must run before initUI, because initListViewHeader loads the header image only when
		// mImageFetcher already exists.
		initImageLoad();
		initUI(categoryView);
		setLoadingProgressAnimation(categoryView);
		return categoryView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be set. typeId selects both the request URL and the header image,
		// name becomes the title, and intor the description text.
		mTopTypeId = getArguments().getInt("typeId");
		mTopName = getArguments().getString("name");
		mIntor = getArguments().getString("intor");

		getActivity().registerReceiver(mOnlineMusicRefreshReceiver,
				new IntentFilter("android.online.music.recevice"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here rather than in onCreateView because it looks the header up through getView,
		// which only returns the view once onCreateView has finished.
		initHeader(getView());
		// A view made again gets the songs held, taken out first so that initData does not
		// append them to themselves.
		List<OlSongVO> olSongVOs = mOlSongVOs;
		mOlSongVOs = null;
		initData(olSongVOs);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops any image load still pending for the header and drops its drawable.
		if (mImgSubHeader != null) {
			ImageWorker.cancelWork(mImgSubHeader);
			mImgSubHeader.setImageDrawable(null);
		}

		try {
			// Unregistering a receiver that is not registered throws; the exception is swallowed
			// so teardown goes on.
			getActivity().unregisterReceiver(mOnlineMusicRefreshReceiver);
		} catch (Exception e) {
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// ui init method
	///////////////////////////////////////////////////////////////////////////

	public void initUI(View view) {
		mListView = (ListView) view.findViewById(R.id.listView);
		mListView.setHeaderDividersEnabled(false);
		// Footer and header are added here, before initData sets the adapter.
		mListView.addFooterView(getFooterView());
		mListView.setOnScrollListener(mOnScrollListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		// The header takes list position 0, so every song row sits one position after its index in
		// the data.
		initListViewHeader();

		setOnRefreshClickListener(mOnRefreshClickListener);
	}

	public void initHeader(View view) {
		Header header = (Header) view.findViewById(R.id.header);
		if (header != null) {
			header.setTitle(mTopName, false);
			header.setLeftBtn(R.drawable.back_selector, mOnClickListener);

			BaseActivity baseActivity = (BaseActivity) getActivity();
			baseActivity.setRightBtn(header.getRightBtn());
		}
	}

	public void initListViewHeader() {
		View subHeader = LayoutInflater.from(getActivity()).inflate(
				R.layout.online_sub_header, null);
		mBtnPlay = (ImageButton) subHeader.findViewById(R.id.btnPlay);
		mTvDesc = (TextView) subHeader.findViewById(R.id.tvDesc);
		mTvDesc.setVisibility(View.VISIBLE);
		mImgSubHeader = (ImageView) subHeader.findViewById(R.id.imgSubHeader);
		mTvDesc.setText(mIntor);
		mTvDesc.setVisibility(View.GONE);
		mBtnPlay.setOnClickListener(mOnClickListener);
		mListView.addHeaderView(subHeader);
		if (mImageFetcher != null) {
			String url = CommonUtils.getTopImageUrl(String.valueOf(mTopTypeId),
					true);
			mImageFetcher.loadImage(url, mImgSubHeader);
		}
	}

	public void initImageLoad() {
		if (mImageFetcher == null) {
			int mImageThumbSize = getResources().getDimensionPixelSize(
					R.dimen.singer_detail_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					getActivity(), "images");
			cacheParams.setMemCacheSizePercent(0.25f);
			mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
			mImageFetcher.setLoadingImage(R.drawable.icon_sub_head_bg);
			mImageFetcher.addImageCache(getActivity()
					.getSupportFragmentManager(), cacheParams);
		}
	}

	/**
	 * Called with null or an empty list to load the first page, or with a page of songs to append
	 * to what is shown. The adapter is created only on the first call.
	 */
	public void initData(List<OlSongVO> olSongVOs) {
		if (mListView.getAdapter() == null) {
			mOnlineMusicSubListAdapter = new OnlineMusicSubListAdapter(
					getActivity(), mListView, 2);
			mListView.setAdapter(mOnlineMusicSubListAdapter);
		}

		if ((olSongVOs == null || olSongVOs.size() == 0)) {
			// The loading view and request start only when setErrorVisibility returns true.
			if (setErrorVisibility(getView(), mListView, null)) {
				setLoadingProgressAnimation(getView());
				setLoadingViewVisibility(true, getView(), mListView);
				requestTopListData(FRIST_PAGE_NUMBER, false);
			}
		} else {
			if (mOlSongVOs == null) {
				mOlSongVOs = new ArrayList<OlSongVO>();
			}

			// Appends rather than replaces: page 1 with 20 songs followed by page 2 with 20 leaves
			// 40 songs in the list.
			mOlSongVOs.addAll(olSongVOs);
			mOnlineMusicSubListAdapter.setDatas(mOlSongVOs);
			mOnlineMusicSubListAdapter.notifyDataSetChanged();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Request Data
	///////////////////////////////////////////////////////////////////////////
	public void requestTopListData(int pageNumber, boolean isLoadMore) {
		// A call made while a request is running is dropped, not queued.
		if (isRequesEnd) {
			Log.d(TAG, "requestSingerListData()");
			isRequesEnd = false;
			// Asks for 20 songs per page, so page 3 is the third group of 20.
			String url = CommonUtils.getHotSaleDataRequestUrl(mTopTypeId, 20,
					pageNumber);
			request(url, isLoadMore);
		}
	}

	public void request(String url, boolean isLoadMore) {

		Request request = new Request(url);
		request.setOnRequestListener(new OnMusicListRequestListener(
				isLoadMore));
		request.setParser(new JsonParser(OlSingerVO.class, false));
		// Goes through the application context.
		HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);
	}

	///////////////////////////////////////////////////////////////////////////
	// Listener
	///////////////////////////////////////////////////////////////////////////

	public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Fires only when scrolling stops with the last row in view. getCount includes the
			// header and footer, so with 20 songs the count is 22 and the footer at index 21 is
			// what must be visible.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1) {

				// A null response means nothing has loaded yet, for example after the first
				// request failed, so page 1 is tried again.
				if (mOlSingerVO == null || mOlSingerVO.isHasNext()) {
					if (!NetWorkUtils.isNetworkAvailable(
							getActivity().getApplicationContext())) {
						Toast.makeText(getActivity(), R.string.not_network,
								Toast.LENGTH_SHORT).show();
						setFooterViewVisibility(View.GONE);
					} else {
						setFooterViewVisibility(View.VISIBLE);
						requestTopListData(mOlSingerVO == null ? FRIST_PAGE_NUMBER
								: mOlSingerVO.getNextPage(), true);
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The loading footer comes after the last song and plays nothing.
			if (mOnlineMusicSubListAdapter != null
					&& mOnlineMusicSubListAdapter.getDatas() != null
					&& position != 0
					&& position <= mOnlineMusicSubListAdapter.getDatas().size()) {
				// position - 1 turns the list position into a song index: the first song row, at
				// position 1, plays song 0.
				PlayLogicManager.newInstance().setCurrentPlayId(2);
				onOnlineMusicItemClick(mOnlineMusicSubListAdapter.getDatas(),
						position - 1);
				// Redraws the rows after playback starts.
				mOnlineMusicSubListAdapter.notifyDataSetChanged();

				MobclickAgent.onEvent(getActivity(),
						KeyConstants.Umeng.umeng_play_top_tab);
			}

		}
	};

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.left:
				getActivity().finish();
				break;

			case R.id.btnPlay:
				if (mOnlineMusicSubListAdapter != null
						&& mOnlineMusicSubListAdapter.getDatas() != null
						&& mOnlineMusicSubListAdapter.getDatas().size() > 0) {
					PlayLogicManager.newInstance().setCurrentPlayId(2);
					// Starts playback from the first song of the list.
					onOnlineMusicItemClick(
							mOnlineMusicSubListAdapter.getDatas(), 0);
					mOnlineMusicSubListAdapter.notifyDataSetChanged();

					MobclickAgent.onEvent(getActivity(),
							KeyConstants.Umeng.umeng_play_top_tab);
				}
				break;
			}
		}
	};

	/**
	 * A Handler built without a looper binds to the looper of the thread that creates the
	 * fragment. Posting to it keeps all response handling on that thread.
	 */
	public Handler mHandler = new Handler() {
	};

	/**
	 * Handles one request's response. mIsLoadMore decides how errors show: the full error view on
	 * a first load, or a toast and a hidden footer when only the next page failed.
	 */
	public class OnMusicListRequestListener implements OnRequestListener {

		private boolean mIsLoadMore = false;

		public OnMusicListRequestListener(boolean isLoadMore) {
			mIsLoadMore = isLoadMore;
		}

		@Override
		public void onResponse(final String url, final int resultState,
				final Object result, int who) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Any response, success or failure, reopens the gate, on the main thread with
					// the paging state below, so a scroll never asks for the same page twice.
					isRequesEnd = true;
					// The fragment may have been detached before the response arrived, and getView
					// and getString would not work then, so the response is ignored.
					if (TopSubListFragment.this.isAdded()) {
						setLoadingViewVisibility(false, getView(), mListView);
						Log.d(TAG, "request url:" + url + " resultState :"
								+ resultState + " result:" + result);
						// resultState 1 with an OlSingerVO is treated as success. Going by the
						// strings shown, 2 is a timeout, and any other value is a failure.
						if (resultState == 1 && result != null
								&& result instanceof OlSingerVO) {
							mOlSingerVO = (OlSingerVO) result;
							List<OlSongVO> olSongVOs = mOlSingerVO
									.getDataList();

							// An empty page is not passed on, because initData would treat it as a
							// request for the first page and fetch again.
							if (!(olSongVOs == null || olSongVOs.size() == 0)) {
								initData(olSongVOs);
							}
							// The footer stays visible only while the service reports more pages.
							if (mOlSingerVO.isHasNext()) {
								setFooterViewVisibility(View.VISIBLE);
							} else {
								setFooterViewVisibility(View.GONE);
							}
						} else {
							if (resultState == 2) {
								// A failed first load swaps the list for the error view with its
								// refresh button. A failed next page keeps the songs already
								// shown.
								if (!mIsLoadMore) {
									setErrorVisibility(getView(), mListView,
											getString(R.string.time_out));
								} else {
									Toast.makeText(getActivity(),
											R.string.time_out,
											Toast.LENGTH_SHORT).show();
									setFooterViewVisibility(View.GONE);
								}
							} else {
								if (!mIsLoadMore) {
									setErrorVisibility(getView(), mListView,
											getString(R.string.request_fail));
								} else {
									Toast.makeText(getActivity(),
											R.string.request_fail,
											Toast.LENGTH_SHORT).show();
									setFooterViewVisibility(View.GONE);
								}
							}

						}
					}
				}

			});
		}
	}
	
	/**
	 * Returns null until onCreateView has run initImageLoad.
	 */
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
}
