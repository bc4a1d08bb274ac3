/*
 * Shows the online music categories in a list, with thumbnails loaded through an ImageFetcher.
 * Once the activity exists, initData binds the adapter and shows any categories held in memory or
 * stored by NetCache under the category URL. It then fetches that same URL. The response, handled
 * on mHandler's thread, stores the new list, redraws it through initData and writes it back to
 * NetCache. Every change to the adapter's data goes through mHandler as a TAG_REFRESH_DATA
 * message. Tapping a row opens CategorySubListActivity for that category, and the image cache
 * follows the fragment's resume, pause and destroy.
 */
package com.fennelin.music.fragment.online;

import android.content.Intent;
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
import com.fennelin.music.activity.CategorySubListActivity;
import com.fennelin.music.adapter.CategoryAdapter;
import com.fennelin.music.bean.Category;
import com.fennelin.music.bean.CategoryList;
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

public class CategoryFragment extends BaseFragment {

    /**
     * Message code that mHandler answers by giving msg.obj to the adapter; any other code is
     * ignored.
     */
    public static final int TAG_REFRESH_DATA = 0;

    /**
     * Categories from the cache or the last good response. The rows are set from this same list,
     * so a click position indexes straight into it.
     */
    private List<Category> mCategorys;

    private CategoryAdapter mCategoryAdapter;

    private ImageFetcher mImageFetcher;

    private ListView mListView;

    /**
     * Whether a failed or timed-out request may replace the list with the error view. It is
     * cleared once cached categories are shown, so a failed refresh leaves the cached rows on
     * screen; nothing sets it back to true.
     */
    private boolean mIsShowErrorView = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View categoryview = inflater.inflate(R.layout.fragment_category, null);
        // initUI must run before initData, which is called from onActivityCreated and uses
        // mListView.
        initUI(categoryview);
        initImageLoad();
        return categoryview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mListView exists; false shows the loading view only when
        // nothing is cached.
        initData(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are null before onCreateView; otherwise image tasks may run again and the rows are
        // redrawn so their images load again.
        if (mImageFetcher != null && mCategoryAdapter != null) {
            mImageFetcher.setExitTasksEarly(false);
            mCategoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
            // Clears any pause a fling left set, then tells running tasks to exit early and
            // flushes the cache; onResume undoes the early exit.
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageFetcher != null) {
            // Closes the cache attached by addImageCache in initImageLoad.
            mImageFetcher.closeCache();
        }
    }

    public void initImageLoad() {
        // The null check keeps one fetcher per fragment even when the view is made again.
        if (mImageFetcher == null) {
            int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.singer_image_thumbnail_size);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
            // Cached images are written as PNG, and the memory cache is sized by the fraction
            // 0.25.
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

    public void initUI(View view) {
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnScrollListener(mScrollListener);
        // A refresh click calls initData(true), which forces the loading view even when cached
        // data exists.
        setOnRefreshClickListener(mOnRefreshClickListener);
    }

    public AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Image work pauses only while the list flings and resumes when it is idle or
            // touch-scrolled.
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

    // 加载数据
    public void initData(boolean isShowLoadingView) {
        // Adapter and binding are made on the first call; later calls reuse them.
        if (mCategoryAdapter == null) {
            mCategoryAdapter = new CategoryAdapter(this);
        }

        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mCategoryAdapter);
        }

        // Categories already in memory are reposted and no request is made. A response takes this
        // path when it calls initData(false) after storing new categories.
        if (mCategorys != null && mCategorys.size() != 0) {
            refreshtDatas(mCategorys);
        } else {
            String url = CommonUtils.getCategoryUrl();
            try {
                // A failed read leaves mCategorys as it was; a null list passed to refreshtDatas
                // posts a message the handler ignores.
                mCategorys = (List<Category>) NetCache.readCache(url);
                refreshtDatas(mCategorys);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The loading view shows when the cache gave nothing or a refresh asked for it, and
            // only when setErrorVisibility returns true. Otherwise cached rows stay and later
            // errors are muted.
            if (mCategorys == null || mCategorys.size() == 0 || isShowLoadingView) {
                if (setErrorVisibility(getView(), mListView, null)) {
                    setLoadingProgressAnimation(getView());
                    setLoadingViewVisibility(true, getView(), mListView);
                }
            } else {
                mIsShowErrorView = false;
            }
            // The network is asked even after cached rows are shown, so the list is brought up to
            // date.
            requestData(url);
        }
    }

    /**
     * Posting through mHandler applies the list on mHandler's thread, after the current call
     * returns.
     */
    public void refreshtDatas(List<Category> categorys) {
        Message msg = new Message();
        msg.what = TAG_REFRESH_DATA;
        msg.obj = categorys;
        mHandler.sendMessage(msg);
    }

    public Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TAG_REFRESH_DATA:
                if (msg.obj != null) {
                    mCategoryAdapter.setDatas((List<Category>) msg.obj);
                    mCategoryAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    };

    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int postion, long id) {
            // Positions beyond mCategorys are ignored.
            if (mCategorys != null && mCategorys.size() > postion) {
                Category category = mCategorys.get(postion);
                Intent intent = new Intent(getActivity(), CategorySubListActivity.class);
                // Passes the category id and its type text as extras named typeId and name.
                intent.putExtra("typeId", category.getId());
                intent.putExtra("name", category.getType());
                startActivity(intent);
            }
        }
    };

    private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {

        @Override
        public void onClick() {
            initData(true);
        }
    };

    public void requestData(String url) {
        Request request = new Request(url);
        request.setOnRequestListener(mOnRequestListener);
        // The parser's result is read as a list; onResponse takes its first CategoryList.
        request.setParser(new JsonParser(CategoryList.class, true));
        HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);
    }

    public OnRequestListener mOnRequestListener = new OnRequestListener() {

        @Override
        public void onResponse(final String url, final int state, final Object result, int type) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The answer may arrive after the fragment is detached; then nothing is
                    // touched.
                    if (isAdded()) {
                        setLoadingViewVisibility(false, getView(), mListView);
                        // 1: success, 2: timeout
                        if (state == 1 && result != null) {
                            @SuppressWarnings("unchecked")
                            List<CategoryList> categoryList = (List<CategoryList>) result;
                            if (categoryList != null && categoryList.size() != 0) {
                                // Only the first CategoryList's data is used; an empty result
                                // leaves mCategorys unchanged, so earlier categories stay.
                                mCategorys = categoryList.get(0).getDataList();
                            }
                            if (mCategorys != null && mCategorys.size() != 0) {
                                // mCategorys is non-empty here, so initData takes its in-memory
                                // branch and only reposts the list, with no new request.
                                initData(false);
                                try {
                                    // Saved under the same URL that initData reads from NetCache
                                    // on the next load.
                                    NetCache.saveCache(mCategorys, url);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Reached only when neither this response nor any earlier load
                                // gave categories.
                                setNotDataVisibility(getView(), mListView);
                            }
                        } else if (state == 2 && mIsShowErrorView) {
                            // Timeouts and other failures show the error view only while
                            // mIsShowErrorView holds, that is while no cached list was shown.
                            setErrorVisibility(getView(), mListView, getString(R.string.time_out));
                        } else if (mIsShowErrorView) {
                            setErrorVisibility(getView(), mListView, getString(R.string.request_fail));
                        }
                    }
                }
            });
        }
    };
}
