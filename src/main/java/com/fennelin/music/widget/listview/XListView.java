package com.fennelin.music.widget.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennelin.music.R;

/**
 * A ListView with a pull-to-refresh header row and a load-more footer.
 * <p>
 * The header row is always the list's first row, so list positions are one ahead of the adapter's
 * items. It has no height until it is pulled down; pulling it past its full height and letting go
 * calls onRefresh (when refresh is enabled, which it is not by default). stopRefresh closes it.
 * <p>
 * The footer shows only while loading is enabled (setPullLoadEnable). Reaching it by scrolling,
 * pulling up at the bottom or tapping it calls onLoadMore. Loading lasts until stopLoadMore, a
 * change in the adapter's data or setPullLoadEnable(false); reaching the footer by scrolling
 * calls onLoadMore once for a given number of rows.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** A pull moves the header by this fraction of the finger's way. */
	private static final float OFFSET_RADIO = 1.8f;
	/** Pulling up this far (dp) at the bottom and letting go loads more. */
	private static final int PULL_LOAD_MORE_DP = 50;

	private IXListViewListener mListViewListener;
	private OnScrollListener mScrollListener;

	private LinearLayout mHeaderContainer;
	private View mHeaderClip;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = false;
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mIsFooterReady = false;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/** The row count when scrolling last reached the footer and loaded more; -1 for none. */
	private int mLoadCount = -1;
	private float mPullUp;

	private float mLastY = -1;
	private ListAdapter mAdapter;

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			finishLoading();
		}

		@Override
		public void onInvalidated() {
			finishLoading();
		}
	};

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		// The header layout is the clip: its height changes as it is pulled, and it keeps its
		// content at the bottom. It sits in a container that wraps it, so its height can be 0.
		mHeaderContainer = new LinearLayout(context);
		mHeaderClip = inflater.inflate(R.layout.xlistview_header, mHeaderContainer, false);
		mHeaderContainer.addView(mHeaderClip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderClip.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderClip.findViewById(R.id.xlistview_header_hint);
		mHeaderTime = (TextView) mHeaderClip.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) mHeaderClip.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		mHeaderContent.setVisibility(View.INVISIBLE);
		addHeaderView(mHeaderContainer, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, after any footer the caller added, so it stays the last row.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		if (enable && !mEnablePullLoad) {
			mLoadCount = -1;
		}
		mEnablePullLoad = enable;
		mPullLoading = false;
		mPullUp = 0;
		showFooterNormal();
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		finishLoading();
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void finishLoading() {
		if (mPullLoading) {
			mPullLoading = false;
			showFooterNormal();
		}
	}

	private void showFooterNormal() {
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mLoadCount = getCount();
		mFooterHint.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderClip.getLayoutParams().height;
	}

	/**
	 * Sets the header's shown height and the hint that goes with it.
	 */
	private void setHeaderHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderClip.getLayoutParams();
		lp.height = height;
		mHeaderClip.setLayoutParams(lp);
		if (mPullRefreshing) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
			mHeaderProgress.setVisibility(View.VISIBLE);
		} else {
			mHeaderHint.setText(height > mHeaderHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
			mHeaderProgress.setVisibility(View.INVISIBLE);
		}
	}

	private boolean isFooterShown() {
		return getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPullUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				setHeaderHeight((int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO));
				setSelection(0);
				return true;
			}
			if (mEnablePullLoad && !mPullLoading && isFooterShown() && (mPullUp > 0 || deltaY < 0)) {
				mPullUp = Math.max(0, mPullUp - deltaY);
				boolean ready = mPullUp > PULL_LOAD_MORE_DP * getResources().getDisplayMetrics().density;
				mFooterHint.setText(ready ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			int shown = getHeaderVisibleHeight();
			if (shown > 0) {
				if (mEnablePullRefresh && shown > mHeaderHeight && !mPullRefreshing) {
					mPullRefreshing = true;
					setHeaderHeight(mHeaderHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderHeight(mPullRefreshing ? mHeaderHeight : 0);
				}
			}
			if (mPullUp > PULL_LOAD_MORE_DP * getResources().getDisplayMetrics().density) {
				startLoadMore();
			} else if (!mPullLoading && mEnablePullLoad) {
				showFooterNormal();
			}
			mPullUp = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only rows of the adapter count: an empty list waiting for its first page loads nothing.
		boolean hasItems = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		if (mEnablePullLoad && hasItems && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount != mLoadCount) {
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
