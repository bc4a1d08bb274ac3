/*
 * Drives an online music search screen that switches one layout between three areas: a hot-key
 * panel, a suggestion list and a paged result list. Typing fetches remote suggestions, and an
 * empty box lists locally saved keys. Choosing a key through search saves it, hides the keyboard
 * and asks for page 1 of results. Each HTTP answer is posted to mHandler, and only the listener
 * stored last in mRequestListener may update the screen, through initData, which appends each page
 * to mOlSongVOs. Scrolling to the footer asks for the next page named by the last OlSingerVO, and
 * onBack steps back from results or suggestions before letting the host finish.
 */
package com.fennelin.music.fragment.online;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.fennelin.music.R;
import com.fennelin.music.adapter.LenoAdapter;
import com.fennelin.music.adapter.OnlineMusicSubListAdapter;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.OlSingerVO;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.database.bll.OnlineMusicManager;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.KeyboardListenLayout;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JsonParser;
import com.encore.libs.utils.Log;
import com.encore.libs.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchFragment extends BaseFragment {
    /**
     * 第一页
     */
    public final int FRIST_PAGE_NUMBER = 1;

    /**
     * Kept in step by mChangedListener; while it is true, onBack changes nothing and returns
     * false.
     */
    private boolean mIsOpenKeyBoard = false;

    /**
     * Record which area is up, the suggestion list or the result list; when both are false the
     * hot-key panel shows. onBack reads them to pick which step to undo.
     */
    private boolean mIsVisibleLenoView = false;
    private boolean mIsVisibleContentView = false;
    public boolean mIsGetHotKeys = true;
    /**
     * Allows one load-more query in flight. requestMusicData ignores load-more calls while this is
     * false, and the answer to the latest request resets it for every state, including failures.
     */
    private boolean isRequesEnd = true;
    /**
     * The listener of the latest result request; the answers to older ones are dropped.
     */
    private OnMusicListRequestListener mRequestListener;
    /**
     * Blocks suggestion lookups in afterTextChanged until three seconds after onActivityCreated.
     */
    private boolean mIsFrist = true;


    private HotKeys mHotKeys;

    private KeyboardListenLayout mKeyboardListenLayout;
    private View mViewSubLayout;
    private EditText mEtSearch;
    private ImageView mBtnSearch;
    private ImageView mBtnClearSearch;
    private ListView mLvLeno;
    private LenoAdapter mLenoAdapter;

    public View mFooterView = null;

    /**
     * Last successful page response; its isHasNext and getNextPage steer the footer and the
     * load-more request, and null means no page has arrived yet.
     */
    private OlSingerVO mOlSingerVO;
    /**
     * Key of the current search; responses, retries and load-more requests use it rather than the
     * text in the box.
     */
    private String mCurrentSearchKey;
    /**
     * Songs of every page loaded for the current key; search clears it, and initData appends each
     * page and hands the list to the adapter.
     */
    private List<OlSongVO> mOlSongVOs;

    private ListView mResultListView;
    private OnlineMusicSubListAdapter mOnlineMusicSubListAdapter;

    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset for every new view, since onActivityCreated schedules a fresh delayed clear for
        // each one.
        mIsFrist = true;

        View view = inflater.inflate(R.layout.fragment_search, null);
        // initUI must run first because initHotKeyData uses mViewSubLayout, which is found there.
        initUI(view);
        initHotKeyData(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initHeader();
        // From three seconds on, text changes fetch suggestions; onBack's
        // removeCallbacksAndMessages(null) drops this runnable too if it runs before then.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mIsFrist = false;
            }
        }, 3000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 初始化界面
     */
    public void initUI(View view) {
        mKeyboardListenLayout = (KeyboardListenLayout)view.findViewById(R.id.keyboardListenlayout);
        mViewSubLayout = view.findViewById(R.id.viewSubLayout);
        mEtSearch = (EditText)view.findViewById(R.id.etSearch);
        // The text watcher is only added further down, so this reset triggers no suggestion
        // lookup.
        mEtSearch.setText("");
        mBtnSearch = (ImageView)view.findViewById(R.id.btnSearch);
        mLvLeno = (ListView)view.findViewById(R.id.lvLeno);

        mBtnClearSearch = (ImageView)view.findViewById(R.id.btnClearSearch);
        mKeyboardListenLayout.setOnKeyboardStateChangedListener(mChangedListener);
        mBtnSearch.setOnClickListener(mOnClickListener);
        mLvLeno.setOnTouchListener(mOnTouchListener);
        mLvLeno.setOnItemClickListener(mOnItemClickListener);
        mEtSearch.setOnTouchListener(mOnTouchListener);
        mBtnClearSearch.setOnClickListener(mOnClickListener);
        mEtSearch.addTextChangedListener(mTextWatcher);

        mResultListView = (ListView) view.findViewById(R.id.listView);
        mResultListView.setHeaderDividersEnabled(false);
        // The footer is added before any adapter is set, and its row sits after the songs, so the
        // scroll listener treats reaching the last position as reaching this footer.
        mResultListView.addFooterView(getFooterView());
        mResultListView.setOnScrollListener(mOnScrollListener);
        mResultListView.setOnItemClickListener(mOnResultClickListener);

        setOnRefreshClickListener(mOnRefreshClickListener);

        // Starts with the hot-key panel showing and both lists hidden.
        isShowLenoView(false);
    }

    /*
     * 隐藏或显示联想词View
     */
    public void isShowLenoView(boolean isShowLenoView) {
        // Either way the result list is hidden; showing suggestions hides the hot-key panel, and
        // hiding them brings it back.
        if (isShowLenoView) {
            mLvLeno.setVisibility(View.VISIBLE);
            mViewSubLayout.setVisibility(View.GONE);
            mResultListView.setVisibility(View.GONE);
        } else {
            mLvLeno.setVisibility(View.GONE);
            mViewSubLayout.setVisibility(View.VISIBLE);
            mResultListView.setVisibility(View.GONE);
        }
        mIsVisibleLenoView = isShowLenoView;
    }

    /**
     * 加载热词
     */
    public void initHotKeyData(View v) {
        mViewSubLayout.setVisibility(View.VISIBLE);
        mHotKeys = new HotKeys(this, v);
        mHotKeys.hotKeysInit();
    }

    public void initHeader() {
        Header header = getHeaderView();
        if (header != null) {
            header.setTitle("搜索", false);
            header.removeLeftBtn();
        }
    }

    /**
     * 点击Item或点击搜索按钮
     *
     * @param key
     *            搜索关键词
     */
    public void search(String key) {
        // Null or empty keys do nothing, but a key made only of spaces is still searched.
        if (key == null || key.equals(""))
            return;

        // Set around setText(key) below: that call fires afterTextChanged, and this flag stops it
        // from fetching suggestions for the key being searched.
        mIsSearch = true;
        mCurrentSearchKey = key;

        mEtSearch.setText(key);
        mIsSearch = false;
        CommonUtils.saveLenvonKeyToLocal(key);

        // 隐藏软件盘
        CommonUtils.hideInputMethod(getActivity(), mEtSearch);

        // 清空所有歌曲数据
        if (mOlSongVOs != null)
            mOlSongVOs.clear();

        // A fresh adapter drops the previous search's rows at once; because mOlSongVOs is now null
        // or empty, initData takes its request branch and asks for page 1.
        mOnlineMusicSubListAdapter = new OnlineMusicSubListAdapter(getActivity(), mResultListView, -1);
        mResultListView.setAdapter(mOnlineMusicSubListAdapter);

        initData(key, mOlSongVOs);
    }

    /**
     * 显示联想词数据
     */
    public void showLenvo(List<String> datas, boolean isShowFooterView) {
        // The adapter and the clear footer are made on first use, with the footer added before
        // setAdapter, which older ListView versions require.
        if (mLenoAdapter == null) {
            mLenoAdapter = new LenoAdapter(this);
            initListViewFooter();
            mLvLeno.setAdapter(mLenoAdapter);
        }

        // Callers pass true for local history, which shows the clear row, and false for remote
        // suggestions, which hide it.
        if (isShowFooterView) {
            mRlClearItem.setVisibility(View.VISIBLE);
        } else {
            mRlClearItem.setVisibility(View.GONE);
        }

        if (mLenoAdapter != null) {
            mLvLeno.invalidate();
            mLenoAdapter.setIsShowClearBtn(isShowFooterView);
            mLenoAdapter.setDatas(datas);
            mLenoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取本地保存的搜索词
     */
    public List<String> getLenvos() {
        // Example: a stored "rock_jazz_pop" splits into three keys and is reversed in place to
        // [pop, jazz, rock]. The list from Arrays.asList is fixed-size, so callers must not add or
        // remove keys; null or empty storage yields an empty modifiable list.
        List<String> datas = null;

        String keys = SPHelper.newInstance().getLenovKey();

        if (keys != null && keys.length() > 0) {
            String[] key = keys.split("_");
            datas = Arrays.asList(key);
            Collections.reverse(datas); // 最新的放在第一个

        } else {
            datas = new ArrayList<String>();
        }

        return datas;
    }

    /**
     * Returns true only when nothing is left to undo. With the keyboard open it does nothing; with
     * results showing it drops pending handler work and returns to the hot-key panel; with
     * suggestions showing it hides them.
     */
    public boolean onBack() {
        boolean isFinish = false;
        if (!mIsOpenKeyBoard) {
            if (mIsVisibleContentView) {
                Log.e("Search", "onBack() , mIsVisibleContentView:" + mIsVisibleContentView);
                // Removes every posted runnable, including queued search answers and suggestion
                // updates, so none of them reopens a list after going back.
                mHandler.removeCallbacksAndMessages(null);
                mLvLeno.setVisibility(View.GONE);
                mResultListView.setVisibility(View.GONE);

                mViewSubLayout.setVisibility(View.VISIBLE);
                mIsVisibleContentView = false;
                mIsVisibleLenoView = false;
            } else if (mIsVisibleLenoView) {
                isShowLenoView(false);
            } else {
                isFinish = true;
            }
        }
        return isFinish;
    }

    /**
     * 加载联想词
     */
    private void getLenvo(String queryStr) {
        // The URL is built from the raw box text; a null answer shows nothing, and a non-null one
        // is posted to mHandler before any view is touched.
        String url = CommonUtils.getOlLenvoWordRequestURL(queryStr);

        OnlineMusicManager.getInstence().getLenvo(getActivity(), new OnDataPreparedListener<List<String>>() {

            @Override
            public void onDataPrepared(final List<String> data) {
                if (data != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Skipped once onDestroyView has dropped the list.
                            if (mLvLeno == null) {
                                return;
                            }
                            showLenvo(data, false);
                            isShowLenoView(true);
                        }
                    });
                }
            }

        }, url);
    }

    /**
     * 初始化ListView footer
     */
    public void initListViewFooter() {
        // The guard keeps the footer to one; mRlClearItem is only assigned here, so showLenvo
        // relies on this running before it touches that row.
        if (mLvLeno.getFooterViewsCount() == 0) {
            mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.online_search_clear_item, null);
            mRlClearItem = mFooterView.findViewById(R.id.rlClearItem);
            mFooterView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Clears the stored keys, then empties the list and returns to the hot-key
                    // panel.
                    SPHelper.newInstance().saveLenovKey(null);
                    if (mLenoAdapter != null && mLenoAdapter.getLenos() != null) {
                        mLenoAdapter.setDatas(new ArrayList<String>());
                        mLenoAdapter.notifyDataSetChanged();
                        isShowLenoView(false);
                    }
                }
            });
            mLvLeno.addFooterView(mFooterView);
        }
    }

    /**
     * Two roles chosen by olSongVOs. Null or empty starts a first-page request: it shows the
     * result list, logs a search event and, if setErrorVisibility returns true, shows loading and
     * asks for page 1. A non-empty page from a response is appended and shown, but dropped when
     * the result view has been closed meanwhile.
     */
    public void initData(String key, List<OlSongVO> olSongVOs) {
        // A list with no adapter yet, such as on a retry before any search, gets one here.
        if (mResultListView.getAdapter() == null) {
            mOnlineMusicSubListAdapter = new OnlineMusicSubListAdapter(getActivity(), mResultListView, -1);
            mResultListView.setAdapter(mOnlineMusicSubListAdapter);
        }

        if (olSongVOs == null || olSongVOs.size() == 0) {
            mIsVisibleContentView = true;
            mLvLeno.setVisibility(View.GONE);
            mViewSubLayout.setVisibility(View.GONE);
            mResultListView.setVisibility(View.VISIBLE);

            MobclickAgent.onEvent(getActivity(), KeyConstants.Umeng.umeng_search_num);

            if (setErrorVisibility(getView(), mResultListView, null)) {
                setLoadingViewVisibility(true, getView(), mResultListView);
                requestMusicData(key, FRIST_PAGE_NUMBER, false);
            }
        } else {
            Log.e("Search", "initData() , mIsVisibleContentView:" + mIsVisibleContentView);
            // After onBack hides the results, a late page is ignored so it does not refill the
            // list.
            if (!mIsVisibleContentView) {
                Log.e("Search", "initData() return");
                return;
            }

            Log.e("Search", "initData()111 , mIsVisibleContentView:" + mIsVisibleContentView);
            if (mOlSongVOs == null)
                mOlSongVOs = new ArrayList<OlSongVO>();

            // Pages accumulate: a first page of 20 songs followed by a second of 20 leaves 40
            // rows.
            mOlSongVOs.addAll(olSongVOs);
            mOnlineMusicSubListAdapter.setDatas(mOlSongVOs);
            mOnlineMusicSubListAdapter.notifyDataSetChanged();

            if (!mIsVisibleContentView)
                mResultListView.setVisibility(View.GONE);

        }
    }

    /**
     * Builds the query URL for the key and page and sends it; clearing isRequesEnd makes further
     * load-more calls wait for this answer.
     */
    public void requestMusicData(String key, int pageNumber, boolean isLoadMore) {
        // A new search always goes out, even while an earlier request is pending.
        if (!isRequesEnd && isLoadMore)
            return;
        isRequesEnd = false;
        String url = CommonUtils.getOlQueryRequestURL("s", key, pageNumber);
        request(url, isLoadMore);
    }

    /**
     * Each call makes a new listener and stores it in mRequestListener, which turns every earlier
     * request stale; the body is parsed as an OlSingerVO.
     */
    public void request(String url, boolean isLoadMore) {
        Request request = new Request(url);
        mRequestListener = new OnMusicListRequestListener(isLoadMore);
        request.setOnRequestListener(mRequestListener);
        request.setParser(new JsonParser(OlSingerVO.class, false));
        HttpConnectManager.getInstance(getActivity().getApplicationContext()).doGet(request);
    }

    /**
     * Carries whether the request was a load-more, which decides whether a failure replaces the
     * list with an error view or only shows a toast.
     */
    public class OnMusicListRequestListener implements OnRequestListener {

        private boolean mIsLoadMore = false;

        public OnMusicListRequestListener(boolean isLoadMore) {
            this.mIsLoadMore = isLoadMore;
        }

        /**
         * Posts to mHandler so flags and views change on the handler's thread, one answer at a
         * time.
         */
        @Override
        public void onResponse(String url, final int state, final Object result, int type) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the answer to the latest request is shown. Both flags are reset here,
                    // on the main thread, once this result is about to be shown.
                    if (OnMusicListRequestListener.this != mRequestListener) {
                        return;
                    }
                    isRequesEnd = true;
                    mIsSearch = false;
                    if (!isAdded()) {
                        return; // 防止退出后，还更新UI
                    }

                    setLoadingViewVisibility(false, getView(), mResultListView);
                    if (!mIsLoadMore) {
                        // A first page starts at the top row.
                        mResultListView.setSelection(0);
                    }
                    // State 1 with an OlSingerVO counts as success; it becomes mOlSingerVO even
                    // when it holds no songs, so paging follows its isHasNext.
                    if (state == 1 && result != null && result instanceof OlSingerVO) {
                        OlSingerVO olSingerVO = (OlSingerVO) result;
                        mOlSingerVO = olSingerVO;
                        List<OlSongVO> olSongVOs = olSingerVO.getDataList();
                        // A page without songs shows the no-data view instead of rows.
                        if (olSongVOs == null || olSongVOs.size() == 0) {
                            setNotDataVisibility(getView(), mResultListView);
                        } else {
                            initData(mCurrentSearchKey, olSongVOs);
                        }

                        // The footer stays visible only when the response reports a next page,
                        // which also lets the scroll listener ask for it.
                        if (mOlSingerVO.isHasNext()) { // 是否还有下一页
                            setFooterViewVisibility(View.VISIBLE);
                        } else {
                            setFooterViewVisibility(View.GONE);
                        }

                    } else if (state == 2) { // 超时
                        // For a first page a timeout replaces the list with an error view; for a
                        // load-more the loaded rows stay, a toast shows and the footer hides.
                        if (!mIsLoadMore) {
                            setErrorVisibility(getView(), mResultListView, getString(R.string.time_out));
                        } else {

                            Toast.makeText(getActivity(), R.string.time_out, Toast.LENGTH_SHORT).show();
                            setFooterViewVisibility(View.GONE);
                        }
                    } else { // 请求失败
                        // Any other state is split the same way between the error view and a
                        // toast.
                        if (!mIsLoadMore) {
                            setErrorVisibility(getView(), mResultListView, getString(R.string.request_fail));
                        } else {
                            Toast.makeText(getActivity(), R.string.request_fail, Toast.LENGTH_SHORT).show();
                            setFooterViewVisibility(View.GONE);
                        }
                    }
                }
            });

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLenoAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the box, then drops the suggestion adapter and footer and nulls mLvLeno, which
        // makes a late suggestion runnable return early; showLenvo makes a new adapter and footer
        // for the next view.
        mEtSearch.setText("");
        mLenoAdapter = null;
        mLvLeno.removeFooterView(mFooterView);
        mLvLeno = null;
    }

    /**
     * Keeps the clear button in step with the text and drives suggestion lookups.
     */
    public TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().length() > 0) {
                mBtnClearSearch.setVisibility(View.VISIBLE);
            } else {
                mBtnClearSearch.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skipped while search sets the box text and during the first three seconds. Non-empty
            // text fetches remote suggestions, and empty text lists local history with its clear
            // row.
            if (mIsSearch == false && mIsFrist == false) {
                String keyStr = s.toString();
                if (s.length() > 0) {
                    getLenvo(keyStr);
                    mBtnClearSearch.setVisibility(View.VISIBLE);
                } else {
                    showLenvo(getLenvos(), true);
                    mBtnClearSearch.setVisibility(View.GONE);
                }

            }

        }
    };

    public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Releasing a tap on the box lists local history, and the suggestion list only opens
            // when there is at least one key. Touching the suggestion list hides the keyboard.
            // Returning false leaves normal handling, such as focus and scrolling, in place.
            if (v.getId() == R.id.etSearch) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    List<String> datas = getLenvos();
                    showLenvo(datas, true);
                    isShowLenoView(datas != null && datas.size() > 0);
                }
            } else if (v.getId() == R.id.lvLeno) {
                if (getActivity().getCurrentFocus() != null)
                    CommonUtils.hideInputMethod(getActivity(), mEtSearch);
            }
            return false;
        }
    };

    /**
     * Keeps mIsOpenKeyBoard in step for onBack.
     */
    public KeyboardListenLayout.IOnKeyboardStateChangedListener mChangedListener = new KeyboardListenLayout.IOnKeyboardStateChangedListener() {

        @Override
        public void onKeyboardShow() {
            Log.e("search", "打开键盘");
            mIsOpenKeyBoard = true;

        }

        @Override
        public void onKeyboardHide() {
            Log.e("search", "关闭键盘");
            mIsOpenKeyBoard = false;
        }
    };

    public View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            case R.id.btnSearch:
                // Blank or space-only text only shows a toast; otherwise the untrimmed text is
                // searched.
                if (mEtSearch.getText().toString().trim().length() > 0) {
                    search(mEtSearch.getText().toString());
                } else {
                    Toast.makeText(getActivity(), "请输入要搜索的内容", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnClearSearch:
                // Clearing the box fires the text watcher, which lists local history.
                mEtSearch.setText("");
                break;
            default:
                break;
            }
        }
    };

    /**
     * True only around setText in search; each answer to the latest request also resets it.
     */
    private boolean mIsSearch = false;

    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long arg3) {
            // A position equal to the key count is the clear footer, which has its own click
            // listener. Example: with 3 keys, positions 0 to 2 search and 3 is the footer.
            if (mLenoAdapter != null && mLenoAdapter.getLenos() != null && mLenoAdapter.getLenos().size() != postion)
                search(mLenoAdapter.getLenos().get(postion));
        }

    };
    /**
     * Clear row inside the suggestion footer, assigned in initListViewFooter and shown or hidden
     * by showLenvo.
     */
    public View mRlClearItem = null;

    /**
     * 在线搜索列表监听
     */
    public AdapterView.OnItemClickListener mOnResultClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // The loading footer's position equals the data size and plays nothing.
            if (mOnlineMusicSubListAdapter != null && mOnlineMusicSubListAdapter.getDatas() != null
                    && position < mOnlineMusicSubListAdapter.getDatas().size()) {
                onOnlineMusicItemClick(mOnlineMusicSubListAdapter.getDatas(), position);
                MobclickAgent.onEvent(getActivity(), KeyConstants.Umeng.umeng_play_search_tab);
                mOnlineMusicSubListAdapter.notifyDataSetChanged();
            }

        }
    };

    private BaseFragment.OnRefreshClickListener mOnRefreshClickListener = new BaseFragment.OnRefreshClickListener() {

        @Override
        public void onClick() {
            // Retries the current key from page 1 through initData's request branch.
            if (mCurrentSearchKey.length() > 0)
                initData(mCurrentSearchKey, null);
        }
    };

    public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Fires when scrolling stops with the last row, the footer, in view and either no page
            // has arrived yet or the last one has a next page. Example: 20 songs plus the footer
            // give a count of 21, so position 20 must be visible.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 // 最后一行
                    && (mOlSingerVO == null || mOlSingerVO.isHasNext())) { // 还有下一页

                // Without a network the footer hides and no request is sent.
                if (!NetWorkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    Toast.makeText(getActivity(), R.string.not_network, Toast.LENGTH_SHORT).show();
                    setFooterViewVisibility(View.GONE);
                    return;
                } else {
                    setFooterViewVisibility(View.VISIBLE);
                }

                // 尚无结果时请求第一页
                requestMusicData(mCurrentSearchKey, mOlSingerVO == null ? FRIST_PAGE_NUMBER : mOlSingerVO.getNextPage(), true);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Bound to the thread that creates the fragment; response and suggestion updates and the
     * delayed mIsFrist reset all run through it, and onBack clears it.
     */
    public Handler mHandler = new Handler() {

    };
}
