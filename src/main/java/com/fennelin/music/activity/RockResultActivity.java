/*
 * Shows the user found by a shake together with that user's songs, and loads further pages of
 * songs on demand. The first page arrives as a serializable LocalSongSimilar extra, passed by
 * startActivity. onCreate reads it, builds the list and header views, sets up the image fetcher
 * and then fills the header, in that order, because the header needs the fetcher. Pulling to load
 * more requests the next page, and its answer either appends songs to mSongPlaycounts or turns
 * load-more off. Tapping a song plays it, and tapping the similarity area opens a similarity
 * screen with the same data.
 */
package com.fennelin.music.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.adapter.RockResultAdapter;
import com.fennelin.music.api.SimilarHttpApi;
import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.bean.LocalSongSimilar;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.listview.XListView;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;

import java.util.List;

public class RockResultActivity extends BaseActivity {
    public static final String IMAGE_CACHE_DIR = "images";
    /**
     * Intent extra key shared by startActivity and onCreate.
     */
    private static final String DATAS = "LocalSongSimilar";
    private XListView mListView;
    private RockResultAdapter mRockResultAdapter;
    private ImageFetcher mImageFetcher;
    private LocalSongSimilar mLocalSongSimilar;
    private ImageView mImgAuth;
    private TextView mTvName;
    private TextView mTvSignature;
    private TextView mTvSimilar;
    private LinearLayout mLlSimilar;
    private int mPageNum = 1;
    private int mPageSize = 8;
    /**
     * True when no page request is outstanding. Load-more is ignored while it is false, so pages
     * are requested one at a time.
     */
    private boolean isRequesEnd = true;
    private List<AppSongPlaycount> mSongPlaycounts;
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is absent, mSongPlaycounts stays null, the list is empty and the header is
        // left unfilled.
        mLocalSongSimilar = (LocalSongSimilar) getIntent().getSerializableExtra(DATAS);
        if (mLocalSongSimilar != null) {
            mSongPlaycounts = mLocalSongSimilar.getSongPlaycounts();
        }
        setContentView(R.layout.rock_result);
        initHead();
        initUI();
        initImageLoad();
        initHeaderData();
    }

    public static void startActivity(Context context, LocalSongSimilar mLocalSongSimilar) {
        Intent i = new Intent(context, RockResultActivity.class);
        i.putExtra(DATAS, mLocalSongSimilar);
        context.startActivity(i);
    }

    public void initHead() {
        mHeader = (Header) findViewById(R.id.header);
        mHeader.setTitle("找知音", false);
        mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
        setRightBtn(mHeader.getRightBtn());
    }

    public void initUI() {
        mImgAuth = (ImageView) findViewById(R.id.imgAuth);
        mTvName = (TextView) findViewById(R.id.tvName);
        mTvSignature = (TextView) findViewById(R.id.tvSignature);
        mTvSimilar = (TextView) findViewById(R.id.tvSimilar);
        mLlSimilar = (LinearLayout) findViewById(R.id.llSimilar);
        mListView = (XListView) findViewById(R.id.listView);
        // Load-more is enabled only when the first page is full, for example 8 songs with a page
        // size of 8; fewer means there is nothing more to fetch.
        if (mSongPlaycounts != null && mSongPlaycounts.size() == mPageSize) {
            mListView.setPullLoadEnable(true);
        }
        mListView.setXListViewListener(mIXListViewListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mLlSimilar.setOnClickListener(mOnClickListener);

        mRockResultAdapter = new RockResultAdapter(this);
        mListView.setAdapter(mRockResultAdapter);
        mRockResultAdapter.setDatas(mSongPlaycounts);
        mRockResultAdapter.notifyDataSetChanged();
        // With no songs, the shared no-data view is shown in place of the list.
        if (mSongPlaycounts == null || mSongPlaycounts.size() == 0) {
            setNotDataVisibility(getWindow().getDecorView(), mListView);
        }
    }

    /**
     * 初始化请求到得数据
     */
    public void initData(List<AppSongPlaycount> data) {
        if (data != null) {
            // Appends to mSongPlaycounts, the same list handed to the adapter in initUI, and then
            // refreshes the adapter.
            mSongPlaycounts.addAll(data);
        }
        mRockResultAdapter.setDatas(mSongPlaycounts);
        mRockResultAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化头部视图
     */
    public void initHeaderData() {
        if (mLocalSongSimilar != null) {
            mImageFetcher.loadImage(mLocalSongSimilar.getTargetUser().getPicUrl(), mImgAuth);
            mTvName.setText(mLocalSongSimilar.getTargetUser().getNickName());
            // An empty signature shows a placeholder text instead; getSignature must not return
            // null here.
            if (mLocalSongSimilar.getTargetUser().getSignature().length() == 0) {
                mTvSignature.setText("这家伙没有签名");
            } else {
                mTvSignature.setText(mLocalSongSimilar.getTargetUser().getSignature());
            }
            // Similarity is shown as a percentage, so a value of 85 is displayed with "85%".
            mTvSimilar.setText("相似度" + mLocalSongSimilar.getSimilarity() + "%");
        }
    }


    /**
     * 初始化图片
     */
    public void initImageLoad() {
        if (mImageFetcher == null) {
            int mImageThumbSize = getResources().getDimensionPixelSize(
                    R.dimen.song_image_thumbnail_size);
            // Thumbnails are cached in the images directory and compressed as PNG.
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);

            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
            cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
            mImageFetcher = new ImageFetcher(this, mImageThumbSize);
            // The default rock icon is shown while an avatar loads.
            mImageFetcher.setLoadingImage(R.drawable.icon_rock_default);
            mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
            // On leaving, work is unpaused, pending tasks are told to exit early and the cache is
            // flushed; onResume clears the early-exit flag so loading resumes.
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageFetcher != null) {
            // The cache is closed only at destroy, after the flush done in onPause.
            mImageFetcher.closeCache();
        }
    }

    /**
     * The flag is cleared before sending, so further load-more pulls are ignored until onResponse
     * sets it back.
     */
    public void request() {
        isRequesEnd = false;
        SimilarHttpApi.randomUserLocalSongs(getApplicationContext(), mOnRequestListener, mPageSize, mPageNum, UserUtils.getUserInfo(getApplicationContext(), false).getUserId());
    }

    OnRequestListener mOnRequestListener = new OnRequestListener() {
        @Override
        public void onResponse(final String url, final int state, final Object result, int type) {
            // Set back before the post, so the next load-more can go out whatever the outcome.
            isRequesEnd = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (state == 1 && result != null) {
                        LocalSongSimilar mLocalSongSimilar = (LocalSongSimilar) result;
                        List<AppSongPlaycount> list = mLocalSongSimilar.getSongPlaycounts();
                        // A short or missing page means the end was reached: page 2 returning 5 of
                        // 8 disables load-more and appends 5 songs, making 13. Timeouts (state 2)
                        // and other failures also disable it, so loading stops after any failed
                        // page.
                        if (list == null || list.size() < mPageSize) {
                            mListView.setPullLoadEnable(false);
                        }
                        initData(list);
                    } else if (state == 2) {
                        mListView.setPullLoadEnable(false);
                    } else {
                        mListView.setPullLoadEnable(false);
                    }
                }
            });
        }
    };
    public XListView.IXListViewListener mIXListViewListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore() {
            // The first pull moves mPageNum to 2, because page 1 came with the extra. If a request
            // is still running, the pull does nothing and the page number is unchanged.
            if (isRequesEnd) {
                mPageNum += 1;
                request();
            }
        }
    };
    /**
     * 列表点击事件，播放所选歌曲
     */
    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions are one ahead of data indices, so position 1 plays the first song;
            // the gid is passed as a string.
            AppSongPlaycount mAppSongPlaycount = mSongPlaycounts.get(position-1);
            playByGids(""+mAppSongPlaycount.getGid());
        }
    };

    public View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the similarity area is handled; it opens SimilarActivity with the same
            // LocalSongSimilar.
            switch (view.getId()) {
                case R.id.llSimilar:
                    SimilarActivity.startActivity(RockResultActivity.this, mLocalSongSimilar);
                    break;
                default:
                    break;
            }
        }
    };
}
