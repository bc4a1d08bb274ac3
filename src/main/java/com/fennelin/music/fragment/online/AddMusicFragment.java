/*
 * Lets the user search online songs and pick one, which goes back to the host activity as an OK
 * result under RESULT_ADD_SONG. Typing fetches suggestion words through OnlineMusicManager, and an
 * empty box shows the locally stored search history instead. A search or a tapped suggestion
 * requests the first result page. Scrolling to the bottom then requests the next page, and the
 * songs pile up in mOlSongVOs. Network answers are posted to mHandler, and only the latest
 * request's listener (mRequestListener) may update the list. Three flags track which of the
 * suggestion list, the result list and the blank sub layout is showing, and onBack reads them.
 */
package com.fennelin.music.fragment.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.fennelin.music.R;
import com.fennelin.music.adapter.AddMusicAdapter;
import com.fennelin.music.adapter.AddMusicLenoAdapter;
import com.fennelin.music.bean.OlSingerVO;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.database.bll.OnlineMusicManager;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.KeyboardListenLayout;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.Log;
import com.encore.libs.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 搜索并选择要添加的歌曲的界面
 */
public class AddMusicFragment extends BaseFragment {

	public final int FRIST_PAGE_NUMBER = 1; //数据首页
	public static final String RESULT_ADD_SONG = "result_add_song"; //返回的选中的歌曲
	private KeyboardListenLayout mKeyboardListenLayout;
	private View mViewSubLayout;
	private EditText mEtSearch;
	private ImageView mBtnSearch;
	private ListView mLvLeno;
	private ListView mResultListView;
	private ImageView mBtnClearSearch;
	/**
	 * Set only by the KeyboardListenLayout callbacks; while true, onBack leaves the back press to
	 * the keyboard.
	 */
	private boolean mIsOpenKeyBoard = false; // 键盘收缩打开状态
	private boolean mIsVisibleLenoView = false; // 联想词显示与否
	private boolean mIsVisibleContentView = false; // 显示搜索结果列表与否
	private AddMusicLenoAdapter mLenoAdapter;
	public boolean mIsGetHotKeys = true;
	private AddMusicAdapter mAddMusicAdapter;
	/**
	 * Last successful page response; its hasNext and nextPage drive load-more, and null means no
	 * page has arrived yet, so the first page is asked for.
	 */
	private OlSingerVO mOlSingerVO;
	/**
	 * False from the moment a request is sent until its listener runs on the handler, which blocks
	 * further load-more requests.
	 */
	private boolean isRequesEnd = true; // 判断网络请求是否结束
	/**
	 * Replaced by every request, so an older listener can tell it is stale by identity.
	 */
	private OnMusicListRequestListener mRequestListener; // 最近一次结果请求的回调
	private ImageFetcher mImageFetcher;
	/**
	 * The last submitted query, reused by load-more and by the refresh button.
	 */
	private String mCurrentSearchKey;
	/**
	 * Songs of the current search, accumulated across pages; search() empties it before asking for
	 * page one.
	 */
	private List<OlSongVO> mOlSongVOs;

