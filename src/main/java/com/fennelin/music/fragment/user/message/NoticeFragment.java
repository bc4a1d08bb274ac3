/*
 * Shows a paged list of notice messages for the logged-in user, loading the cached copy of a page
 * first and then fetching it from the network. initData builds the adapter, reads the cache for
 * the current page and fires the request. Responses arrive in mOnRequestListener, which posts to
 * the handler's thread, caches the page, marks its messages as read and turns off pull-to-load
 * once a page comes back short or fails. Every change to the shown list goes through refreshtDatas
 * and mHandler, which replace the list on page one and append on later pages. Image loading is
 * paused during flings and flushed or closed with the fragment lifecycle.
 */
package com.fennelin.music.fragment.user.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.fennelin.music.R;
import com.fennelin.music.adapter.NoticeAdapter;
import com.fennelin.music.api.MessageHttpApi;
import com.fennelin.music.bean.AppMessage;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.net.NetCache;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.listview.XListView;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NoticeFragment extends BaseFragment {

    public static final String KEY_SINGER_ITEM = "singerItem";
    public static final int TAG_REFRESH_DATA = 0;
    private XListView mListView;

    private NoticeAdapter mNoticeAdapter;

    /**
     * Holds the shown messages. On page one the handler assigns the received list object itself,
     * not a copy, so later pages are appended into that same list.
     */
    private List<AppMessage> mAppMessages = new ArrayList<AppMessage>();
    private ImageFetcher mImageFetcher;
    /**
     * Set false once cached messages are shown, so a later failed or timed-out request keeps the
     * cached rows instead of covering them with the error view.
     */
    private boolean isShowErrorView = true;
    /**
     * The 1-based page index sent in the request URL. Only onLoadMore changes it, by incrementing
     * it, and the handler uses it to decide between replacing and appending.
     */
    private int mPageNum = 1;
    /**
     * The number of messages requested per page. A response with fewer than this means there are
     * no further pages.
     */
    private int mPageSize = 8;

    public AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Pausing the fetcher during a fling stops it loading thumbnails for rows that are
            // only scrolling past. Any other scroll state resumes it.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mImageFetcher.setPauseWork(true);
            } else {
                mImageFetcher.setPauseWork(false);
            }
        }
    };

    /**
     * Bound to the Looper of the thread that constructs the fragment. A null obj, such as a cache
     * miss passed on by initData, leaves the list unchanged.
     */
    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_REFRESH_DATA:
                    if (msg.obj != null) {
                        // the first page replaces the list, later pages are appended
                        if (mPageNum == 1) {
                            mAppMessages = (List<AppMessage>) msg.obj;
                        } else {
                            mAppMessages.addAll((List<AppMessage>) msg.obj);
                        }
                        mNoticeAdapter.setDatas(mAppMessages);
                        mNoticeAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {

        @Override
        public void onClick() {
            // Retry from the error view re-runs the load with no preset data, which reads the
            // cache and requests the current page again.
            initData(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View singerView = inflater.inflate(R.layout.fragment_singer, null);
        initUI(singerView);
        initImageLoad();
        return singerView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are null until onCreateView and initData have run. This re-enables the image tasks
        // that onPause told to exit and redraws the rows so their images load again.
        if (mImageFetcher != null && mNoticeAdapter != null) {
            mImageFetcher.setExitTasksEarly(false);
            mNoticeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
            // The pause is cleared so tasks held by a fling pause can run and exit early.
            // flushCache then writes the image cache out while the fragment is not visible.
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

    /**
     * Creates the fetcher only once. Thumbnails use the singer thumbnail dimension and are cached
     * as PNG with a quarter of the memory cache budget. The cache is attached through the
     * activity's fragment manager, so this needs an attached activity.
     */
    public void initImageLoad() {
        if (null == mImageFetcher) {
            int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.singer_image_thumbnail_size);

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
            cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
            cacheParams.setMemCacheSizePercent(0.25f);
            mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
            mImageFetcher.setLoadingImage(R.drawable.icon_online_default);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        }
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreateView because initData needs mListView from
        // initUI and getView() for the loading and error views.
        initData(null);
    }

    public void initUI(View view) {
        mListView = (XListView) view.findViewById(R.id.listView);
        mListView.setHeaderDividersEnabled(false);
        mListView.addFooterView(getFooterView());
        mListView.setDividerHeight(0);
        mListView.setXListViewListener(mIXListViewListener);
        // Pull-to-load starts enabled. The response handler disables it when a page is short or
        // empty, or when the request fails.
        mListView.setPullLoadEnable(true);
        setOnRefreshClickListener(mOnRefreshClickListener);
    }

    /**
     * A non-empty list is displayed directly, with no request. Otherwise a logged-in user is
     * required: the cached copy of the current page is shown, the loading view appears only when
     * nothing is cached and setErrorVisibility returns true, and then the page is requested. With
     * no user, nothing happens.
     */
    public void initData(List<AppMessage> appMessages) {
        if (mNoticeAdapter == null) {
            mNoticeAdapter = new NoticeAdapter(this);
        }
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mNoticeAdapter);
        }
        if (appMessages != null && appMessages.size() != 0) {
            refreshtDatas(appMessages);
        } else {
            UserInfo userInfo = UserUtils.getUserInfo(getActivity(), false);
            if (userInfo != null) {
                // The URL is also the cache key, so this cache read and the saveCache in the
                // response refer to the same page.
                String url = CommonUtils.getNewSongmenuVerifyMessagesUrl(getActivity(), userInfo.getUserId(),
                        mPageNum, mPageSize);
                // show cached messages first, then request fresh ones
                appMessages = (List<AppMessage>) NetCache.readCache(url);
                refreshtDatas(appMessages);
                if (appMessages != null && appMessages.size() > 0) {
                    isShowErrorView = false;
                } else {
                    if (setErrorVisibility(getView(), mListView, null)) {
                        setLoadingProgressAnimation(getView());
                        setLoadingViewVisibility(true, getView(), mListView);
                    }
                }
                MessageHttpApi.requestsNewSongmenuVerifyMessages(getActivity(), url, mOnRequestListener);
            }
        }
    }

    /**
     * Posts the list to mHandler instead of touching the adapter, so all list changes run in order
     * on the handler's thread.
     */
    public void refreshtDatas(List<AppMessage> appMessages) {
        Message msg = new Message();
        msg.what = NoticeFragment.TAG_REFRESH_DATA;
        msg.obj = appMessages;
        mHandler.sendMessage(msg);
    }

    public OnRequestListener mOnRequestListener = new OnRequestListener() {

        @Override
        public void onResponse(final String url, final int state, final Object result, int method) {
            // Posting moves handling onto the handler's thread. isAdded skips the update if the
            // fragment was detached before the response arrived.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (isAdded()) {
                        setLoadingViewVisibility(false, getView(), mListView);
                        // State 1 with a result counts as success and state 2 is shown as a
                        // timeout; any other state is shown as a request failure. The error views
                        // appear only if no cached data was shown, but pull-to-load is disabled in
                        // every failing case.
                        if (state == 1 && result != null) {

                            List<AppMessage> appMessages = (List<AppMessage>) result;
                            if (appMessages != null && appMessages.size() != 0) {
                                refreshtDatas(appMessages);
                                try {
                                    NetCache.saveCache(appMessages, url);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                updateMessageToAlreadyRead(appMessages);
                                // With mPageSize 8, a page of 5 messages ends paging, while a full
                                // page of 8 leaves it on.
                                if (appMessages.size() < mPageSize) {
                                    mListView.setPullLoadEnable(false);
                                }
                            } else {
                                // An empty later page only ends paging and keeps the rows already
                                // shown. Only an empty first page shows the no-data view.
                                if (mPageNum == 1) {
                                    setNotDataVisibility(getView(), mListView);
                                }
                                mListView.setPullLoadEnable(false);
                            }

                        } else if (state == 2 && isShowErrorView) {
                            setErrorVisibility(getView(), mListView, getString(R.string.time_out));
                            mListView.setPullLoadEnable(false);
                        } else {
                            if (isShowErrorView) {
                                setErrorVisibility(getView(), mListView, getString(R.string.request_fail));
                            }
                            mListView.setPullLoadEnable(false);
                        }
                    }
                }
            });

        }

    };

    /**
     * Called for each successfully received page. The message ids are joined with commas (ids 12,
     * 15 and 20 become "12,15,20", with the trailing comma removed) and sent with the current
     * user's id. No listener is passed, so the result is not handled.
     */
    public void updateMessageToAlreadyRead(List<AppMessage> appMessages) {
        StringBuffer stringBuffer = new StringBuffer();
        for (AppMessage appMessage : appMessages) {
            stringBuffer.append(appMessage.getMessageId()).append(",");
        }
        if (stringBuffer.length() > 0) {
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }
        MessageHttpApi.requestsUpdateMessageToAlreadyRead(getActivity(), UserUtils.getUserInfo(getActivity(), false)
                .getUserId(), stringBuffer.toString(), null);
    }

    public XListView.IXListViewListener mIXListViewListener = new XListView.IXListViewListener() {

        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore() {
            UserInfo userInfo = UserUtils.getUserInfo(getActivity(), false);
            if (userInfo != null) {
                // The page number advances before the request, so the handler appends the response
                // instead of replacing the list.
                mPageNum++;
                String url = CommonUtils.getNewSongmenuVerifyMessagesUrl(getActivity(), userInfo.getUserId(), mPageNum, mPageSize);
                MessageHttpApi.requestsNewSongmenuVerifyMessages(getActivity(), url,
                        mOnRequestListener);
            }
        }
    };

}
