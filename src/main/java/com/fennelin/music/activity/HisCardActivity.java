/*
 * Shows another user's profile card, with avatar, nickname and signature, above a paged list of
 * that user's song play counts. The AppUser arrives as an intent extra, set by the static
 * startActivity helper. onCreate builds the header, list and image fetcher, then sends the first
 * page request. Each answer is posted to the main thread and appended to one shared list, which
 * the adapter displays. Pull-up load-more fetches the next page, and a row tap plays that row's
 * song by gid.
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
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.adapter.RockResultAdapter;
import com.fennelin.music.api.SimilarHttpApi;
import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.bean.AppUser;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.listview.XListView;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 他的音乐名片
 *  
 */
public class HisCardActivity extends BaseActivity {
	public static final String IMAGE_CACHE_DIR = "images";
	/**
	 * Extra key shared by startActivity and onCreate; the user is read back with
	 * getSerializableExtra.
	 */
	private final static String KEY_USER = "AppUser";
	private ImageFetcher mImageFetcher;

	private AppUser mAppUser;
	/**
	 * Holds every page loaded so far; the adapter is handed this same list, so appending here and
	 * calling notifyDataSetChanged is enough to show new rows.
	 */
	private List<AppSongPlaycount> mSongPlaycounts = new ArrayList<AppSongPlaycount>();
	private XListView mListView;
	/**
	 * The first page is 1 and onLoadMore increments it before each further request; the empty view
	 * is only shown when page 1 comes back empty.
	 */
	private int mPageNum = 1;
	/**
	 * A page shorter than this is treated as the last one. For example, 5 rows against a size of 8
	 * turns pull-load off.
	 */
	private int mPageSize = 8;
	/**
	 * True while no page request is in flight; request clears it and onResponse sets it again, so
	 * load-more cannot send overlapping pages.
	 */
	private boolean isRequesEnd = true;
	private RockResultAdapter mRockResultAdapter;
	private ImageView mImgAuth;
	private TextView mTvName;
	private TextView mTvSignature;
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycard);
		// Null when the extra is missing, in which case request and initHeaderData do nothing.
		mAppUser = (AppUser)getIntent().getSerializableExtra(KEY_USER);
		
		initHead();
		initUI();
		// The image fetcher must exist before initHeaderData calls loadImage on it, and initUI
		// must run before the answer to request arrives.
		initImageLoad();
		request();
		initHeaderData();
	}
	
	public void initImageLoad() {
		if(mImageFetcher == null) {
			// Decoded images are sized to the thumbnail dimension; the memory cache gets a quarter
			// of the memory class and disk entries are stored as PNG.
			int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.song_image_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of mem class
			cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
			mImageFetcher = new ImageFetcher(this, mImageThumbSize);
			mImageFetcher.setLoadingImage(R.drawable.icon_rock_default);
			mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mImageFetcher != null) {
			// Pending loads are abandoned and the cache is flushed while paused; onResume lets
			// tasks run again.
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mImageFetcher != null) {
			mImageFetcher.setExitTasksEarly(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
	}
	
	public static void startActivity(Context context, AppUser appUser) {
		Intent i = new Intent(context, HisCardActivity.class);
		i.putExtra(KEY_USER, appUser);
		context.startActivity(i);
	}
	
	public void initHead() {
		mHeader = (Header) findViewById(R.id.header);
		mHeader.setTitle("音乐名片", false);
		mHeader.setLeftBtn(R.drawable.back_selector, new BaseActivity.OnBackClickListener());
		setRightBtn(mHeader.getRightBtn());
	}
	
	public void initUI() {
		mImgAuth = (ImageView)findViewById(R.id.imgAuth);
		mTvName = (TextView)findViewById(R.id.tvName);
		mTvSignature = (TextView)findViewById(R.id.tvSignature);
		
		mListView = (XListView) findViewById(R.id.listView);
		mListView.setXListViewListener(mIXListViewListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setPullLoadEnable(true);
		mRockResultAdapter = new RockResultAdapter(this);
		mListView.setAdapter(mRockResultAdapter);
		mRockResultAdapter.setDatas(mSongPlaycounts);
		mRockResultAdapter.notifyDataSetChanged();
	}
	
	public void initData(List<AppSongPlaycount> songPlaycounts) {
		mSongPlaycounts.addAll(songPlaycounts);
		mRockResultAdapter.setDatas(mSongPlaycounts);
		mRockResultAdapter.notifyDataSetChanged();
	}
	
	public void initHeaderData(){
		if(mAppUser != null){
			mImageFetcher.loadImage(mAppUser.getPicUrl(), mImgAuth);
			mTvName.setText(mAppUser.getNickName());
			// An empty signature shows a placeholder text instead of a blank line.
			if(mAppUser.getSignature().length() == 0) {
				mTvSignature.setText("这家伙没有签名");
			}else {
				mTvSignature.setText(mAppUser.getSignature());
			}
		}
	}
	
	public void request() {
		isRequesEnd = false;
		if(mAppUser != null){
			SimilarHttpApi.getUserPlaycounts(getApplicationContext(), mOnRequestListener, mPageSize, mPageNum, mAppUser.getUserId());
		}
	}
	
	OnRequestListener mOnRequestListener = new OnRequestListener() {
		
		@Override
		public void onResponse(String url, final int state, final Object result, int task_id) {
			// The flag is reset on the callback's thread, while all view changes are posted to the
			// main thread through mHandler.
			isRequesEnd = true;
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Only state 1 with a result is read as a page of play counts; both other
					// branches turn off pull-load and show the empty view.
					if(state == 1 && result != null) {
						List<AppSongPlaycount> songPlaycounts = (List<AppSongPlaycount>)result;
						if(songPlaycounts == null || songPlaycounts.size() < mPageSize) {
							mListView.setPullLoadEnable(false);
						}
						initData(songPlaycounts);
						// An empty later page leaves the rows already shown in place.
						if(songPlaycounts.size() == 0 && mPageNum == 1) {
							setNotDataVisibility(getWindow().getDecorView(), mListView);
						}
					}else if(state == 2) {
						mListView.setPullLoadEnable(false);
						setNotDataVisibility(getWindow().getDecorView(), mListView);
					}else {
						mListView.setPullLoadEnable(false);
						setNotDataVisibility(getWindow().getDecorView(), mListView);
					}
				}
			});
		}
	};
	
	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions are shifted down by one, so position 1 maps to the first entry of
			// mSongPlaycounts.
			playByGids(mSongPlaycounts.get(position-1).getGid()+"");
		}
	};
	
	public XListView.IXListViewListener mIXListViewListener = new XListView.IXListViewListener() {

		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			// Ignored while a request is pending, so a fast second pull cannot skip a page number.
			if (isRequesEnd) {
				mPageNum++;
				request();
			}
		}
	};
}