	public TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only toggles the clear button; suggestion lookups are left to afterTextChanged.
			if (s.toString().length() > 0) {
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
			// search() sets mIsSearch around its setText, so the text it writes does not start a
			// suggestion lookup.
			if (!mIsSearch) {
				String key = s.toString();
				if (s.length() > 0) {
					getLenvo(key);
					mBtnClearSearch.setVisibility(View.VISIBLE);
				} else {
					// With the box empty, the stored history replaces the suggestions and gets the
					// clear-history footer.
					showLenvo(getLenvos(), true);
					mBtnClearSearch.setVisibility(View.GONE);
				}
			}
		}
	};

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On releasing a touch on the search box, the history list is shown, or the blank
			// layout if there is no history.
			if (v.getId() == R.id.etSearch) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					List<String> datas = getLenvos();
					showLenvo(datas, true);

					boolean flag = false;
					if (datas != null && datas.size() > 0) {
						flag = true;
					}

					isShowLenoView(flag);
				}
			} else if (v.getId() == R.id.lvLeno) {
				if (getActivity().getCurrentFocus() != null) {
					CommonUtils.hideInputMethod(getActivity(), mEtSearch);
				}
			}
			// Returning false lets the view still handle the touch itself, so the EditText keeps
			// its cursor and focus behaviour and the list keeps scrolling.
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
				// Setting empty text goes through afterTextChanged, which hides this button and
				// shows the history.
				mEtSearch.setText("");
				break;
			case R.id.btnSearch: // 开始搜索
				String searchKey = mEtSearch.getText().toString();
				if (searchKey.trim().length() > 0) {
					// Passes the untrimmed text, so the search key keeps any surrounding spaces;
					// only an all-blank entry is refused.
					search(mEtSearch.getText().toString());
				} else {
					Toast.makeText(getActivity(), "请输入要搜索的内容",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Guards the text watcher while search() writes the query into the box; the response listener
	 * also resets it.
	 */
	private boolean mIsSearch = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root layout params from the XML are not applied
		// against the container.
		View view = inflater.inflate(R.layout.fragment_add_music, null);
		initUI(view);
		// Starts the delayed keyboard toggle; the Timer it creates must exist before onDestroyView
		// cancels it.
		addInput();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initHeader();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void initUI(View view) {
		mKeyboardListenLayout = (KeyboardListenLayout) view
				.findViewById(R.id.keyboardListenlayout);
		mViewSubLayout = view.findViewById(R.id.viewSubLayout);
		mEtSearch = (EditText) view.findViewById(R.id.etSearch);
		mBtnSearch = (ImageView) view.findViewById(R.id.btnSearch);
		mLvLeno = (ListView) view.findViewById(R.id.lvLeno);
		mBtnClearSearch = (ImageView) view.findViewById(R.id.btnClearSearch);
		mKeyboardListenLayout.setOnKeyboardStateChangedListener(mChangedListener);
		mBtnSearch.setOnClickListener(mOnClickListener);
		mLvLeno.setOnTouchListener(mOnTouchListener);
		mLvLeno.setOnItemClickListener(mOnItemClickListener);
		mEtSearch.setOnTouchListener(mOnTouchListener);
		mEtSearch.setFocusable(true);
		mEtSearch.setFocusableInTouchMode(true);
		mEtSearch.requestFocus();
		mBtnClearSearch.setOnClickListener(mOnClickListener);
		mEtSearch.addTextChangedListener(mTextWatcher);
		mResultListView = (ListView) view.findViewById(R.id.listView);
		mResultListView.setHeaderDividersEnabled(false);
		// The footer must be added before any adapter is set; it acts as the load-more indicator
		// and takes one extra list position.
		mResultListView.addFooterView(getFooterView());
		mResultListView.setOnScrollListener(mOnScrollListener);
		mResultListView.setOnItemClickListener(mOnResultClickListener);
		// The refresh button re-runs the current search from page one.
		setOnRefreshClickListener(mOnRefreshClickListener);
	}

	public void initImageLoad() {
		// Built once per fragment; later calls keep the first fetcher and cache.
		if (mImageFetcher == null) {
			int mImageThumbSize = getResources().getDimensionPixelSize(
					R.dimen.singer_image_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					getActivity(), "images");
			// Gives the in-memory image cache a quarter share, as configured through the cache
			// params.
			cacheParams.setMemCacheSizePercent(0.25f);
			mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
			mImageFetcher.setLoadingImage(R.drawable.icon_singer_default_bg);
			mImageFetcher.addImageCache(getActivity()
					.getSupportFragmentManager(), cacheParams);
		}
	}

	private Timer mInputTimer;

	public void addInput() {
		mInputTimer = new Timer();
		mInputTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getActivity()
						.getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard state, so it closes the keyboard if it is
				// already open when the timer fires after 1000 ms. The task runs on the Timer's
				// own thread; onDestroyView cancels it.
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 1000);
	}

	/**
	 * 判断是否显示联想
	 * 
	 * @param isShowLenoView
	 */
	public void isShowLenoView(boolean isShowLenoView) {
		// Both branches hide the result list; only the suggestion list and the blank sub layout
		// swap, and mIsVisibleContentView is left as it was.
		if (isShowLenoView) {
			mLvLeno.setVisibility(View.VISIBLE);
			mViewSubLayout.setVisibility(View.GONE);
			mResultListView.setVisibility(View.GONE);
		} else {
			mLvLeno.setVisibility(View.GONE);
			mViewSubLayout.setVisibility(View.VISIBLE);
			mResultListView.setVisibility(View.GONE);
		}
		mIsVisibleLenoView = isShowLenoView;
	}

	public void initHeader() {
		Header header = (Header) getView().findViewById(R.id.header);
		if (header != null) {
			header.setTitle("添加歌曲", false);
			header.removeLeftBtn();
			header.setLeftBtn(R.drawable.back_selector, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The keyboard is hidden after finish() is requested, using whatever view
					// currently has focus in the still-attached activity.
					getActivity().finish();
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});
		}
	}

	/**
	 * 跟据关键词搜索.
	 * 
	 * @param keyWords
	 */
	public void search(String keyWords) {
		// An empty key does nothing, but a blank key made of spaces still searches.
		if (keyWords == null || keyWords.equals("")) {
			return;
		}
		mIsSearch = true;
		mCurrentSearchKey = keyWords;
		// Writing the key back keeps the box in step when a suggestion was tapped, without firing
		// a suggestion lookup.
		mEtSearch.setText(keyWords);
		mIsSearch = false;
		// Stores the key in the local history that getLenvos reads back.
		CommonUtils.saveLenvonKeyToLocal(keyWords);
		CommonUtils.hideInputMethod(getActivity(), mEtSearch);

		if (mOlSongVOs != null) {
			mOlSongVOs.clear();
		}
		// A fresh adapter drops the old result rows at once, before the new request is answered.
		mAddMusicAdapter = new AddMusicAdapter(this);
		mResultListView.setAdapter(mAddMusicAdapter);
		// mOlSongVOs is null or empty here, so initData always takes its request branch and loads
		// page one.
		initData(keyWords, mOlSongVOs);
	}

	/**
	 * 显示联想词
	 * 
	 * @param lenos
	 * @param isShowFooterView
	 *            是否显示清除列表
	 */
	public void showLenvo(List<String> lenos, boolean isShowFooterView) {
		// The adapter and its footer are made lazily on first use; the footer goes in before
		// setAdapter so the list includes it.
		if (mLenoAdapter == null) {
			mLenoAdapter = new AddMusicLenoAdapter(this);
			initListViewFooter();
			mLvLeno.setAdapter(mLenoAdapter);
		}
		// mRlClearItem is the clear-history row and is shown only for history, not for network
		// suggestions.
		if (isShowFooterView) {
			mRlClearItem.setVisibility(View.VISIBLE);
		} else {
			mRlClearItem.setVisibility(View.GONE);
		}

		if (mLenoAdapter != null) {
			mLvLeno.invalidate();
			mLenoAdapter.setIsShowClearBtn(isShowFooterView);
			mLenoAdapter.setDatas(lenos);
			mLenoAdapter.notifyDataSetChanged();
		}
	}

	public List<String> getLenvos() {
		// The history is one string joined by "_"; for example "a_b_c" splits to [a, b, c] and
		// reverses in place to [c, b, a], so the last stored key comes first.
		String keys = SPHelper.newInstance().getLenovKey();
		List<String> lenovos;
		if (keys != null && keys.length() > 0) {
			String[] lenos = keys.split("_");
			// Arrays.asList gives a fixed-size list backed by the array; reversing works, but
			// adding or removing would throw.
			lenovos = Arrays.asList(lenos);
			Collections.reverse(lenovos);
		} else {
			lenovos = new ArrayList<String>();
		}
		return lenovos;
	}

	/**
	 * 返回键
	 * 
	 * @return
	 */
	public boolean onBack() {
		boolean result = false;
		// Returns true only when the keyboard is closed and neither the result nor the suggestion
		// list is showing, leaving the back press to the caller; otherwise one press closes one
		// layer.
		if (!mIsOpenKeyBoard) { // 键盘未打开时才处理
			if (mIsVisibleContentView) {
				Log.e("Search", "onBack() , mIsVisibleContentView:" + mIsVisibleContentView);
				// Drops any already posted response or suggestion update so it cannot show the
				// list again.
				mHandler.removeCallbacksAndMessages(null);
				mLvLeno.setVisibility(View.GONE);
				mResultListView.setVisibility(View.GONE);
				mViewSubLayout.setVisibility(View.VISIBLE);
				mIsVisibleContentView = false;
				mIsVisibleLenoView = false;
			} else {
				if (mIsVisibleLenoView) { // 联想
					isShowLenoView(false);
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 获取联想词.
	 * 
	 * @param queryStr
	 */
	private void getLenvo(String queryStr) {
		// Each keystroke sends its own request, with no debounce; any answer that is not null
		// shows its list, whatever order the answers arrive in.
		String url = CommonUtils.getOlLenvoWordRequestURL(queryStr);
		final OnDataPreparedListener<List<String>> listener = new OnDataPreparedListener<List<String>>() {

			@Override
			public void onDataPrepared(final List<String> data) {
				// A null result is ignored and the current list stays as it is. The UI update is
				// posted so it runs on mHandler's thread, and skipped once onDestroyView has dropped
				// the list.
				if (data != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mLvLeno == null) {
								return;
							}
							showLenvo(data, false);
							isShowLenoView(true);
						}
					});
				}
			}
		};
		OnlineMusicManager.getInstence().getLenvo(getActivity(), listener, url);
	}

	/**
	 * 联想列表的尾.
	 */
	public View mFooterView = null;
	public View mRlClearItem = null;

	public void initListViewFooter() {
		// Guarded by the footer count so that a repeated call cannot add a second clear-history
		// footer.
		if (mLvLeno.getFooterViewsCount() == 0) {
			mFooterView = LayoutInflater.from(getActivity()).inflate(
					R.layout.online_search_clear_item, null);
			mRlClearItem = mFooterView.findViewById(R.id.rlClearItem);
			mFooterView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving null empties the stored history, so a later getLenvos returns an
					// empty list.
					SPHelper.newInstance().saveLenovKey(null);
					if (mLenoAdapter != null && mLenoAdapter.getLenos() != null) {
						mLenoAdapter.setDatas(new ArrayList<String>());
						mLenoAdapter.notifyDataSetChanged();
						isShowLenoView(false);
					}
				}
			});
			mLvLeno.addFooterView(mFooterView);
		}
	}

	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer sits at position size, so tapping the clear-history row does not run a
			// search.
			if (mLenoAdapter != null && mLenoAdapter.getLenos() != null
					&& mLenoAdapter.getLenos().size() != position) {
				search(mLenoAdapter.getLenos().get(position));
			}
		}
	};
	/**
	 * 结果ListView点击事件.
	 */
	public AdapterView.OnItemClickListener mOnResultClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// The loading footer's position equals the data size and picks nothing.
			if (mAddMusicAdapter != null && mAddMusicAdapter.getDatas() != null
					&& position < mAddMusicAdapter.getDatas().size()) {
				Intent result = new Intent();
				result.putExtra(RESULT_ADD_SONG, mAddMusicAdapter.getDatas().get(position));
				getActivity().setResult(Activity.RESULT_OK, result);
				getActivity().finish();
			}
		}
	};

	private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {
		@Override
		public void onClick() {
			// Re-requests page one through initData with no songs passed, which shows the loading
			// view.
			if (mCurrentSearchKey.length() > 0) {
				initData(mCurrentSearchKey, null);
			}
		}
	};

	/**
	 * 结果ListView滚动监听.
	 */
	public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getCount includes the footer, so this fires when the footer row becomes visible
			// after scrolling stops.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				if (mOlSingerVO == null || mOlSingerVO.isHasNext()) {
					if (NetWorkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
						setFooterViewVisibility(View.VISIBLE);
						// For example, with no page received yet the first page is requested;
						// otherwise the number comes from the last response.
						int nextPage = mOlSingerVO == null ? FRIST_PAGE_NUMBER : mOlSingerVO.getNextPage();
						requestMusicData(mCurrentSearchKey, nextPage, true);
					} else {
						Toast.makeText(getActivity(), R.string.not_network, Toast.LENGTH_SHORT).show();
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
	 * 显示搜索结果;没有数据时请求网络数据,第一页数据.
	 */
	public void initData(String words, List<OlSongVO> resultSongVOs) {
		// Only true before any search; search() has already set an adapter when it calls this.
		if (mResultListView.getAdapter() == null) {
			mAddMusicAdapter = new AddMusicAdapter(this);
			mAddMusicAdapter.setDatas(resultSongVOs);
			mResultListView.setAdapter(mAddMusicAdapter);
		}
		// An empty or null list means page one must be fetched; setErrorVisibility returning true
		// is taken as leave to start loading.
		if (resultSongVOs == null || resultSongVOs.size() == 0) {
			mIsVisibleContentView = true;
			mLvLeno.setVisibility(View.GONE);
			mViewSubLayout.setVisibility(View.GONE);
			mResultListView.setVisibility(View.VISIBLE);
			if (setErrorVisibility(getView(), mResultListView, null)) {
				setLoadingViewVisibility(true, getView(), mResultListView);
				requestMusicData(words, FRIST_PAGE_NUMBER, false);
			}
		} else {
			Log.e("Search", "initData() , mIsVisibleContentView:" + mIsVisibleContentView);
			// Results that arrive after onBack hid the result list are discarded rather than
			// appended.
			if (!mIsVisibleContentView) {
				Log.e("Search", "initData() return");
				return;
			} else {
				Log.e("Search", "initData()111 , mIsVisibleContentView:" + mIsVisibleContentView);
			}
			if (mOlSongVOs == null) {
				mOlSongVOs = new ArrayList<OlSongVO>();
			}
			// Appends, so page two's songs follow page one's; for example 20 rows plus 20 become
			// 40 in the same adapter.
			mOlSongVOs.addAll(resultSongVOs);
			mAddMusicAdapter.setDatas(mOlSongVOs);
			mAddMusicAdapter.notifyDataSetChanged();
			if (!mIsVisibleContentView) {
				mResultListView.setVisibility(View.GONE);
			}
		}
	}

	public void requestMusicData(String words, final int pageNumber, final boolean isLoadMore){
		// Only one load-more request can be in flight at a time. Scrolls to the bottom made while
		// a request is pending are dropped rather than queued; a new search always goes out.
		if (isRequesEnd || !isLoadMore) {
			isRequesEnd = false;
			// The "s" argument and the page number are passed as they are to build the query URL.
			String url = CommonUtils.getOlQueryRequestURL("s",
					words, pageNumber);
			request(url, isLoadMore);
		}
	}

	/**
	 * 网络请求.
	 * 
	 * @param url
	 * @param needPageLoading
	 *            是否为加载更多
	 */
	public void request(String url, final boolean needPageLoading) {
		Request request = new Request(url);
		// Remembered so the response handler can check it is still the latest request.
		mRequestListener = new OnMusicListRequestListener(needPageLoading);
		request.setOnRequestListener(mRequestListener);
		// The body is parsed as JSON into an OlSingerVO, which carries the song list and the
		// paging fields.
		request.setParser(new JsonParser(OlSingerVO.class, false));
		HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);
	}

	public class OnMusicListRequestListener implements OnRequestListener {

		/**
		 * Decides whether failures go to a toast and hidden footer (load-more) or to the full
		 * error view (first page).
		 */
		private boolean mIsLoadMore = false;

		public OnMusicListRequestListener(boolean isLoadMore) {
			mIsLoadMore = isLoadMore;
		}

		@Override
		public void onResponse(String url, final int state, final Object result,
				int type) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Only the answer to the latest request is shown; one that a newer search
					// replaced is dropped. The flags are reset here, on the main thread, so a
					// load-more is accepted only once this page's next page number is set.
					if (OnMusicListRequestListener.this != mRequestListener) {
						return;
					}
					// Reset before the isAdded check, so a response that arrives after detaching
					// still unblocks later requests.
					isRequesEnd = true;
					mIsSearch = false;

					if (!isAdded()) {
						return;
					}

					setLoadingViewVisibility(false, getView(), mResultListView);
					if (!mIsLoadMore) {
						// A first page scrolls to the top; load-more keeps the current scroll
						// position.
						mResultListView.setSelection(0);
					}

					// State 1 with an OlSingerVO is handled as success; state 2 shows the time_out
					// message; any other state shows request_fail.
					if (state == 1 && result != null && result instanceof OlSingerVO) {
						mOlSingerVO = (OlSingerVO) result;
						List<OlSongVO> olSongVOs = mOlSingerVO.getDataList();
						// An empty page shows the no-data view even on load-more; mOlSingerVO has
						// still been replaced, so its paging applies.
						if (olSongVOs == null || olSongVOs.size() == 0) {
							setNotDataVisibility(getView(), mResultListView);
						} else {
							initData(mCurrentSearchKey, olSongVOs);
						}
						// The footer stays visible only while more pages exist, which also tells
						// the user that scrolling will load more.
						if (mOlSingerVO.isHasNext()) {
							setFooterViewVisibility(View.VISIBLE);
						} else {
							setFooterViewVisibility(View.GONE);
						}
					} else if (state == 2) {
						if (!mIsLoadMore) {
							setErrorVisibility(getView(), mResultListView, getString(R.string.time_out));
						} else {
							Toast.makeText(getActivity(), R.string.time_out, Toast.LENGTH_SHORT).show();
							setFooterViewVisibility(View.GONE);
						}
					} else {
						if (!mIsLoadMore) {
							setErrorVisibility(getView(), mResultListView, getString(R.string.request_fail));
						} else {
							Toast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_SHORT).show();
							setFooterViewVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mImageFetcher != null) {
			mImageFetcher.setPauseWork(false);
			// Pending image work is told to exit early; flushCache writes the cache out while the
			// fragment is paused.
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mImageFetcher != null) {
			// Closed only when the fragment itself is destroyed, not when just its view is.
			mImageFetcher.closeCache();
		}

		mLenoAdapter = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mLenoAdapter = null;
		// Removing the footer and nulling the adapter make showLenvo rebuild both if a new view is
		// created.
		mLvLeno.removeFooterView(mFooterView);
		// Nulling the list makes any suggestion update still posted on mHandler return without
		// touching the view.
		mLvLeno = null;
		// Cancelling stops the keyboard toggle from firing after the view is gone; addInput must
		// have run for the Timer to exist.
		mInputTimer.cancel();
	}

	/**
	 * 主线程handler,用于回调UI线程
	 */
	public Handler mHandler = new Handler() {

	};

}
