/*
 * Shows the singer categories of the online section and opens a singer list for the category
 * tapped. initData shows categories held in memory or, failing that, those NetCache holds for the
 * URL from CommonUtils.getSingerListUrl, and then fetches the list again with HttpConnectManager.
 * A successful response replaces mSingerItems, is shown through initData and is saved back to the
 * cache. Adapter updates travel as mHandler messages and responses are posted to the same handler,
 * so both reach the adapter on the handler's thread. The ImageFetcher is built once in
 * onCreateView and is paused, flushed and closed as the fragment moves through its lifecycle.
 */
package com.fennelin.music.fragment.online;

import android.graphics.Bitmap;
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
import com.fennelin.music.adapter.SingerAdapter;
import com.fennelin.music.bean.SingerTypeItem;
import com.fennelin.music.bean.SingerTypeVO;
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

public class SingerFragment extends BaseFragment {


    private ListView mListView;
    private SingerAdapter mSingerAdapter;
    public static final int TAG_REFRESH_DATA = 0;
    public static final String KEY_SINGER_ITEM = "singerItem";
    private List<SingerTypeItem> mSingerItems;
    private ImageFetcher mImageFetcher;
    /**
     * Starts true and is cleared once cached categories are on screen, after which a failed
     * request leaves them in place instead of covering them with the error view.
     */
    private boolean isShowErrorView = true;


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
        // Lets image tasks run again after onPause told them to exit early, and rebinds the rows
        // so they can ask for their thumbnails again.
        if (mImageFetcher != null && mSingerAdapter != null) {
            mImageFetcher.setExitTasksEarly(false);
            mSingerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
            // Work is unpaused before tasks are told to exit early, so no loader is left waiting
            // on a pause while the fragment is away; pending cache writes are then flushed.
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
     * Builds the fetcher only once, so a view made again reuses it and its cache. Thumbnails are
     * sized from singer_image_thumbnail_size and cached as PNG under "images", with a memory cache
     * of a quarter of the app's memory.
     */
    public void initImageLoad() {
        if (mImageFetcher == null) {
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
        // Runs here rather than in onCreateView because initData reads getView(), which is set
        // only after onCreateView returns.
        initData(false);
    }

    public void initUI(View view) {
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        setOnRefreshClickListener(mOnRefreshClickListener);
    }

    private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {

        @Override
        public void onClick() {
            // Asks for the loading view even when the cache has items; with items already in
            // memory, though, initData only shows them again.
            initData(true);
        }
    };

    /**
     * @param isShowLoadingView if true the loading view is shown even when cached data exists
     */
    public void initData(boolean isShowLoadingView) {
        if (mSingerAdapter == null) {
            mSingerAdapter = new SingerAdapter(this);
        }
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mSingerAdapter);
        }
        // Items in memory are shown without a request; only an empty list goes to the cache and
        // the network.
        if (mSingerItems != null && mSingerItems.size() != 0) {
            refreshtDatas(mSingerItems);
        } else {
            String url = CommonUtils.getSingerListUrl();
            // A null cache read is harmless here, since handleMessage drops a null list.
            mSingerItems = (List<SingerTypeItem>) NetCache.readCache(url);
            refreshtDatas(mSingerItems);
            if (mSingerItems == null || mSingerItems.size() == 0 || isShowLoadingView) {
                // The spinner and loading view are shown only when setErrorVisibility, called with
                // no message, returns true.
                if (setErrorVisibility(getView(), mListView, null)) {
                    setLoadingProgressAnimation(getView());
                    setLoadingViewVisibility(true, getView(), mListView);
                }
            } else {
                // Cached rows are on screen now, so the request below only refreshes them.
                isShowErrorView = false;
            }
            // The request is sent whether or not the cache had data, so the cache is refreshed on
            // each start with an empty list.
            requestData(url);
        }
    }


    public void refreshtDatas(List<SingerTypeItem> singerItems) {
        // The list travels as a message rather than going straight to the adapter, so the adapter
        // changes only in handleMessage on the handler's thread.
        Message msg = new Message();
        msg.what = TAG_REFRESH_DATA;
        msg.obj = singerItems;
        mHandler.sendMessage(msg);
    }


    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_REFRESH_DATA:
                    if (msg.obj != null) {
                        mSingerAdapter.setDatas((List<SingerTypeItem>) msg.obj);
                        mSingerAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }

    };
    public OnRequestListener mOnRequestListener = new OnRequestListener() {
        @Override
        public void onResponse(final String url, final int state, final Object result, int type) {
            // The response is moved to mHandler so that views and the adapter are only touched on
            // the handler's thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // A response that comes after the fragment is detached is dropped, since
                    // getView and getString need it attached.
                    if (SingerFragment.this.isAdded()) {
                        setLoadingViewVisibility(false, getView(), mListView);
                        if (state == 1 && result != null && result instanceof SingerTypeVO) {
                            SingerTypeVO singerTypeVO = (SingerTypeVO) result;
                            if (singerTypeVO != null) {
                                mSingerItems = singerTypeVO.getAdList();
                            }
                            if (mSingerItems == null || mSingerItems.size() == 0) {
                                setNotDataVisibility(getView(), mListView);
                            } else {
                                // mSingerItems is now non-empty, so initData takes its first
                                // branch and only refreshes the adapter, sending no second
                                // request; the list is then cached under this request's url.
                                initData(false);
                                try {
                                    NetCache.saveCache(mSingerItems, url);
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
    public AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mImageFetcher.setPauseWork(true);
            } else {
                mImageFetcher.setPauseWork(false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Sends a GET whose body is parsed into a SingerTypeVO and delivered to mOnRequestListener.
     */
    public void requestData(String url) {
        Request request = new Request(url);
        request.setOnRequestListener(mOnRequestListener);
        request.setParser(new JsonParser(SingerTypeVO.class, false));
        HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);
    }


    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (mSingerItems != null && mSingerItems.size() >= position) {
                // The row position is taken as one past the item index, so row 1 opens
                // mSingerItems.get(0).
                SingerTypeItem singerItem = mSingerItems.get(position - 1);
                // Pushes the new SingerListFragment into the child container of the online tab's
                // fragment, found under the string of R.id.rboOnline, with the chosen item under
                // KEY_SINGER_ITEM for it to read in onActivityCreated.
                BaseFragment containerFragment = findContaninerFragment(String.valueOf(R.id.rboOnline));
                if (singerItem != null && containerFragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_SINGER_ITEM, singerItem);
                    SingerListFragment slFragment = new SingerListFragment();
                    slFragment.setArguments(bundle);
                    containerFragment.addFragmentToContainer(slFragment, "singerFragment", true, true);
                }
            }
        }
    };

}
