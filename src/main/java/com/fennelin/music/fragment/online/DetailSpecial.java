/*
 * Loads a singer's albums page by page into the ListView that SingerDetailFragment shares among
 * its tabs. requestSpecialData builds a paged URL from mSearchId and sends a GET parsed into
 * OlSpecialVO. OnSpecialListRequestListener posts the result to the fragment's handler, keeps it
 * in mOlSpecialVO and passes its albums to initSpecialData, which appends them to mSpecials and
 * refreshes SpecialAdapter. Scrolling to the bottom asks for the next page while one exists, and
 * tapping an album opens SpecialActivity.
 */
package com.fennelin.music.fragment.online;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fennelin.music.R;
import com.fennelin.music.activity.SpecialActivity;
import com.fennelin.music.adapter.LoadingAdapter;
import com.fennelin.music.adapter.SpecialAdapter;
import com.fennelin.music.bean.OlSpecialVO;
import com.fennelin.music.bean.Special;
import com.fennelin.music.utils.CommonUtils;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

public class DetailSpecial {
	private String mSearchId;
	private SpecialAdapter mSpecialAdapter; // 专辑list集合适配器
	/**
	 * Every album received so far across pages; it only grows, by addAll, and is the list the
	 * adapter and the click listener both read.
	 */
	private List<Special> mSpecials = null;
	/**
	 * The latest page response; null until a first page arrives, after which its next-page number
	 * and has-next flag drive paging.
	 */
	public OlSpecialVO mOlSpecialVO;
	private SingerDetailFragment mSingerDetailFragment;
	private ListView mListView;


	/**
	 * False from the moment requestSpecialData sends a request until its response is handled, so
	 * scroll events cannot start a second request.
	 */
	private boolean mIsRequesEnd = true; // 判断是否请求完成

	public DetailSpecial(String searchId, SingerDetailFragment singerDetailFragment) {
		mSearchId = searchId;
		mSingerDetailFragment = singerDetailFragment;
		mListView = mSingerDetailFragment.getListView();
	}

	/**
	 * 初始化专辑UI
	 */
	public void initUI() {
		if (mListView != null) {
			mListView.setHeaderDividersEnabled(false);
			if (mListView.getFooterViewsCount() <= 0) { // 防止多次addFooterView
				mListView.addFooterView(mSingerDetailFragment.getFooterView());
			}
			mListView.setOnScrollListener(mOnScrollListener);
			mListView.setOnItemClickListener(mOnItemClickListener);
		}
	}

	/**
	 * 初始化专辑数据
	 *
	 * @param specials
	 * @param isAddAll
	 * @param isLoadMore
	 */
	public void initSpecialData(List<Special> specials, boolean isAddAll, boolean isLoadMore) {
		// Runs on every call because the intro tab clears the footer and click listener on the
		// same ListView.
		initUI();
		if (mSpecialAdapter == null) {
			mSpecialAdapter = new SpecialAdapter(mSingerDetailFragment.getActivity());
		}
		// The album adapter replaces whatever the list shows (the loading or intro adapter) only
		// on a first load that brought albums; a load-more keeps the adapter already set.
		if (specials != null && mListView != null && ! (mListView.getAdapter() instanceof SpecialAdapter) && !isLoadMore && specials.size() != 0) {
			mListView.setAdapter(mSpecialAdapter);
		}
		if (specials != null && specials.size() != 0) {
			if (mSpecials == null) {
				mSpecials = new ArrayList<Special>();
			}
			// With isAddAll false nothing is added and the adapter is just refreshed with the
			// albums already held.
			if (isAddAll) {
				mSpecials.addAll(specials);
			}
			mSpecialAdapter.setDatas(mSpecials);
			mSpecialAdapter.notifyDataSetChanged();
		} else {
			// A null or empty list means there is nothing to show yet, so page 1 is requested as a
			// first load.
			requestSpecialData(1, false);
		}
	}

