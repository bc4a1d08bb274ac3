/*
 * Shows the songs of one special, named by the id and title passed in its arguments, as a paged
 * list that loads the next page when the user scrolls to the bottom. onActivityCreated calls
 * initData, which either shows songs already held or starts the page-1 request.
 * requestSpecialListData builds the URL and request sends it, and OnMusicListRequestListener
 * handles the parsed OlSingerVO on mHandler. Each answer appends its songs through initData and
 * keeps the OlSingerVO whose hasNext flag and next page number drive the scroll listener's next
 * request. isRequesEnd is shared by the request path and the listener.
 */
package com.fennelin.music.fragment.online;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.adapter.OnlineMusicSubListAdapter;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.OlSingerVO;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.Log;
import com.encore.libs.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :专辑列表fragment
 */
public class SpecialFragment extends BaseFragment {

    public final String TAG = "SpecialFragment";
    /**
     * Page number for the first request, and for a load-more scroll made before any answer has set
     * mOlSingerVO.
     */
    public final int FRIST_PAGE_NUMBER = 1;

    private ListView mListView;
    /**
     * Songs of all pages received so far, in arrival order; the adapter is handed this list, so
     * appending here is what grows the shown list.
     */
    private List<OlSongVO> mOlSongVOs;
    /**
     * Last parsed page answer; null until the first successful response, then its hasNext flag and
     * next page number decide whether and which page a scroll asks for.
     */
    private OlSingerVO mOlSingerVO;
    private OnlineMusicSubListAdapter mOnlineMusicSubListAdapter;

    /**
     * Allows one page request at a time. It is cleared when a request starts and set again when
     * its answer is handled, for every state, so a scroll that stops while a request is pending is
     * ignored.
     */
    private boolean isRequesEnd = true;
    private String mSpecialId; //专辑id
    private String mSpecialName; //专辑名

