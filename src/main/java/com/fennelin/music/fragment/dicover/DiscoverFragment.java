/*
 * Shows song menus page by page in an XListView, in one of three modes chosen through setType:
 * discover, followed menus or the user's own. onCreateView sets up the image fetcher and the list,
 * then builds the page-1 URL. onActivityCreated calls initData(null), which shows the cached first
 * page (discover mode only) or requests page 1. requestAppSongListData allows one request at a
 * time through isRequesEnd. Its listener switches to the main thread through mHandler, sets
 * whether more pages can load, merges the page through initData and caches it by URL.
 * Pull-to-refresh resets to page 1, and load-more increments mPageNum.
 */
package com.fennelin.music.fragment.dicover;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import com.fennelin.music.R;
import com.fennelin.music.activity.AddDiscoverActivity;
import com.fennelin.music.adapter.SongMenuAdapter;
import com.fennelin.music.bean.AppSongmenu;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.net.NetCache;
import com.fennelin.music.utils.CommonUtils;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends BaseFragment {
	public static final String TAG = "DiscoverFragment";
	/**
	 * mPageNum is compared with this value to decide whether a page replaces the list or is
	 * appended, and whether an empty result shows the no-data view.
	 */
	public final int FRIST_PAGE_NUMBER = 1;
	
	/**
	 * True when no request is in flight; it is set false as a request starts and true again as
	 * soon as a response arrives.
	 */
	private boolean isRequesEnd = true;
	/**
	 * Holds the menus gathered across pages; it stays null until the cache or a response supplies
	 * data.
	 */
	private List<AppSongmenu> mAppSongmenus;
	private int mPageNum = 1;
	/**
	 * A response shorter than this is treated as the last page and turns load-more off.
	 */
	private int mPageSize = 5;
	private XListView mListView;
	public SongMenuAdapter mSongMenuAdapter;
	private ImageFetcher mImageFetcher;
	
	public static final int TYPE_DISCOVER 		= 0;
	public static final int TYPE_MY_READ 		= 1;
	public static final int TYPE_PUBLICK 		= 2;
	
	/**
	 * Selects which URL initUrl builds; set it before onCreateView, because initUrl already runs
	 * there.
	 */
	private int mType = TYPE_DISCOVER;
	/**
	 * Holds the URL of the page last built by initUrl; it is also the key for NetCache reads.
	 */
	public String mUrl = null;
	
	public DiscoverFragment() {
		
	}
	
	
	public void setType(int type) {
		this.mType = type;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View discoverView = inflater.inflate(R.layout.fragment_discover, null);
		initImageLoad();
		initUI(discoverView);
		// Builds the page-1 URL now so that initData has a cache key when onActivityCreated runs.
		initUrl(mPageNum);
		setLoadingProgressAnimation(discoverView);
		return discoverView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only discover mode puts the add button in the header; the other modes leave the header
		// alone.
		if (mType == TYPE_DISCOVER) {
			initHeader();
		}
		initData(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets image tasks run again after onPause stopped them, and redraws the rows so their
		// images load.
		if (mImageFetcher != null && mSongMenuAdapter != null) {
			mImageFetcher.setExitTasksEarly(false);
			mSongMenuAdapter.notifyDataSetChanged();
		}
	}
	
	public void initHeader() {
		Header header = getHeaderView();
		if (header != null) {
			header.setLeftBtn(R.drawable.btn_top_add_selector, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),AddDiscoverActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	
	public void requestAppSongListData(int page,boolean isLoadMore) {
		// A call made while a request is in flight is dropped, for example a load-more tapped
		// while page 1 is still loading.
		if (isRequesEnd) {
			Log.d(TAG, "requestSingerListData()");
			isRequesEnd = false;
			initUrl(page);
			request(mUrl,isLoadMore);
		}
	}
	
	/**
	 * For a type outside the three constants, mUrl keeps its previous value.
	 */
	public void initUrl(int page) {
		if (mType == TYPE_DISCOVER) {
			mUrl = CommonUtils.getAppSongmenuUrl(getActivity(), page, mPageSize, 4);
		}else if (mType == TYPE_MY_READ) {
			mUrl = CommonUtils.getSongmenuUserFollowUrl(getActivity(), page, mPageSize, 4, UserUtils.getUserInfo(getActivity(), false).getUserId());
		}else if (mType == TYPE_PUBLICK) {
			mUrl = CommonUtils.getUserSongmenusUrl(getActivity(), page, mPageSize, 4, UserUtils.getUserInfo(getActivity(), false).getUserId());
		}
	}
	
	public void request(String url,boolean isLoadMore) {
		Request req = new Request(url);
		// The listener remembers isLoadMore so that failures on refresh or load-more show a toast
		// instead of replacing the list.
		req.setOnRequestListener(new OnMusicListRequestListener(isLoadMore));
		JsonParser parser = new JsonParser(AppSongmenu.class,true);
		req.setParser(parser);
		HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(
				req);
	}

	public class OnMusicListRequestListener implements OnRequestListener {

		private boolean mIsLoadMore = false;
		
		public OnMusicListRequestListener(boolean isLoadMore) {
			this.mIsLoadMore = isLoadMore;
		}
		@SuppressWarnings("unchecked")
		@Override
		public void onResponse(final String url, final int resultState, final Object result, int flag) {
			// The flag is cleared on the calling thread before the UI work is posted, so a new
			// request can start before this response is shown.
			DiscoverFragment.this.isRequesEnd = true;
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// isAdded guards getView, getString and getActivity, which are not usable once
					// the fragment is detached.
					if (isAdded()) {
						setLoadingViewVisibility(false, getView(), mListView);
						Log.d(TAG, "request url:" + url + " resultState :"
								+ resultState + " result:" + result);
						// resultState 1 with a result is success, 2 is shown as a timeout, and
						// anything else is shown as a failure.
						if (resultState == 1 && result != null) {
							
							List<AppSongmenu> appSongmenus = (List<AppSongmenu>) result;
							if (appSongmenus.size() > 0) {
								// With a page size of 5, a page of 3 items turns load-more off,
								// while a full page of 5 keeps it on.
								if (appSongmenus.size() < mPageSize) {
									mListView.setPullLoadEnable(false);
								} else {
									mListView.setPullLoadEnable(true);
								}
								initData(appSongmenus);
								try {
									// Saved under the request URL so that initData can read the
									// discover page 1 back from the cache next time.
									NetCache.saveCache(appSongmenus, url);
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								mListView.setPullLoadEnable(false);
								// Only an empty first page shows the no-data view; an empty later
								// page just stops load-more.
								if (mPageNum == FRIST_PAGE_NUMBER) {
									setNotDataVisibility(getView(),
											mListView);
								}
							}
						} else if (resultState == 2) {
							if (!mIsLoadMore) {
								setErrorVisibility(getView(), mListView,	getString(R.string.time_out));
							} else {
								Toast.makeText(
										getActivity(),
										R.string.time_out,
										Toast.LENGTH_SHORT).show();
								mListView.setPullLoadEnable(false);
							}
						} else {
							if (!mIsLoadMore) {
								setErrorVisibility(getView(), mListView,	getString(R.string.request_fail));
							} else {
								Toast.makeText(
										getActivity(),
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
	
	@Override
	public void onPause() {
		super.onPause();
		// Image work is released from pause and told to stop early, and the cache is flushed
		// before the fragment leaves the screen.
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
			// Closes the cache added in initImageLoad once the fragment is gone.
			mImageFetcher.closeCache();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void initData(List<AppSongmenu> appSongmenus) {
		// The adapter is created on the first call only; later calls reuse it.
		if (mListView.getAdapter() == null) {
			mSongMenuAdapter = new SongMenuAdapter(this);
			mListView.setAdapter(mSongMenuAdapter);
		}
		// A null argument is the initial-load and retry path; a non-null argument is a page from a
		// response.
		if (appSongmenus == null) {
			// The cache is read only in discover mode, with nothing loaded yet and on page 1; mUrl
			// then holds the page-1 URL.
			if (mType == TYPE_DISCOVER && mAppSongmenus == null && mPageNum == FRIST_PAGE_NUMBER) {
				mAppSongmenus = (List<AppSongmenu>) NetCache.readCache(mUrl);
			}
			// With no data from memory or cache, page 1 is requested while the adapter is given
			// the current list, which may be null.
			if (mAppSongmenus == null) {
				requestAppSongListData(FRIST_PAGE_NUMBER,false);
			}
			mSongMenuAdapter.setDatas(mAppSongmenus);
			mSongMenuAdapter.notifyDataSetChanged();
		} else {
			if (appSongmenus != null && appSongmenus.size() != 0) {
				if (mAppSongmenus == null) {
					mAppSongmenus = new ArrayList<AppSongmenu>();
				}
				// Page 1 replaces the list, for example after a refresh; later pages are appended,
				// so page 2's 5 items after page 1's 5 give 10.
				if (mPageNum == FRIST_PAGE_NUMBER) {
					mAppSongmenus = appSongmenus;
				} else {
					mAppSongmenus.addAll(appSongmenus);
				}
				mSongMenuAdapter.setDatas(mAppSongmenus);
				mSongMenuAdapter.notifyDataSetChanged();
			} else {
				// For an empty non-null list, a true result from setErrorVisibility shows the
				// loading view and requests page 1 again.
				if (setErrorVisibility(getView(), mListView,	null)) {
					setLoadingProgressAnimation(getView());
					setLoadingViewVisibility(true, getView(), mListView);
					requestAppSongListData(FRIST_PAGE_NUMBER,false);
				}
			}
		}
	}
	public void initUI(View view) {
		mListView = (XListView) view
				.findViewById(R.id.listView);
		
		mListView.setHeaderDividersEnabled(false);
		mListView.addFooterView(getFooterView());
		mListView.setDividerHeight(0);
		mListView.setOnScrollListener(mOnScrollListener);
		mListView.setXListViewListener(mIXListViewListener);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		// The refresh button on the error view retries through the same initData(null) path as the
		// first load.
		setOnRefreshClickListener(mOnRefreshClickListener);
	}
	
	
	public void initImageLoad() {
		if (mImageFetcher == null) {
			int mImageThumbSize = getResources().getDimensionPixelSize(
					R.dimen.song_image_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
			// The memory cache is given a quarter of the memory budget; the disk cache uses the
			// "images" name.
			cacheParams.setMemCacheSizePercent(0.25f);
			mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
			mImageFetcher.setLoadingImage(R.drawable.icon_song_detail_default);
			mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),cacheParams);
		}
	}
	
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}
	
	private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {

		@Override
		public void onClick() {
			initData(null);
		}
	};
	
	public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Image loading is paused during a fling and resumed in every other scroll state,
			// which keeps scrolling smooth.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mImageFetcher.setPauseWork(true);
			} else {
				mImageFetcher.setPauseWork(false);
			}

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				int itemPosition = view.getLastVisiblePosition();
				int totalCount = view.getCount();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	/**
	 * The Handler is bound to the looper of the thread that creates the fragment, and response
	 * handling is posted through it.
	 */
	Handler mHandler = new Handler();
	
	public XListView.IXListViewListener mIXListViewListener = new XListView.IXListViewListener() {
		
		@Override
		public void onRefresh() {
			if (isRequesEnd) {
				// The refresh and load-more indicators stop 2000 ms after a refresh starts,
				// whether or not the response has arrived.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onLoad();
					}
				}, 2000);
				// A refresh restarts at page 1 with an empty list; isLoadMore is true, so a
				// failure shows a toast, not the error view.
				mPageNum = FRIST_PAGE_NUMBER;
				mAppSongmenus = new ArrayList<AppSongmenu>();
				requestAppSongListData(mPageNum,true);
			}
		}
		
		@Override
		public void onLoadMore() {
			if (isRequesEnd) {
				// The page number advances only when no request is in flight, for example from 1
				// to 2, before that page is requested.
				mPageNum++;
				requestAppSongListData(mPageNum,true);
			}
		}
	};
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// Sets the list's last-refresh time to a fixed label.
		mListView.setRefreshTime("刚刚");
	}
}
