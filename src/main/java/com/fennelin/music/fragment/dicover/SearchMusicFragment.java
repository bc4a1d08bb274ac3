/*
 * Runs an online song search screen. search records the key, resets the list and calls initData,
 * which asks requestMusicData for the first page. The JSON answer is parsed into an OlSingerVO,
 * and OnMusicListRequestListener posts it to mHandler, which updates the singer panel, the footer
 * and, through initData, the song list. Scrolling to the bottom asks for the next page when the
 * last answer reports one. mSearchCount drops answers from an older search, and isRequesEnd allows
 * one load-more request at a time. onBack hides the results before it lets the screen close.
 */
package com.fennelin.music.fragment.dicover;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.R;
import com.fennelin.music.adapter.SearchMusicAdapter;
import com.fennelin.music.bean.OlSingerVO;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.KeyboardListenLayout;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;
import com.encore.libs.imagecache.ImageWorker;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.Log;
import com.encore.libs.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加在线歌曲fragment
 */
public class SearchMusicFragment extends BaseFragment {

	public static final String RESULT_OLSONG = "result_online_song";
	
	// 第一页为1
	public final int FRIST_PAGE_NUMBER = 1;

	private ListView mResultListView;

	// top layout
	private View mViewSingerInfo; // 当前搜索歌曲所属歌手信息布局
	private EditText mEtSearch; // 搜索输入框

	private ImageView mBtnSearch; // 搜索按钮
	private ImageView mBtnClearSearch; // 清除搜索键入内容按钮
	private ImageFetcher mImageFetcher;
	private KeyboardListenLayout mKeyboardListenLayout;
	private View mViewContentLayout;

	/**
	 * Set by mChangedListener; while it is true, onBack neither hides the results nor reports that
	 * the screen may close.
	 */
	private boolean mIsOpenKeyBoard = false;
	/**
	 * True while the result layout is shown: initData sets it for a first-page load, onBack clears
	 * it, and initData drops pages that arrive while it is false.
	 */
	private boolean mIsVisibleContentView = false;

	private OlSingerVO mOlSingerVO;// 歌手
	private List<OlSongVO> mOlSongVOs; // 歌曲
	private String mCurrentSearchKey;
	private SearchMusicAdapter mSearchMusicAdapter;
	/**
	 * Single-request gate. It is true when no song request is in flight. requestMusicData clears
	 * it, and the response callback sets it again. A first page passes it.
	 */
	private boolean isRequesEnd = true;
	// Counts the searches; an answer to a request made for an earlier search is dropped.
	private int mSearchCount = 0;

	public TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The clear button tracks the box: typing "a" shows it, and deleting that last
			// character hides it again.
			String key = s.toString();
			if (key.length() > 0) {
				mBtnClearSearch.setVisibility(View.VISIBLE);
			} else {
				mBtnClearSearch.setVisibility(View.GONE);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.etSearch) {
				event.getAction();
			} else if (v.getId() == R.id.lvLeno) {
				if (getActivity().getCurrentFocus() != null) {
					CommonUtils.hideInputMethod(getActivity(), mEtSearch);
				}
			}