	/**
	 * 加载更多专辑
	 */
	public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				// The count includes the footer, so this fires when the footer row itself is the
				// last one visible.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					// A null mOlSpecialVO means no page has arrived yet, so page 1 is requested, as
					// a first load that sets the album adapter.
					if (mOlSpecialVO == null || mOlSpecialVO.isHasNext()) {
						if (!NetWorkUtils
								.isNetworkAvailable(mSingerDetailFragment.getActivity().getApplicationContext())) {
							Toast.makeText(mSingerDetailFragment.getActivity(), R.string.not_network,
									Toast.LENGTH_SHORT).show();
							mSingerDetailFragment.setFooterViewVisibility(View.GONE);
						} else {
							mSingerDetailFragment.setFooterViewVisibility(View.VISIBLE);
							// Example: after page 2 whose next page is 3, this sends page 3 with
							// isLoadMore true; the request is silently skipped if one is still
							// pending.
							requestSpecialData(mOlSpecialVO == null ? 1 : mOlSpecialVO.getNextPage(), mOlSpecialVO != null);
						}
					}
				}
			}
		}
	};

	/**
	 * 设置专辑点击事件
	 */
	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list position is one ahead of the album index, so position 1 maps to index 0; the
			// header (position 0) and the loading footer open nothing.
			if (mSpecials == null || position < 1 || position > mSpecials.size()) return;
			Special special = mSpecials.get(position - 1);
			Intent intent = new Intent(mSingerDetailFragment.getActivity(), SpecialActivity.class);
			intent.putExtra("specail_id", special.getId());
			intent.putExtra("specail_name", special.getTitle());
			mSingerDetailFragment.startActivity(intent);
		}
	};

	/**
	 * 获取专辑
	 */
	public void requestSpecialData(int pageNumber, boolean isLoadMore) {
		// A call made while another request is pending is dropped, not queued.
		if (mIsRequesEnd) {
			mIsRequesEnd = false;
			String url = CommonUtils.getSpecialUrl(mSearchId, pageNumber);
			request(url, isLoadMore);
		}
	}

	/**
	 * http请求
	 */
	public void request(String url, boolean isLoadMore) {
		Request request = new Request(url);
		request.setOnRequestListener(new OnSpecialListRequestListener(isLoadMore));
		request.setParser(new JsonParser(OlSpecialVO.class, false));
		HttpConnectManager.getInstance(mSingerDetailFragment.getActivity().getApplicationContext()).doGet(request);
	}

	public List<Special> getSpecials() {
		return mSpecials;
	}

	/**
	 * 数据请求
	 */
	public class OnSpecialListRequestListener implements OnRequestListener {

		/**
		 * Fixed per request so the response can tell a first load, which uses the loading adapter,
		 * from a load-more, which uses a toast and the footer.
		 */
		private boolean mIsLoadMore = false;

		public OnSpecialListRequestListener(boolean isLoadMore) {
			mIsLoadMore = isLoadMore;
		}

		@Override
		public void onResponse(String url, final int state, final Object result, final int type) {
			if (mSingerDetailFragment == null || mSingerDetailFragment.getHandler() == null) return;
			mSingerDetailFragment.getHandler().post(new Runnable() { // 更新UI
				@Override
				public void run() {
					// Cleared before the checks below, so paging can continue even when this
					// response is dropped, and on the main thread with mOlSpecialVO, so a scroll
					// never asks for the same page twice.
					mIsRequesEnd = true;
					// Dropped once the user has left the album tab, whose list it would take over.
					if (mSingerDetailFragment == null || !mSingerDetailFragment.isAdded()
							|| mSingerDetailFragment.mCurrentTabId != R.id.rboSpecial) return;
					if (state == 1 && result != null && result instanceof OlSpecialVO) { // 请求成功
						mOlSpecialVO = (OlSpecialVO) result;
						List<Special> specials = mOlSpecialVO.getDataList();
						// An empty page during load-more is ignored. On a first load it switches
						// the loading adapter to MODEL_FAIL.
						if (specials != null && specials.size() != 0) {
							// isAddAll is true, so this page's albums are appended to those
							// already in mSpecials.
							initSpecialData(specials, true, mIsLoadMore);
						} else if (!mIsLoadMore) {
							if (mSingerDetailFragment.getLoadingAdapter() != null) {
								mSingerDetailFragment.getLoadingAdapter().setModel(LoadingAdapter.MODEL_FAIL);
							}
						}
						// The footer stays visible only while more pages exist, so the
						// bottom-of-list check keeps firing until the last page.
						if(mOlSpecialVO.isHasNext()) {
							mSingerDetailFragment.setFooterViewVisibility(View.VISIBLE);
						} else {
							mSingerDetailFragment.setFooterViewVisibility(View.GONE);
						}
					} else if (state == 2) { // 请求超时
						// The toast branch also serves a first load whose fragment has no loading
						// adapter.
						if (!mIsLoadMore && mSingerDetailFragment.getLoadingAdapter() != null) {
							mSingerDetailFragment.getLoadingAdapter().setModel(LoadingAdapter.MODEL_FAIL);
						} else {
							Toast.makeText(mSingerDetailFragment.getActivity(), R.string.time_out, Toast.LENGTH_SHORT).show();
							mSingerDetailFragment.setFooterViewVisibility(View.GONE);
						}
					} else { // 请求失败
						if (!mIsLoadMore && mSingerDetailFragment.getLoadingAdapter() != null) {
							mSingerDetailFragment.getLoadingAdapter().setModel(LoadingAdapter.MODEL_FAIL);
						} else {
							Toast.makeText(mSingerDetailFragment.getActivity(), R.string.request_fail, Toast.LENGTH_SHORT).show();
							mSingerDetailFragment.setFooterViewVisibility(View.GONE);
						}
					}
				}
			});

		}
	}
}
