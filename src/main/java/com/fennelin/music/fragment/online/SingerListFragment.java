/*
 * Shows, page by page, the singers of the category picked in SingerFragment and lets the user
 * switch between the server's order and a first-letter order. The category comes in as a
 * SingerTypeItem argument; requestSingerListData builds each page URL from its id. transformLetter
 * gives each singer a letter key on the thread that delivers the response. The response is then
 * posted to mHandler, where its singers go both to mHotSingerBeans, which keeps server order, and
 * through initData to mSingerBeans, the rows shown. Stopping a scroll with the footer in view asks
 * for the next page while mSingerListBean says there is one, and isRequesEnd lets only one request
 * run at a time.
 */
package com.fennelin.music.fragment.online;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.fennelin.music.R;
import com.fennelin.music.activity.SingerDetailActivity;
import com.fennelin.music.adapter.SingerListAdapter;
import com.fennelin.music.bean.SingerBean;
import com.fennelin.music.bean.SingerListBean;
import com.fennelin.music.bean.SingerTypeItem;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.LetterComparator;
import com.fennelin.music.utils.PinYinUtil;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.Log;
import com.encore.libs.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingerListFragment extends BaseFragment {

    public final String TAG = "SingerListFragment";
    private ListView mListView;
    private SingerListAdapter mSingerListAdapter;
    /**
     * The rows on screen in the current sort; null until a page with singers arrives, and cleared
     * in onActivityCreated before being fed back through initData.
     */
    private List<SingerBean> mSingerBeans;
    /**
     * The singers in the order the server sends them, its hot order.
     */
    private List<SingerBean> mHotSingerBeans = new ArrayList<SingerBean>();
    /**
     * The last page parsed; null means no page yet, so scroll paging starts at the first page, and
     * its isHasNext ends paging.
     */
    private SingerListBean mSingerListBean;
    public static final int SORT_HOT = 0;
    public static final int SORT_LETTER = 1;
    /**
     * Read by initData so that each new page is shown in the sort the user last chose.
     */
    public int mCurrentSort = SORT_HOT;
    public final int FRIST_PAGE_NUMBER = 1;

    private ImageFetcher mImageFetcher;
    private SingerTypeItem mSingerItem;

    /**
     * Paired by index with mMenuDatas, and each index equals SORT_HOT or SORT_LETTER, which the
     * popup click receives as its position.
     */
    private int mMenuIcons[] = {R.drawable.icon_singer_sort, R.drawable.icon_letter_sort};
    public ArrayList<String> mMenuDatas = new ArrayList<String>();
    /**
     * True while no request is pending; requestSingerListData clears it and every response, failed
     * or not, sets it again.
     */
    private boolean isRequesEnd = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View singerlistView = inflater.inflate(R.layout.fragment_singer_list, null);
        initUI(singerlistView);
        initImageLoad();
        // Prepares the spinner on the new view before initData shows the loading view.
        setLoadingProgressAnimation(singerlistView);
        return singerlistView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added in the order of SORT_HOT and SORT_LETTER; letterSort uses the SORT_LETTER label as
        // the header title.
        mMenuDatas.add("按热度排序");
        mMenuDatas.add("按字母排序");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be read before initHeader and any request, since both use the category's name or
        // id.
        mSingerItem = (SingerTypeItem) getArguments().getSerializable(SingerFragment.KEY_SINGER_ITEM);
        initHeader();
        // On first creation mSingerBeans is null, so this takes the request path for the first
        // page. A view made again (the tab shown again) gets the singers held, taken out first
        // so that initData does not append them to themselves.
        List<SingerBean> singerBeans = mSingerBeans;
        mSingerBeans = null;
        initData(singerBeans);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImageFetcher != null && mSingerListAdapter != null) {
            mImageFetcher.setExitTasksEarly(false);
            mSingerListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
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

    public void initUI(View view) {
        mListView = (ListView) view.findViewById(R.id.listView);
        // The footer is added here, before initData sets the adapter, as ListView before API 19
        // requires.
        mListView.addFooterView(getFooterView());
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        setOnRefreshClickListener(mOnRefreshClickListener);
        setPopupWindowItemClick(mOnPopupWindowItemClickListener);
    }

    public void initHeader() {
        Header header = getHeaderView();
        if (header != null && mSingerItem != null) {
            header.setTitle(mSingerItem.getName(), false);
            header.setLeftBtn(R.drawable.back_selector, mOnClickListener);
            header.getTitleView().setOnClickListener(mOnClickListener);

        }
    }

    public void initImageLoad() {
        if (mImageFetcher == null) {
            int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.singer_image_thumbnail_size);
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "images");
            cacheParams.setMemCacheSizePercent(0.25f);
            mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
            mImageFetcher.setLoadingImage(R.drawable.icon_singer_default_bg);
            mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        }
    }

    private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {

        @Override
        public void onClick() {
            // Passing null sends initData down its empty path, which shows the loading view and
            // requests the first page again.
            initData(null);
        }
    };


    public View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.left:
                    // Back pops the online container's child back stack, then tells its back
                    // listener.
                    BaseFragment baseFragment = findContaninerFragment(String.valueOf(R.id.rboOnline));
                    baseFragment.getChildFragmentManager().popBackStack();
                    if (baseFragment.getOnBackStatckListener() != null) {
                        baseFragment.getOnBackStatckListener().onBack();
                    }
                    break;
                case R.id.title:
                    // The sort menu opens only when there are rows to sort.
                    if (mSingerBeans != null && mSingerBeans.size() > 0) {
                        showPopupWindow(v, mMenuDatas, mMenuIcons);
                    }
                    break;
            }
        }

    };

    /**
     * Sorts the given list in place and returns it, so the caller's list is reordered too; it also
     * records the letter sort and sets the header title, even when initData calls it for a new
     * page.
     */
    public List<SingerBean> letterSort(List<SingerBean> singerBeans) {
        mCurrentSort = SORT_LETTER;
        Header header = getHeaderView();
        if (header != null) {
            header.setTitle(mMenuDatas.get(SORT_LETTER), true);
        }
        LetterComparator letterComparator = new LetterComparator();
        Collections.sort(singerBeans, letterComparator);
        return singerBeans;
    }

    public void hotSort() {

        mCurrentSort = SORT_HOT;
        Header header = getHeaderView();
        // The category name comes back as the title only when rows exist.
        if (header != null && mSingerBeans != null) {
            header.setTitle(mSingerItem.getName(), true);
        }
        // Restores server order by copying mHotSingerBeans, which holds every page in arrival
        // order, rather than sorting; the copy keeps a later letter sort from reordering
        // mHotSingerBeans.
        mSingerBeans = new ArrayList<SingerBean>(mHotSingerBeans);
        mSingerListAdapter.setDatas(mSingerBeans);
        mSingerListAdapter.notifyDataSetChanged();
    }

    public AdapterView.OnItemClickListener mOnPopupWindowItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            switch (position) {
                case SORT_HOT:
                    hotSort();
                    break;
                case SORT_LETTER:
                    mSingerBeans = letterSort(mSingerBeans);
                    if (mSingerListAdapter != null) {
                        mSingerListAdapter.setDatas(mSingerBeans);
                        mSingerListAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            // The menu is closed after either choice.
            PopupWindow popupWindow = getPopupWindow();
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    };


    /**
     * Non-empty input is appended to mSingerBeans, so each loaded page adds to the rows already
     * shown, in the sort chosen.
     */
    public void initData(List<SingerBean> singerBeans) {
        // A view made again has a list with no adapter, so it gets a fresh adapter here.
        if (mListView.getAdapter() == null) {
            mSingerListAdapter = new SingerListAdapter(this);
            mListView.setAdapter(mSingerListAdapter);
        }
        if (singerBeans == null || singerBeans.size() == 0) {
            // An empty input is treated as a first load: the request goes out with isLoadMore
            // false, so a failure shows the error view instead of a toast.
            if (setErrorVisibility(getView(), mListView, null)) {
                setLoadingViewVisibility(true, getView(), mListView);
                requestSingerListData(FRIST_PAGE_NUMBER, false);
            }
        } else {
            if (mSingerBeans == null) {
                mSingerBeans = new ArrayList<SingerBean>();
            }
            // Pages add up: if page 1 brings 20 singers and page 2 another 20, 40 rows are shown,
            // and under letter sort all 40 are sorted together.
            mSingerBeans.addAll(singerBeans);
            // A later page keeps the sort chosen.
            if (mCurrentSort == SORT_LETTER) {
                letterSort(mSingerBeans);
            }
            mSingerListAdapter.setDatas(mSingerBeans);
            mSingerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Has no handleMessage; it only runs response runnables on the thread that created the
     * fragment.
     */
    public Handler mHandler = new Handler() {

    };


    public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mImageFetcher.setPauseWork(true);
            } else {
                mImageFetcher.setPauseWork(false);
            }
            // getCount includes the footer, so with 20 singers the count is 21 and paging starts
            // when position 20, the footer, is the last one visible.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                // No page yet means trying the first; a page that reports no next one stops
                // paging.
                if (mSingerListBean == null || mSingerListBean.isHasNext()) {
                    if (!NetWorkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {//没有网络
                        Toast.makeText(getActivity(), R.string.not_network, Toast.LENGTH_SHORT).show();
                        // With no network no request is sent, and the footer is hidden.
                        setFooterViewVisibility(View.GONE);
                    } else {
                        setFooterViewVisibility(View.VISIBLE);
                        // no page loaded yet: start from the first page
                        int nextPage = mSingerListBean == null ? FRIST_PAGE_NUMBER : mSingerListBean.getNextPage();
                        requestSingerListData(nextPage, true);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };


    public void requestSingerListData(int pageNumber, boolean isLoadMore) {

        // A call made while a request is pending is dropped, along with its page number and
        // isLoadMore.
        if (isRequesEnd) {
            Log.d(TAG, "requestSingerListData()");
            isRequesEnd = false;
            // Builds the URL for the given page of the category whose id mSingerItem holds.
            String url = CommonUtils.getSingerListDataURL(180, pageNumber, mSingerItem.getId());
            request(url, isLoadMore);
        }
    }

    public void request(String url, boolean isLoadMore) {
        Request request = new Request(url);
        // Each request gets its own listener holding isLoadMore, which decides below whether a
        // failure replaces the list with the error view or only shows a toast and hides the
        // footer.
        request.setOnRequestListener(new OnSingerListRequestListener(isLoadMore));
        request.setParser(new JsonParser(SingerListBean.class, false));
        HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);
    }

    public class OnSingerListRequestListener implements OnRequestListener {
        private boolean mIsLoadMore = false;

        public OnSingerListRequestListener(boolean isLoadMore) {
            mIsLoadMore = isLoadMore;
        }

        @Override
        public void onResponse(final String url, final int state, final Object result, int type) {
            if (result != null) {
                // Letter keys are set before the page reaches the list, so letterSort can compare
                // them as soon as the rows are added.
                transformLetter(result);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared on the main thread with mSingerListBean below, so a scroll never
                    // asks for the same page twice; before the isAdded check, so paging goes on
                    // when the list is shown again.
                    isRequesEnd = true;
                    if (SingerListFragment.this.isAdded()) {
                        setLoadingViewVisibility(false, getView(), mListView);
                        Log.d(TAG, "request url:" + url + " resultState :" + state + " result:" + result);
                        if (state == 1 && result != null && result instanceof SingerListBean) {
                            mSingerListBean = (SingerListBean) result;
                            List<SingerBean> singerBeans = mSingerListBean.getDataList();
                            if (singerBeans != null && singerBeans.size()!=0) {
                                // Added to the hot list before initData, so a later hotSort
                                // includes this page.
                                mHotSingerBeans.addAll(singerBeans);
                                initData(singerBeans);
                            }
                            // The footer stays visible only while the server says there is another
                            // page.
                            if (mSingerListBean.isHasNext()) {
                                setFooterViewVisibility(View.VISIBLE);
                            } else {
                                setFooterViewVisibility(View.GONE);
                            }
                        } else if (state == 2) {
                            // Whether the request was a scroll load decides the failure display: a
                            // first load shows the error view, a scroll load shows a toast and
                            // hides the footer.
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

    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // With 20 singers the footer sits at position 20, and 20 > 20 fails, so a tap on the
            // footer opens nothing.
            if (mSingerBeans != null && mSingerBeans.size() > position) {
                SingerBean s = mSingerBeans.get(position);
                Intent intent = new Intent(getActivity(),SingerDetailActivity.class);
                // SingerDetailActivity receives the singer's author name as search_id and its
                // image URL as singerUrl.
                intent.putExtra("search_id", s.getAuthor());
                intent.putExtra("singerUrl", s.getImgUrl());
                startActivity(intent);
            }
        }
    };

    /**
     * Sets each singer's letter key to the letter PinYinUtil gives for the first character of its
     * author name, or '#' for an empty name, and records the page in mSingerListBean.
     */
    public void transformLetter(Object result) {
        // A page without a data list has nothing to key.
        if (result != null && result instanceof SingerListBean && ((SingerListBean) result).getDataList() != null) {
            mSingerListBean = (SingerListBean) result;
            List<SingerBean> singerBeans = mSingerListBean.getDataList();
            for (int i = 0; i < singerBeans.size(); i++) {
                SingerBean singerBean = singerBeans.get(i);
                char firstLetter = '#';
                if (singerBean.getAuthor().length() > 0) {
                    firstLetter = PinYinUtil.getFirstLetter(singerBean.getAuthor().charAt(0));
                }
                singerBean.setLetterSortKey(String.valueOf(firstLetter));
            }
            mSingerListBean.setDataList(singerBeans);
        }
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }
}