			return false;
		}
	};

	public KeyboardListenLayout.IOnKeyboardStateChangedListener mChangedListener = new KeyboardListenLayout.IOnKeyboardStateChangedListener() {

		@Override
		public void onKeyboardShow() {
			Log.e("search", "打开键盘");
			mIsOpenKeyBoard = true;
		}

		@Override
		public void onKeyboardHide() {
			Log.e("search", "关闭键盘");
			mIsOpenKeyBoard = false;

		}
	};

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClearSearch:
				// Emptying the box also fires mTextWatcher, which hides this button.
				mEtSearch.setText("");
				break;

			case R.id.btnSearch:

				// The trimmed text only decides whether to search; search receives the untrimmed
				// text, so "  abc " is searched as typed.
				if (mEtSearch.getText().toString().trim().length() > 0) {
					search(mEtSearch.getText().toString());
				} else {
					Toast.makeText(getActivity(), "请输入要搜索的内容",
							Toast.LENGTH_SHORT).show();
				}

				break;

			// Clicks on the singer panel, which also uses this listener, end here and do nothing.
			default:
				break;
			}

		}
	};

	public AdapterView.OnItemClickListener mOnResultClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			// The footer row, after the songs, picks nothing.
			if (mSearchMusicAdapter != null
					&& mSearchMusicAdapter.getDatas() != null
					&& position < mSearchMusicAdapter.getDatas().size()) {

				// Only the tapped song is passed on, as a one-item list with index 0.
				OlSongVO vo = mSearchMusicAdapter.getDatas().get(position);
				List<OlSongVO> os = new ArrayList<OlSongVO>();
				os.add(vo);
				onOnlineMusicItemClick(os, 0);
			}
		}
	};

	private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {

		@Override
		public void onClick() {
			// Reloads the first page for the last searched key, because initData takes the
			// first-page path when it is given no songs.
			if (mCurrentSearchKey.length() > 0) {
				initData(mCurrentSearchKey, null);
			}

		}
	};

	public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 判断滚动到底部
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1) {

				// getCount includes the footer row, so this check passes once the footer scrolls
				// into view. The next page, numbered by getNextPage, is requested only if the last
				// answer said more exist.
				if (mOlSingerVO != null && mOlSingerVO.isHasNext()) {
					if (NetWorkUtils.isNetworkAvailable(getActivity()
							.getApplicationContext())) {
						setFooterViewVisibility(View.VISIBLE);
						requestMusicData(mCurrentSearchKey,
								mOlSingerVO.getNextPage(), true);

					} else {
						Toast.makeText(getActivity(), R.string.not_network,
								Toast.LENGTH_SHORT).show();
						setFooterViewVisibility(View.GONE);
					}

				}
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * Response runnables run through this handler on the thread that created the fragment; onBack
	 * removes every pending one.
	 */
	public Handler mHandler = new Handler() {
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		
		View view = inflater.inflate(R.layout.fragment_search, null);
		initUI(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initHeader();
	}

	public void initUI(View view) {
		mKeyboardListenLayout = (KeyboardListenLayout) view
				.findViewById(R.id.keyboardListenlayout);

		mEtSearch = (EditText) view.findViewById(R.id.etSearch);
		mBtnSearch = (ImageView) view.findViewById(R.id.btnSearch);
		mBtnClearSearch = (ImageView) view.findViewById(R.id.btnClearSearch);
		mViewSingerInfo = view.findViewById(R.id.viewSingerInfo);
		mViewContentLayout = view.findViewById(R.id.viewContentLayout);

		mKeyboardListenLayout
				.setOnKeyboardStateChangedListener(mChangedListener);

		mBtnSearch.setOnClickListener(mOnClickListener);
		mEtSearch.setOnTouchListener(mOnTouchListener);
		mBtnClearSearch.setOnClickListener(mOnClickListener);
		mViewSingerInfo.setOnClickListener(mOnClickListener);
		mEtSearch.addTextChangedListener(mTextWatcher);

		mResultListView = (ListView) view.findViewById(R.id.listView);
		mResultListView.setHeaderDividersEnabled(false);
		// The footer is added before any adapter is set; setFooterViewVisibility later shows it
		// only while more pages exist.
		mResultListView.addFooterView(getFooterView());
		mResultListView.setOnScrollListener(mOnScrollListener);
		mResultListView.setOnItemClickListener(mOnResultClickListener);

		setOnRefreshClickListener(mOnRefreshClickListener);

	}

	/**
	 * Hides the panel when the answer has no singer name, null or "". Otherwise it shows the name
	 * and loads the singer picture.
	 */
	public void initSingerInfo(OlSingerVO olSingerVO) {

		initImageLoad();

		if (olSingerVO == null || olSingerVO.getStart() == null
				|| olSingerVO.getStart().equals("")) {
			mViewSingerInfo.setVisibility(View.GONE);
		} else {
			mViewSingerInfo.setVisibility(View.VISIBLE);
			TextView tvName = (TextView) mViewSingerInfo.findViewById(R.id.tvName);
			ImageView imgSingerLogo = (ImageView) mViewSingerInfo
					.findViewById(R.id.imgSingerLogo);

			// 歌手姓名
			tvName.setText(olSingerVO.getStart());
			// 歌手头像

			mImageFetcher.loadImage(olSingerVO.getStartImg(), imgSingerLogo);
		}

	}

	public void initImageLoad() {
		// Built once, on the first answer, and reused after that, with its memory cache percent
		// set to 0.25.
		if (mImageFetcher == null) {
			int mImageThumbSize = getResources().getDimensionPixelSize(
					R.dimen.singer_image_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					this.getActivity(), "images");

			cacheParams.setMemCacheSizePercent(0.25f);
			mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
			mImageFetcher.setLoadingImage(R.drawable.icon_singer_default_bg);
			mImageFetcher.addImageCache(getActivity()
					.getSupportFragmentManager(), cacheParams);
		}
	}

	public void initHeader() {
		Header headerView;
		headerView = (Header) getView().findViewById(R.id.header);
		if (headerView != null) {
			headerView.setTitle("添加歌曲", false);
			headerView.setLeftBtn(R.drawable.back_selector,
					new android.view.View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							CommonUtils
									.hideInputMethod(getActivity(), mEtSearch);
							getActivity().finish();
						}
					});

		}
	}

	public void search(String key) {
		if (key == null || key.equals("")) {
			return;
		}

		mViewSingerInfo.setVisibility(View.GONE);
		mCurrentSearchKey = key;
		mEtSearch.setText(key);

		CommonUtils.saveLenvonKeyToLocal(key);
		CommonUtils.hideInputMethod(getActivity(), mEtSearch);

		// Emptying the kept list makes the initData call below take the first-page path.
		if (mOlSongVOs != null) {
			mOlSongVOs.clear();
		}
		mSearchMusicAdapter=null;
		// Raising the count makes any answer to a request sent before this search fail the check
		// in OnMusicListRequestListener.
		mSearchCount++;
		mSearchMusicAdapter = new SearchMusicAdapter(this);

		mResultListView.setAdapter(mSearchMusicAdapter);

		initData(key, mOlSongVOs);

	}

	/**
	 * Returns true only when the keyboard is closed and no results are shown. When results are
	 * shown, it hides them, drops queued responses and returns false.
	 */
	public boolean onBack() {

		boolean isClose = false;

		if (!mIsOpenKeyBoard) {

			if (mIsVisibleContentView) {
				Log.e("Search", "onBack() , mIsVisibleContentView:" + mIsVisibleContentView);
				// 停止加载数据
				mHandler.removeCallbacksAndMessages(null);
				mViewContentLayout.setVisibility(View.GONE);
				mIsVisibleContentView = false;
			} else {
				isClose = true;
			}
		}

		return isClose;

	}

	/**
	 * What this method does depends on the list argument. A null or empty list shows the result
	 * layout and a loading view, then starts a first-page load for key. A non-empty list is
	 * appended to mOlSongVOs and handed to the adapter, and key is then unused.
	 */
	public void initData(final String key, final List<OlSongVO> olSongVOs) {
		// Sets an adapter when none is set yet, as on a refresh before any search.
		if(mResultListView.getAdapter()==null){
		mSearchMusicAdapter = new SearchMusicAdapter(this);
		mResultListView.setAdapter(mSearchMusicAdapter);
		}

		if (olSongVOs == null || olSongVOs.size() == 0) {

			mIsVisibleContentView = true;
			mViewContentLayout.setVisibility(View.VISIBLE);
			setLoadingProgressAnimation(mViewContentLayout);
			// The first page is requested only when setErrorVisibility returns true.
			if (setErrorVisibility(mViewContentLayout, mResultListView, null)) {
				setLoadingViewVisibility(true,
						mViewContentLayout, mResultListView);
				requestMusicData(key, FRIST_PAGE_NUMBER, false);
			}
		} else {
			Log.e("Search", "initData() , mIsVisibleContentView:" + mIsVisibleContentView);

			// A page that arrives after onBack has hidden the results is dropped, not added.
			if (!mIsVisibleContentView) {
				Log.e("Search", "initData() return");
				return;
			}
			Log.e("Search", "initData()111 , mIsVisibleContentView:" + mIsVisibleContentView);
			if (mOlSongVOs == null) {
				mOlSongVOs = new ArrayList<OlSongVO>();
			}

			// Pages accumulate: a first page of 20 songs and a second page of 20 leave the adapter
			// holding one list of 40.
			mOlSongVOs.addAll(olSongVOs);
			mSearchMusicAdapter.setDatas(mOlSongVOs);
			mSearchMusicAdapter.notifyDataSetChanged();

			if (!mIsVisibleContentView) {
				mViewContentLayout.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * 歌曲请求
	 * 
	 * @param olSearchKey
	 * @param pageNumber
	 * @param isLoadMore
	 */
	public void requestMusicData(String olSearchKey, int pageNumber,
			boolean isLoadMore) {

		// A load-more call made while a request is pending is dropped, not queued. Repeated
		// idle-at-bottom scroll events therefore send only one page request. A new search's first
		// page is always sent.
		if (isRequesEnd || !isLoadMore) {

			isRequesEnd = false;
			// The URL carries the key and the page number, which is 1 for a new search and
			// getNextPage for more.
			String url = CommonUtils.getOlQueryRequestURL("s", olSearchKey,
					pageNumber);
			request(url, isLoadMore);
		}

	}

	public void request(String url, boolean isLoadMore) {

		Request request = new Request(url);
		request.setOnRequestListener(new OnMusicListRequestListener(isLoadMore));
		// The JSON body becomes an OlSingerVO, which carries the song list, the singer name and
		// picture, and the paging values.
		request.setParser(new JsonParser(OlSingerVO.class, false));
		HttpConnectManager.getInstance(getActivity().getApplicationContext())
				.doGet(request);

	}

	public class OnMusicListRequestListener implements OnRequestListener {

		private boolean mIsLoadMore = false;
		// The search this request was made for.
		private int mSearchNumber = mSearchCount;

		public OnMusicListRequestListener(boolean isLoadMore) {
			this.mIsLoadMore = isLoadMore;
		}

		@Override
		public void onResponse(String url, final int state, final Object result,
				int callbackCode) {
			// The gate reopens before the stale check, so a dropped answer still lets the next
			// load-more request go out.
			isRequesEnd = true;
			// Views are touched only inside this runnable, on mHandler's thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() { 
					// 如果fragment还没有和activity关联，则退出
					if (!isAdded() || mSearchNumber != mSearchCount) {
						// The method also returns here when a newer search started after this
						// request was sent.
						return;
					}

					setLoadingViewVisibility(false,
							mViewContentLayout, mResultListView);

					// 首次请求列表默认滑动到顶部
					if (!mIsLoadMore) {
						mResultListView.setSelection(0);
					}

					// state: 1 成功, 2 超时
					if (state == 1 && result != null
							&& (result instanceof OlSingerVO)) {

						mOlSingerVO = (OlSingerVO) result;
						List<OlSongVO> olSongVOs = mOlSingerVO.getDataList();
						// The singer panel is refreshed on every successful answer, load-more
						// pages included.
						initSingerInfo(mOlSingerVO);

						// An empty page leaves the shown list unchanged.
						if (olSongVOs != null && olSongVOs.size() != 0) {
							initData(mCurrentSearchKey, olSongVOs);
						}

						if (mOlSingerVO.isHasNext()) {
							setFooterViewVisibility(View.VISIBLE);
						} else {
							setFooterViewVisibility(View.GONE);
						}

					} else if (state == 2) {

						// A failed first page replaces the content with an error text. A failed
						// load-more keeps the list, shows a toast and hides the footer.
						if (!mIsLoadMore) {
							setErrorVisibility(mViewContentLayout,
									mResultListView, getString(R.string.time_out));
						} else {
							Toast.makeText(getActivity(), R.string.time_out,
									Toast.LENGTH_SHORT).show();
							setFooterViewVisibility(View.GONE);
						}

					} else {
						// 请求失败
						if (!mIsLoadMore) {
							setErrorVisibility(mViewContentLayout,
									mResultListView, getString(R.string.request_fail));
						} else {
							Toast.makeText(getActivity(),
									R.string.request_fail, Toast.LENGTH_SHORT)
									.show();
							setFooterViewVisibility(View.GONE);
						}
					}

				}
			});


		}

	}
	
	@Override  
	public void onDestroy() {  
	    super.onDestroy();  

	    // On destroy, any pending load into the singer picture is cancelled and its drawable
	    // released.
	    if(mViewSingerInfo!=null&&mViewSingerInfo.findViewById(R.id.imgSingerLogo)!=null){
	    	ImageView mImageView=(ImageView) mViewSingerInfo.findViewById(R.id.imgSingerLogo);
	    	// Cancel any pending image work
	        ImageWorker.cancelWork(mImageView);
	        mImageView.setImageDrawable(null);
	    }
	}
}
