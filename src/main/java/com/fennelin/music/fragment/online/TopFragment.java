/*
 * Shows the ranking list: items come from a disk cache at once and are then refreshed from the
 * network, and each row opens a sub list. initData fills the adapter from memory or NetCache,
 * decides whether to show the loading view, and calls requestData whenever nothing is held in
 * memory. mOnRequestListener parses a HotSaleVO, stores its items, redraws through initData and
 * writes them back to NetCache under the request URL. List updates reach the adapter as
 * TAG_REFRESH_DATA messages on mHandler. An ImageFetcher, paused during flings and flushed on
 * pause, serves row images to the adapter through getImageFetcher.
 */
package com.fennelin.music.fragment.online;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennelin.music.R;
import com.fennelin.music.activity.TopSubListActivity;
import com.fennelin.music.adapter.TopAdapter;
import com.fennelin.music.bean.HotSaleItem;
import com.fennelin.music.bean.HotSaleVO;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.net.NetCache;
import com.fennelin.music.utils.CommonUtils;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;
import com.encore.libs.json.JsonParser;

import java.io.IOException;
import java.util.List;

/**
 * Description :排行页面fragmnet
 */
public class TopFragment extends BaseFragment {

    /**
     * Message code mHandler uses to hand a new item list to the adapter.
     */
    public static final int TAG_REFRESH_DATA = 0;

    private ImageFetcher mImageFetcher;
    private ListView mListView;
    private TopAdapter mTopAdapter;
    /**
     * Cleared once cached items are shown, so a failed network refresh keeps the cached list
     * rather than the error view; nothing sets it back to true.
     */
    private boolean isShowErrorView = true;
    /**
     * Items currently shown and the source for item clicks; set from the cache read or from the
     * latest answer.
     */
    private List<HotSaleItem> mHotSaleItems;

    public AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Image loading pauses only while flinging and resumes on touch scrolling and when
            // idle.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mImageFetcher.setPauseWork(true);
            } else {
                mImageFetcher.setPauseWork(false);
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

    };

    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_REFRESH_DATA:
                    // A null list, such as an empty cache read, leaves the adapter's current data
                    // in place.
                    if (msg.obj != null) {
                        mTopAdapter.setDatas((List<HotSaleItem>) msg.obj);
                        mTopAdapter.notifyDataSetChanged();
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
            // Retry: with items already held it only redraws them; otherwise true forces the
            // loading view even if the cache read finds items.
            initData(true);
        }
    };
    public OnRequestListener mOnRequestListener = new OnRequestListener() {

        @Override
        public void onResponse(final String url, final int state, final Object result, final int type) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        setLoadingViewVisibility(false, getView(), mListView);
                        if (state == 1 && result != null) {
                            HotSaleVO hotSaleVO = (HotSaleVO) result;
                            if (hotSaleVO != null) {
                                // The answer's list replaces the held items; a null or empty list
                                // leads to the no-data view.
                                mHotSaleItems = hotSaleVO.getAdList();
                            }
                            if (mHotSaleItems == null || mHotSaleItems.size() == 0) {
                                setNotDataVisibility(getView(), mListView);
                            } else {
                                // mHotSaleItems now holds data, so initData only redraws and sends
                                // no new request.
                                initData(false);
                                try {
                                    // The cache key is the request URL, the same key initData
                                    // reads with, so the next start shows these items before the
                                    // network answers.
                                    NetCache.saveCache(mHotSaleItems, url);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (state == 2 && isShowErrorView) {
                            setErrorVisibility(getView(), mListView, getString(R.string.time_out));
                        } else if (isShowErrorView) {
                            setErrorVisibility(getView(), mListView, getString(R.string.request_fail));
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View topView = inflater.inflate(R.layout.fragment_top, null);
        initUI(topView);
        initImageLoad();
        return topView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImageFetcher != null && mTopAdapter != null) {
            // Lets image tasks run to completion again after onPause told them to exit early, and
            // redraws the rows.
            mImageFetcher.setExitTasksEarly(false);
            mTopAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
            // Clears any fling pause, tells pending image tasks to exit early and flushes the
            // cache while the fragment is not visible.
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageFetcher != null) {
            // The fetcher is built once in initImageLoad, so its cache is closed only here, with
            // the fragment.
            mImageFetcher.closeCache();
        }
    }

    public void initImageLoad() {
        // Built once; a recreated view reuses the same fetcher and cache.
        if (mImageFetcher == null) {

            int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.singer_image_thumbnail_size);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
            // Gives the memory cache a quarter of the app's available memory.
            cacheParams.setMemCacheSizePercent(0.25f);
            mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
            mImageFetcher.setLoadingImage(R.drawable.icon_online_default);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        }
    }

    /**
     * Exposed so TopAdapter, which receives this fragment, can load row images.
     */
    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData(false);
    }

    public void initUI(View view) {
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnScrollListener(mScrollListener);
        setOnRefreshClickListener(mOnRefreshClickListener);
    }

    /**
     * isShowLoadingView forces the loading view even when the cache has items; it has no effect
     * when items are already held in memory.
     */
    public void initData(boolean isShowLoadingView) {
        if (mTopAdapter == null) {
            mTopAdapter = new TopAdapter(TopFragment.this);
        }
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mTopAdapter);
        }
        if (mHotSaleItems != null && mHotSaleItems.size() != 0) {
            refreshtDatas(mHotSaleItems);
        } else {
            String url = CommonUtils.getHotSaleRequestUrl();
            // The cache read may return null; refreshtDatas then leaves the adapter unchanged.
            mHotSaleItems = (List<HotSaleItem>) NetCache.readCache(url);
            refreshtDatas(mHotSaleItems);
            if (mHotSaleItems == null || mHotSaleItems.size() == 0 || isShowLoadingView) {
                if (setErrorVisibility(getView(), mListView, null)) {
                    setLoadingProgressAnimation(getView());
                    setLoadingViewVisibility(true, getView(), mListView);
                }
            } else {
                isShowErrorView = false;
            }
            // Sent whether or not the cache had items, so a cached list is refreshed from the
            // network whenever memory is empty.
            requestData(url);
        }
    }

    public void refreshtDatas(List<HotSaleItem> hotSaleItems) {
        // Goes through mHandler instead of setting the adapter directly, so the update runs on the
        // handler's thread in its next pass.
        Message message = new Message();
        message.what = TAG_REFRESH_DATA;
        message.obj = hotSaleItems;
        mHandler.sendMessage(message);
    }

    public void requestData(String url) {
        Request request = new Request(url);
        request.setOnRequestListener(mOnRequestListener);
        request.setParser(new JsonParser(HotSaleVO.class, false));
        HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);
    }

    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int postion, long id) {
            // Skips clicks made before items load or at positions past them.
            if (mHotSaleItems != null && mHotSaleItems.size() > postion) {
                HotSaleItem hotSaleItem = mHotSaleItems.get(postion);
                Intent intent = new Intent(getActivity(), TopSubListActivity.class);
                // Passes the item's id, name and intro to TopSubListActivity under the keys as
                // written.
                intent.putExtra("typeId", hotSaleItem.getId());
                intent.putExtra("name", hotSaleItem.getName());
                intent.putExtra("intor", hotSaleItem.getIntor());
                startActivity(intent);
            }
        }
    };

}
