/*
 * Loads a singer's intro text and shows it in the ListView that SingerDetailFragment shares across
 * its tabs. initSingerInfoData shows a given intro at once, or for null calls
 * requestSingerInfoData, which sends a GET whose JSON is parsed into SingerInfo.
 * OnSingerInfoRequestListener posts the result to the fragment's handler, keeps it in mSingerInfo
 * and feeds its intro back into initSingerInfoData, or sets the loading adapter to MODEL_FAIL.
 */
package com.fennelin.music.fragment.online;

import android.widget.ListView;

import com.fennelin.music.R;
import com.fennelin.music.adapter.LoadingAdapter;
import com.fennelin.music.adapter.SingerInfoAdapter;
import com.fennelin.music.bean.SingerInfo;
import com.fennelin.music.utils.CommonUtils;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JsonParser;

public class DetailInfo {
	private String mSearchId;
	public SingerInfoAdapter mSingerInfoAdapter;
	public SingerInfo mSingerInfo;
	private SingerDetailFragment mSingerDetailFragment;
	private ListView mListView;


	/**
	 * Goes false when requestSingerInfoData sends a request and back to true in onResponse,
	 * whatever the outcome, so no second request starts while one is pending.
	 */
	private boolean mIsRequesEnd = true; // 判断是否请求完成

	/**
	 * The ListView is fetched once here, so the fragment must already have its list when this
	 * object is built.
	 */
	public DetailInfo(String searchId, SingerDetailFragment singerDetailFragment) {
		mSearchId = searchId;
		mSingerDetailFragment = singerDetailFragment;
		mListView = mSingerDetailFragment.getListView();
	}

	/**
	 * 初始化歌手详情UI
	 */
	public void initSingerInfoData(String desc) {
		if (mSingerInfoAdapter == null) {
			mSingerInfoAdapter = new SingerInfoAdapter(mSingerDetailFragment.getActivity());
		}
		// The same ListView serves the album tab, which adds the fragment's footer and an
		// item-click listener; these lines undo that so the intro shows as plain rows.
		mListView.removeFooterView(mSingerDetailFragment.getFooterView());
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(null);
		// A null intro means none is known yet; a successful response calls back into this method
		// with the fetched text.
		if (desc != null) {
			mListView.setAdapter(mSingerInfoAdapter);
			mSingerInfoAdapter.setData(desc);
			mSingerInfoAdapter.notifyDataSetChanged();
		} else {
			requestSingerInfoData();
		}
	}

	/**
	 * 获取内容
	 */
	public void requestSingerInfoData() {
		if (mIsRequesEnd) {
			mIsRequesEnd = false;
			String url = CommonUtils.getSingerInfo(mSearchId);
			request(url);
		}
	}

	/**
	 * http请求
	 */
	public void request(String url) {
		Request request = new Request(url);
		request.setOnRequestListener(new OnSingerInfoRequestListener());
		request.setParser(new JsonParser(SingerInfo.class, false));
		HttpConnectManager.getInstance(mSingerDetailFragment.getActivity().getApplicationContext()).doGet(request);
	}

	public SingerInfo getSingerInfo() {
		return mSingerInfo;
	}

	/**
	 * 数据请求
	 */
	public class OnSingerInfoRequestListener implements OnRequestListener {

		@Override
		public void onResponse(String url, final int state, final Object result, final int type) {
			// Reset before the fragment checks, so a later requestSingerInfoData can retry even
			// when this response is dropped.
			mIsRequesEnd = true;
			if (mSingerDetailFragment == null || mSingerDetailFragment.getHandler() == null) return;
			mSingerDetailFragment.getHandler().post(new Runnable() { // 更新UI
				@Override
				public void run() {
					// The fragment can be detached between the post and the run, so views are
					// touched only while it is added, and only while the intro tab is shown.
					if (mSingerDetailFragment == null || !mSingerDetailFragment.isAdded()
							|| mSingerDetailFragment.mCurrentTabId != R.id.rboDetail) return;
					if (state == 1 && result != null && result instanceof SingerInfo) { // 请求成功
						mSingerInfo = (SingerInfo) result;
						// A singer without an intro shows the no-data row; a null intro would
						// request it again.
						if (mSingerInfo.getIntro() != null) {
							initSingerInfoData(mSingerInfo.getIntro());
						} else if (mSingerDetailFragment.getLoadingAdapter() != null) {
							mSingerDetailFragment.getLoadingAdapter().setModel(LoadingAdapter.MODEL_FAIL);
						}
					} else if (state == 2) { // 请求超时
						// A timeout and any other failure both switch the loading adapter to MODEL_FAIL.
						if (mSingerDetailFragment.getLoadingAdapter() !=null) {
							mSingerDetailFragment.getLoadingAdapter().setModel(LoadingAdapter.MODEL_FAIL);
						}
					} else { // 请求失败
						if (mSingerDetailFragment.getLoadingAdapter() != null) {
							mSingerDetailFragment.getLoadingAdapter().setModel(LoadingAdapter.MODEL_FAIL);
						}
					}
				}
			});

		}
	}
}
