/*
 * Shows how alike the signed-in user's song taste is to another user's. Both avatars and names,
 * the similarity percentage and the shared-song count come from the LocalSongSimilar passed in,
 * while the shared songs below are fetched page by page from SimilarHttpApi. onCreate must build
 * the image fetcher before initUI, which loads the avatars through it, and ends by requesting page
 * 1. Each response is posted to the main thread, appended to one list the adapter shows, and
 * decides whether load-more stays on. Tapping a song looks it up online by its gid and plays the
 * first match.
 */
package com.fennelin.music.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.adapter.SimilarAdapter;
import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.api.SimilarHttpApi;
import com.fennelin.music.bean.AppLocalSong;
import com.fennelin.music.bean.LocalSongSimilar;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.listview.XListView;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SimilarActivity extends BaseActivity {

	private UserInfo mLocalUser;
	private LocalSongSimilar mLocalSongSimilar;
	private XListView mListView;
	private SimilarAdapter mSimilarAdapter;

	/**
	 * Holds every page loaded so far. The adapter is given this same list, and item clicks index
	 * into it by position-1 (the list's header row comes first).
	 */
	private List<AppLocalSong> mSongPlaycounts = new ArrayList<AppLocalSong>();
	/**
	 * Page to request next; starts at 1 and is raised by onLoadMore before each further request.
	 */
	private int mPageNum = 1;
	/**
	 * Page size sent to the server; a reply with fewer songs than this is taken as the last page.
	 */
	private int mPageSize = 10;
	/**
	 * False from the moment request() sends until its response arrives; onLoadMore checks it so
	 * only one page request is out at a time.
	 */
	private boolean isRequesEnd = true;

	/**
	 * Intent extra key under which startActivity stores the LocalSongSimilar that onCreate reads
	 * back.
	 */
	public final static String DATAS = "TargarUser";
	public final static String IMAGE_CACHE_DIR = "images";

	private ImageFetcher mImageFetcher;

	private ImageView mImgAuth;
	private ImageView mImgAuth2;
	private TextView mTvNum;
	private TextView mTvNumContent;
	private TextView mTvName;
	private TextView mTvName2;

	/**
	 * Opens this screen with the given comparison result packed into the intent as a Serializable
	 * extra.
	 */
	public static void startActivity(Context context, LocalSongSimilar mLocalSongSimilar) {
		Intent intent = new Intent(context, SimilarActivity.class);
		intent.putExtra(DATAS, mLocalSongSimilar);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_similar);

		mLocalSongSimilar = (LocalSongSimilar) getIntent().getSerializableExtra(DATAS);
		mLocalUser = UserUtils.getUserInfo(getApplicationContext(), false);

		// The fetcher must exist before initUI, which loads both avatars through it; request()
		// runs last so the list and adapter are ready for the response.
		initImageLoad();
		initHead();
		initUI();
		request();
	}

	public void initImageLoad() {

		// Guarded so a second call keeps the existing fetcher and its cache.
		if (mImageFetcher == null) {
			int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.song_image_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
			// The memory cache share is set to 0.25, and cached images are compressed as PNG.
			cacheParams.setMemCacheSizePercent(0.25f);
			cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
			mImageFetcher = new ImageFetcher(this, mImageThumbSize);
			mImageFetcher.setLoadingImage(R.drawable.icon_rock_default);
			mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mImageFetcher != null) {
			// While paused, waiting image work is released and told to exit early, and the cache
			// is flushed, so loads do not keep running for a hidden screen; onResume clears the
			// early-exit flag again.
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

	public void initHead() {
		mHeader = (Header) findViewById(R.id.header);
		mHeader.setTitle("品味相似度", false);
		mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
		setRightBtn(mHeader.getRightBtn());
	}

	public void initUI() {
		mImgAuth = (ImageView) findViewById(R.id.imgAuth);
		mImgAuth2 = (ImageView) findViewById(R.id.imgAuth2);

		mTvNum = (TextView) findViewById(R.id.tvNum);
		mTvNumContent = (TextView) findViewById(R.id.tvNumContent);
		mTvName = (TextView) findViewById(R.id.tvName);
		mTvName2 = (TextView) findViewById(R.id.tvName2);

		mListView = (XListView) findViewById(R.id.listView);
		mListView.setPullLoadEnable(true);
		mSimilarAdapter = new SimilarAdapter(this);
		mListView.setAdapter(mSimilarAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setXListViewListener(mIXListViewListener);

		// The left side shows the signed-in user, the right side the user being compared with.
		mImageFetcher.loadImage(mLocalUser.getPicUrl(), mImgAuth);
		mTvName.setText(mLocalUser.getNickName());
		mImageFetcher.loadImage(mLocalSongSimilar.getTargetUser().getPicUrl(), mImgAuth2);
		mTvName2.setText(mLocalSongSimilar.getTargetUser().getNickName());

		// The similarity as the percentage; the song count below.
		mTvNum.setText(mLocalSongSimilar.getSimilarity() + "%");

		// With no shared songs the count line is hidden rather than reading zero.
		if (mLocalSongSimilar.getSimilarSongSize() == 0) {
			mTvNumContent.setVisibility(View.GONE);
		} else {
			// The count fills the {0} slot, so 12 shared songs gives a line naming 12 songs.
			mTvNumContent.setText(MessageFormat.format("你们都喜欢以下{0}首歌", mLocalSongSimilar.getSimilarSongSize()));
		}
	}

	/**
	 * Appends the new page to the field list, then hands the adapter that same list, so it holds
	 * every page loaded so far in order; the parameter shadows the field, which is why this. is
	 * needed.
	 */
	public void initData(List<AppLocalSong> mSongPlaycounts) {
		this.mSongPlaycounts.addAll(mSongPlaycounts);
		mSimilarAdapter.setDatas(this.mSongPlaycounts);
		mSimilarAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks for the page in mPageNum for this pair of users; the reply comes to mOnRequestListener.
	 */
	public void request() {
		isRequesEnd = false;
		SimilarHttpApi.getSimilarLocalSongs(getApplicationContext(), mOnRequestListener, mPageSize, mPageNum,
				mLocalUser.getUserId(), mLocalSongSimilar.getTargetUser().getUserId());
	}

	@Override
	public void setNotDataVisibility(View view, View listView) {
		if (view == null || listView == null) {
			return;
		}

		View mNotNetWorkView = view.findViewById(R.id.notNetWork);
		Button mBtnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		TextView textView = (TextView) view.findViewById(R.id.textView);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		textView.setText("被吓哭了，你们喜欢的歌曲\n没一首是相同的");
		imageView.setImageResource(R.drawable.icon_similar_load_fail);
		mBtnRefresh.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		mNotNetWorkView.setVisibility(View.VISIBLE);
	}

	OnRequestListener mOnRequestListener = new OnRequestListener() {

		@Override
		public void onResponse(String url, final int state, final Object result, int type) {
			// Cleared at once on the callback's thread, before the UI work is posted, so a later
			// load-more is allowed even when the result is unusable.
			isRequesEnd = true;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// State 1 with a result is success; every other outcome turns load-more off.
					if (state == 1 && result != null) {
						LocalSongSimilar mLocalSongSimilar = (LocalSongSimilar) result;
						List<AppLocalSong> songPlaycounts = mLocalSongSimilar.getLocalSongs();
						// A short page ends paging: with a page size of 10, a reply of 7 songs
						// shows them and turns load-more off.
						if (songPlaycounts == null || songPlaycounts.size() < mPageSize) {
							mListView.setPullLoadEnable(false);
						}
						if (songPlaycounts != null && songPlaycounts.size() > 0) {
							initData(songPlaycounts);
						} else {
							// An empty first page means the users share no songs, so the empty
							// panel is shown; an empty later page only stops paging.
							if (mPageNum == 1) {
								setNotDataVisibility(getWindow().getDecorView(), mListView);
							}
						}
					} else if (state == 2) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(false);
					}
				}
			});
		}
	};

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				break;
			}
		}
	};

	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position-1 skips the list's header row, so the first song row (position 1) maps to
			// index 0; the gid is sent as a string and the reply arrives at
			// mOnLoadRequestListener.
			MusicHttpApi.requestsOnlineMuiscByGIDS(getApplicationContext(), mSongPlaycounts.get(position-1).getGid()
					+ "", mOnLoadRequestListener);
		}
	};

	OnRequestListener mOnLoadRequestListener = new OnRequestListener() {

		@Override
		public void onResponse(String url, final int state, final Object result, int type) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Only the first matching online song is played, through
					// onOnlineMusicItemClick with index 0; an empty or failed lookup does nothing.
					if (state == 1 && result != null) {
						List<OlSongVO> list = (List<OlSongVO>) result;
						if (list.size() > 0) {
							onOnlineMusicItemClick(list, 0);
						}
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
			// Skipped while a page request is still out, so repeated pulls cannot ask for the same
			// page twice or skip one.
			if (isRequesEnd) {
				mPageNum++;
				request();
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so runnables posted from the request callbacks
	 * touch views there.
	 */
	private Handler mHandler = new Handler();
}
