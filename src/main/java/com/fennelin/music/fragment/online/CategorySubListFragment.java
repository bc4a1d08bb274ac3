/*
 * Lists the songs of one online category, paged from the server, under a header with the category
 * image and a play-all button. The category id and name come from the fragment arguments; the id
 * builds the image URL and each page's URL. Page one is requested when the view is first set up or
 * after a refresh tap. Further pages are requested when the list stops scrolling at its end and
 * the last result reports a next page. Each response is handled on mHandler's thread, where
 * isRequesEnd is reopened, songs are appended to mOlSongVOs and the footer follows the next-page
 * flag.
 */
package com.fennelin.music.fragment.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.adapter.OnlineMusicSubListAdapter;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.OlSingerVO;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;
import com.encore.libs.imagecache.ImageWorker;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.Log;
import com.encore.libs.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CategorySubListFragment extends BaseFragment {

    public final String TAG = "CategorySubListFragment";

    /**
     * Server page number of the first page; later numbers come from mOlSingerVO.getNextPage().
     */
    public final int FRIST_PAGE_NUMBER = 1;

    /**
     * Category id from the typeId argument, used for the header image URL and every page URL.
     */
    private int mCategoryTypeId;

    private String mCategoryName;

    /**
     * Lets only one page request run at a time. It is set false when a request starts and true
     * again when its answer is handled on the main thread, whatever the result.
     */
    private boolean isRequesEnd = true;

    private OnlineMusicSubListAdapter mOnlineMusicSubListAdapter;

    private ListView mListView;

    private ImageButton mBtnPlay;

    private TextView mTvDesc;

    private ImageView mImgSubHeader;

    private ImageFetcher mImageFetcher;

    /**
     * Last successful page result. It stays null until a page arrives, and the scroll listener
     * then requests page one.
     */
    private OlSingerVO mOlSingerVO;

    /**
     * All songs loaded so far, in page order; the adapter is given this list.
     */
    private List<OlSongVO> mOlSongVOs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View categoryView = inflater.inflate(R.layout.category_sublist, null);
        // initImageLoad runs before initUI because initListViewHeader loads the header image only
        // when mImageFetcher exists.
        initImageLoad();
        initUI(categoryView);
        // Starts the loading animation on the new view; initData then decides whether the loading
        // view shows.
        setLoadingProgressAnimation(categoryView);
        return categoryView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be set by whoever creates the fragment, or these calls throw a
        // NullPointerException.
        mCategoryTypeId = getArguments().getInt("typeId");
        mCategoryName = getArguments().getString("name");
        // The receiver only redraws the rows; it stays registered until onDestroy.
        getActivity().registerReceiver(mOnlineMusicRefreshReceiver, new IntentFilter(
                "android.online.music.recevice"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initHeader(getView());
        // On first creation mOlSongVOs is null, so this shows the loading view and requests page
        // one. A view made again gets the songs held, taken out first so that initData does not
        // append them to themselves.
        List<OlSongVO> olSongVOs = mOlSongVOs;
        mOlSongVOs = null;
        initData(olSongVOs);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImgSubHeader != null) {
            // Stops any pending header image load and drops its drawable.
            ImageWorker.cancelWork(mImgSubHeader);
            mImgSubHeader.setImageDrawable(null);
        }
        // Any exception from unregistering is ignored.
        try {
            getActivity().unregisterReceiver(mOnlineMusicRefreshReceiver);
        } catch (Exception e) {
        }
    }

    public void initUI(View view) {
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setHeaderDividersEnabled(false);
        // Footer and header are both added here, before initData sets the adapter, since ListView
        // on older Android versions rejects them after setAdapter.
        mListView.addFooterView(getFooterView());
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        initListViewHeader();
        setOnRefreshClickListener(mOnRefreshClickListener);
    }

    public void initHeader(View categoryView) {
        Header header = (Header) categoryView.findViewById(R.id.header);
        if (header != null) {
            header.setTitle(mCategoryName, false);
            header.setLeftBtn(R.drawable.back_selector, mOnClickListener);
            // The host activity has to be a BaseActivity, or this cast throws.
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.setRightBtn(header.getRightBtn());
        }
    }

    public void initListViewHeader() {
        View subHeader = LayoutInflater.from(getActivity()).inflate(R.layout.online_sub_header, null);
        mBtnPlay = (ImageButton) subHeader.findViewById(R.id.btnPlay);
        mTvDesc = (TextView) subHeader.findViewById(R.id.tvDesc);
        mImgSubHeader = (ImageView) subHeader.findViewById(R.id.imgSubHeader);
        mTvDesc.setText(mCategoryName);
        mBtnPlay.setOnClickListener(mOnClickListener);
        mListView.addHeaderView(subHeader);
        // The description is filled with the category name but hidden.
        mTvDesc.setVisibility(View.GONE);
        // onCreateView calls initImageLoad before initUI, so the fetcher exists here on that path.
        if (mImageFetcher != null) {
            String url = CommonUtils.getCategoryImageUrl(String.valueOf(mCategoryTypeId), true);
            mImageFetcher.loadImage(url, mImgSubHeader);
        }
    }

    public void initImageLoad() {
        // One fetcher per fragment, even when the view is made again.
        if (mImageFetcher == null) {
            int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.singer_detail_thumbnail_size);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
            cacheParams.setMemCacheSizePercent(0.25f);
            mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
            mImageFetcher.setLoadingImage(R.drawable.icon_sub_head_bg);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        }
    }

    public void initData(List<OlSongVO> olSongVOs) {
        // The adapter is created on the first call; later calls only change its data.
        if (mListView.getAdapter() == null) {
            mOnlineMusicSubListAdapter = new OnlineMusicSubListAdapter(getActivity(), mListView,
                    2);
            mListView.setAdapter(mOnlineMusicSubListAdapter);
        }

        // A null or empty list means start again from page one. The request is made only when
        // setErrorVisibility returns true, and requestCategotyListData drops it while another
        // request is open.
        if (olSongVOs == null || olSongVOs.size() == 0) {
            if (setErrorVisibility(getView(), mListView, null)) {
                setLoadingViewVisibility(true, getView(), mListView);
                requestCategotyListData(FRIST_PAGE_NUMBER, false);
            }
        } else {
            // Songs are appended, so each page adds to the ones before. With 20 songs held and a
            // page of 20 more, the adapter then has 40.
            if (mOlSongVOs == null) {
                mOlSongVOs = new ArrayList<OlSongVO>();
            }
            mOlSongVOs.addAll(olSongVOs);
            mOnlineMusicSubListAdapter.setDatas(mOlSongVOs);
            mOnlineMusicSubListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * isLoadMore travels with the listener so the response knows whether a failure replaces the
     * list or only shows a toast.
     */
    public void request(String url, boolean isLoadMore) {
        Request request = new Request(url);
        request.setOnRequestListener(new OnMusicListRequestListener(isLoadMore));
        request.setParser(new JsonParser(OlSingerVO.class, false));
        HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);

    }

    public void requestCategotyListData(int pageNumber, boolean isLoadMore) {
        // While a request is open, calls are dropped, not queued; a later scroll or refresh has to
        // ask again.
        if (isRequesEnd) {
            Log.d(TAG, "requestSingerListData()");
            isRequesEnd = false;
            String url = CommonUtils.getOlTypeChildRequestURL(mCategoryTypeId, pageNumber);
            request(url, isLoadMore);
        }
    }

    public BroadcastReceiver mOnlineMusicRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null before the first initData, and a broadcast may arrive before that.
            if (mOnlineMusicSubListAdapter != null) {
                mOnlineMusicSubListAdapter.notifyDataSetChanged();
            }
        }
    };

    private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {

        @Override
        public void onClick() {
            // Restarts from page one as a first load, so a failure shows the error view rather
            // than a toast.
            initData(null);
        }
    };

    public View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // The header's back button, given this listener in initHeader, closes the activity.
            case R.id.left:
                getActivity().finish();
                break;
            case R.id.btnPlay:
                // Play-all starts at index 0 of the adapter's songs, with the same play id 2 and
                // analytics event as a row tap; it does nothing until songs are loaded.
                if (mOnlineMusicSubListAdapter != null && mOnlineMusicSubListAdapter.getDatas() != null
                        && mOnlineMusicSubListAdapter.getDatas().size() > 0) {
                    PlayLogicManager.newInstance().setCurrentPlayId(2);
                    onOnlineMusicItemClick(mOnlineMusicSubListAdapter.getDatas(), 0);
                    mOnlineMusicSubListAdapter.notifyDataSetChanged();
                    MobclickAgent.onEvent(getActivity(), KeyConstants.Umeng.umeng_play_sort_tab);
                }
                break;
            }
        }
    };

    /**
     * Has no handleMessage; it only runs posted responses on the thread that created the fragment.
     */
    public Handler mHandler = new Handler() {};

    public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(final AbsListView view, int scrollState) {
            // getCount includes the header and footer, so the last visible position equals
            // getCount() - 1 once the footer is on screen. A null mOlSingerVO lets page one be
            // asked; after that isHasNext decides.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && view.getLastVisiblePosition() == view.getCount() - 1
                    && (mOlSingerVO == null || mOlSingerVO.isHasNext())) {
                // 处于底部
                if (!NetWorkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    // Without a network no request is made and the footer is hidden.
                    Toast.makeText(getActivity(), R.string.not_network, Toast.LENGTH_SHORT).show();
                    setFooterViewVisibility(View.GONE);
                } else {
                    setFooterViewVisibility(View.VISIBLE);
                    // requestCategotyListData drops this call if a request is still open.
                    requestCategotyListData(mOlSingerVO == null ? FRIST_PAGE_NUMBER : mOlSingerVO.getNextPage(),
                            true);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the header, so position n maps to data index n - 1. Tapping position 3
            // plays the song at index 2.
            // The loading footer comes after the last song and plays nothing.
            if (mOnlineMusicSubListAdapter != null && mOnlineMusicSubListAdapter.getDatas() != null && position != 0
                    && position <= mOnlineMusicSubListAdapter.getDatas().size()) {
                PlayLogicManager.newInstance().setCurrentPlayId(2);
                onOnlineMusicItemClick(mOnlineMusicSubListAdapter.getDatas(), position - 1);
                mOnlineMusicSubListAdapter.notifyDataSetChanged();
                MobclickAgent.onEvent(getActivity(), KeyConstants.Umeng.umeng_play_sort_tab);
            }
        }
    };

    /**
     * Carries whether its request was a load-more; one listener is made per request.
     */
    public class OnMusicListRequestListener implements OnRequestListener {

        private boolean mIsLoadMore = false;

        public OnMusicListRequestListener(boolean isLoadMore) {
            this.mIsLoadMore = isLoadMore;
        }

        @Override
        public void onResponse(final String url, final int state, final Object result, int type) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Reopened for every result state, including failures, so a later scroll can
                    // retry; on the main thread, once the next page number below is known.
                    isRequesEnd = true;
                    if (isAdded()) {
                        setLoadingViewVisibility(false, getView(), mListView);
                        Log.d(TAG, "request url:" + url + " resultState :" + state + " result:" + result);
                        // 1: success, 2: timeout
                        if (state == 1 && result != null && result instanceof OlSingerVO) {
                            // Stored even when its list is empty, so its next-page flag and number
                            // still steer the scroll listener.
                            mOlSingerVO = (OlSingerVO) result;
                            List<OlSongVO> olSongVOs = mOlSingerVO.getDataList();
                            if (olSongVOs != null && olSongVOs.size() != 0) {
                                // Appends to the songs held; an empty page adds nothing.
                                initData(olSongVOs);
                            }
                            if (mOlSingerVO.isHasNext()) {
                                setFooterViewVisibility(View.VISIBLE);
                            } else {
                                setFooterViewVisibility(View.GONE);
                            }
                        } else if (state == 2) {
                            // A first-page failure replaces the list with the error view. A
                            // load-more failure keeps the loaded songs, shows a toast and hides
                            // the footer.
                            if (!mIsLoadMore) {
                                setErrorVisibility(getView(), mListView, getString(R.string.time_out));
                            } else {
                                Toast.makeText(getActivity(), R.string.time_out, Toast.LENGTH_SHORT).show();
                                setFooterViewVisibility(View.GONE);
                            }
                        } else {
                            if (!mIsLoadMore) {
                                setErrorVisibility(getView(), mListView, getString(R.string.request_fail));
                            } else {
                                Toast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_SHORT).show();
                                setFooterViewVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the fetcher made in initImageLoad; it is null before onCreateView.
     */
    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }
}