    /**
     * Retry from the error view: passing null makes initData take its request branch, starting
     * again from page 1.
     */
    private OnRefreshClickListener mOnRefreshClickListener = new OnRefreshClickListener() {

        @Override
        public void onClick() {
            initData(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View specialView = inflater.inflate(R.layout.special_layout, null);
        initUI(specialView);
        setLoadingProgressAnimation(specialView);
        return specialView;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment must be created with arguments, read under the keys exactly as written
        // here; other keys leave the id and title null.
        mSpecialId = getArguments().getString("specail_id");
        mSpecialName = getArguments().getString("specail_name");
        // Must follow the reads above, since the header title comes from mSpecialName.
        initHeader(getView());
        // On first creation mOlSongVOs is still null, so this starts the page-1 request. A view
        // made again gets the songs held, taken out first so that initData does not append them
        // to themselves.
        List<OlSongVO> olSongVOs = mOlSongVOs;
        mOlSongVOs = null;
        initData(olSongVOs);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers a resume before initData has created the adapter.
        if (mOnlineMusicSubListAdapter != null) {
            mOnlineMusicSubListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void initUI(View view) {
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setHeaderDividersEnabled(false);
        mListView.setFooterDividersEnabled(false);
        // Added here before initData sets the adapter, which older ListView versions require; its
        // visibility is then switched through setFooterViewVisibility as pages load.
        mListView.addFooterView(getFooterView());
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // Registers the retry callback with BaseFragment, used when the error view asks for a
        // refresh.
        setOnRefreshClickListener(mOnRefreshClickListener);
    }

    /**
     * 初始化标题栏
     *
     * @param view
     */
    public void initHeader(View view) {
        Header header = (Header) view.findViewById(R.id.header);
        if (header != null) {
            header.setTitle(mSpecialName, false);
            // The back button shares mOnClickListener, which finishes the activity for R.id.left.
            header.setLeftBtn(R.drawable.back_selector, mOnClickListener);
            BaseActivity baseActivity = (BaseActivity) getActivity();
            // The hosting activity must be a BaseActivity, or this cast throws; it is handed the
            // header's right button.
            baseActivity.setRightBtn(header.getRightBtn());
        }
    }

    /**
     * Appends a page of songs and redraws, or, given null or an empty list, shows the loading view
     * and asks for page 1. The adapter is created once, on the first call while the list has none.
     */
    public void initData(List<OlSongVO> olSongVOs) {
        if (mListView.getAdapter() == null) {
            mOnlineMusicSubListAdapter = new OnlineMusicSubListAdapter(getActivity(), mListView, -1);
            mListView.setAdapter(mOnlineMusicSubListAdapter);
        }
        if (olSongVOs != null && olSongVOs.size() != 0) {
            if (mOlSongVOs == null) {
                mOlSongVOs = new ArrayList<OlSongVO>();
            }
            // Appending, not replacing, joins pages: page 1 with 20 songs and page 2 with 20 leave
            // 40 songs in order.
            mOlSongVOs.addAll(olSongVOs);
            mOnlineMusicSubListAdapter.setDatas(mOlSongVOs);
            mOnlineMusicSubListAdapter.notifyDataSetChanged();
        } else {
            // Only when setErrorVisibility with a null message returns true are the loading view
            // shown and page 1 requested; on false nothing is sent.
            if (setErrorVisibility(getView(), mListView, null)) {
                setLoadingProgressAnimation(getView());
                setLoadingViewVisibility(true, getView(), mListView);
                // isLoadMore is false, so a failure of this request shows the full error view
                // rather than a toast.
                requestSpecialListData(FRIST_PAGE_NUMBER, false);
            }
        }
    }

    public void requestSpecialListData(int pageNumber, boolean isLoadMore) {
        if (isRequesEnd) {
            Log.d(TAG, "requestSingerListData()");
            isRequesEnd = false;
            // The URL combines mSpecialId with the requested page number.
            String requestUrl = CommonUtils.getSpecialListDataRequestUrl(mSpecialId, pageNumber);
            request(requestUrl, isLoadMore);
        }
    }

    /**
     * Constructed with the thread that creates the fragment, normally the main thread, so
     * runnables posted by the response listener touch views there.
     */
    public Handler mHandler = new Handler() {

    };

    /**
     * 请求数据
     *
     * @param requestUrl
     * @param isLoadMore
     */
    public void request(String requestUrl, boolean isLoadMore) {
        Request request = new Request(requestUrl);
        // The listener keeps isLoadMore so a failure is reported as an error view or as a toast,
        // to match how the request started.
        request.setOnRequestListener(new OnMusicListRequestListener(isLoadMore));
        // The body is parsed into an OlSingerVO, the only result type the listener accepts as
        // success.
        request.setParser(new JsonParser(OlSingerVO.class, false));
        HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);
    }

    public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Loads more only when scrolling stops with the last row visible and either no answer
            // has come yet or the last one has a next page. getCount includes the footer: 20 songs
            // give 21, so the last visible position must be 20.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && absListView.getLastVisiblePosition() == absListView.getCount() - 1
                    && (mOlSingerVO == null || mOlSingerVO.isHasNext())) {
                // Without network the footer is hidden and nothing is sent; the next scroll to the
                // end tries again.
                if (!NetWorkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    Toast.makeText(getActivity(), R.string.not_network, Toast.LENGTH_SHORT).show();
                    setFooterViewVisibility(View.GONE);
                } else {
                    setFooterViewVisibility(View.VISIBLE);
                    // The footer is shown first as the loading row; if a request is still pending
                    // this call is dropped and that request's answer sets the footer.
                    requestSpecialListData(mOlSingerVO == null ? FRIST_PAGE_NUMBER : mOlSingerVO.getNextPage(), true);
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    public class OnMusicListRequestListener implements OnRequestListener {

        /**
         * True for a scroll-driven next page; it chooses a toast and hidden footer over the full
         * error view on failure.
         */
        private boolean mIsLoadMore = false;

        public OnMusicListRequestListener(boolean isLoadMore) {
            mIsLoadMore = isLoadMore;
        }

        @Override
        public void onResponse(final String url, final int state, final Object result, final int type) {
            // Moves handling onto mHandler's thread so views and fields change on that one thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Reset before the isAdded check, so the guard is released even when the
                    // fragment is no longer added, and on the main thread with mOlSingerVO, so a
                    // scroll never asks for the same page twice.
                    isRequesEnd = true;
                    if (isAdded()) {
                        setLoadingViewVisibility(false, getView(), mListView);
                        Log.d(TAG, "request url:" + url + " resultState :" + state + " result:" + result);
                        // State 1 with an OlSingerVO is success, state 2 is a timeout, and any
                        // other state, or success with another result type, is a failure.
                        if (state == 1 && result != null && result instanceof OlSingerVO) {
                            // Stored even when its list is empty, so that page's hasNext still
                            // governs further scrolling.
                            mOlSingerVO = (OlSingerVO) result;
                            List<OlSongVO> olSongVOs = mOlSingerVO.getDataList();
                            // An empty page adds nothing and, by skipping initData, starts no
                            // page-1 request.
                            if (olSongVOs != null && olSongVOs.size() != 0) {
                                initData(olSongVOs);
                            }
                            if (mOlSingerVO.isHasNext()) {
                                setFooterViewVisibility(View.VISIBLE);
                            } else {
                                setFooterViewVisibility(View.GONE);
                            }
                        } else if (state == 2) {//超时
                            // A first-page failure replaces the list with the error view, whose
                            // retry goes through mOnRefreshClickListener.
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
     * Shared by the header's back button and a play button; play starts from the first song of the
     * current data.
     */
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left:
                    getActivity().finish();
                    break;
                case R.id.btnPlay:
                    if (mOnlineMusicSubListAdapter != null && mOnlineMusicSubListAdapter.getDatas() != null && mOnlineMusicSubListAdapter.getDatas().size() > 0) {
                        onOnlineMusicItemClick(mOnlineMusicSubListAdapter.getDatas(), 0);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int postion, long id) {
            // The loading footer's position equals the data size and plays nothing.
            if (mOnlineMusicSubListAdapter != null && mOnlineMusicSubListAdapter.getDatas() != null
                    && postion < mOnlineMusicSubListAdapter.getDatas().size()) {
                onOnlineMusicItemClick(mOnlineMusicSubListAdapter.getDatas(), postion);
                // Records a play event with the Umeng analytics SDK under the given key.
                MobclickAgent.onEvent(SpecialFragment.this.getActivity(), KeyConstants.Umeng.umeng_play_singer_tab);
            }
        }
    };
}
