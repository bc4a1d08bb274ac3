/*
 * Shows the signed-in user's music card: avatar, nickname and signature at the top, and a paged
 * list of songs with their play counts below. onCreate sets up the list and the image fetcher
 * before it requests the first page and fills the header, because initHeaderData needs
 * mImageFetcher. Each reply is posted to the main thread through mHandler, appended to the shared
 * list, and the adapter is refreshed. The load-more callback raises mPageNum and asks for the next
 * page only when isRequesEnd shows the previous reply has arrived. The share button turns the
 * first entries into text for ShareActivity, and tapping a row plays that song by its gid.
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
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.listview.XListView;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的名片
 */
public class MyCardActivity extends BaseActivity {

	/**
	 * Directory name given to ImageCacheParams for the thumbnail cache.
	 */
	public static final String IMAGE_CACHE_DIR = "images";
	
	private XListView mListView;
	private ImageView mImgAuth;
	private TextView mTvName;
	private RockResultAdapter mRockResultAdapter;
	private TextView mTvSignature;
	
	/**
	 * The adapter holds this same list through setDatas, and every loaded page is appended here.
	 * List positions are one ahead of it: the list's header row comes first.
	 */
	private List<AppSongPlaycount> mSongPlaycounts=new ArrayList<AppSongPlaycount>();
	/**
	 * Page index, starting at 1, sent with each request; onLoadMore raises it by one before
	 * requesting.
	 */
	private int mPageNum = 1;
	/**
	 * Number of songs asked for per page; a reply shorter than this is taken as the last page and
	 * turns off pull-to-load.
	 */
	private int mPageSize = 8;
	/**
	 * False while a request is out and true once its reply arrives, so onLoadMore skips extra
	 * requests in between.
	 */
	private boolean isRequesEnd=true;
	/**
	 * Created during field initialisation on the UI thread; the reply handling is posted through
	 * it.
	 */
	private Handler mHandler = new Handler();
	private ImageFetcher mImageFetcher;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycard);
		initHead();
		initUI();
		initImageLoad();
		request();
		initHeaderData();
	}
	/**
	 * Builds the fetcher only once, so repeat calls do nothing. Thumbnails use the
	 * song_image_thumbnail_size dimension, the cache uses a 0.25 memory setting with PNG
	 * compression, and the default rock icon shows while an image loads.
	 */
	public void initImageLoad() {
		if (mImageFetcher == null) {
			int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.song_image_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,IMAGE_CACHE_DIR);
			cacheParams.setMemCacheSizePercent(0.25f);
			cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
			mImageFetcher = new ImageFetcher(this, mImageThumbSize);
			mImageFetcher.setLoadingImage(R.drawable.icon_rock_default);
			mImageFetcher.addImageCache(getSupportFragmentManager(),cacheParams);
		}
	}	
	/**
	 * While the screen is hidden, the fetcher exits pending tasks early and flushes its cache;
	 * onResume clears the early-exit flag again.
	 */
	public void onPause() {
		super.onPause();
		if (mImageFetcher != null) {
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}
	
	public void onResume() {
		super.onResume();
		if (mImageFetcher != null) {
			mImageFetcher.setExitTasksEarly(false);
		}
	}
	
	/**
	 * Closes the image cache when the activity is destroyed.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
	}
	
	/**
	 * Launches this screen with no extras.
	 */
	public static void startActivity(Context context) {
		Intent i = new Intent(context, MyCardActivity.class);
		context.startActivity(i);
	}
	public void initHead(){
		this.mHeader = (Header) findViewById(R.id.header);
		this.mHeader.setTitle("我的音乐名片", false);		
		mHeader.setLeftBtn(R.drawable.back_selector, new BaseActivity.OnBackClickListener());
		mHeader.setRightBtn(R.drawable.btn_blue_selector, "分享", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//分享
				if(mSongPlaycounts.size()>0){
					// Shares at most three entries: a list of 2 shares 2, and a list of 10 shares
					// 3.
					int size=3;
					if(mSongPlaycounts.size()<4){
						size=mSongPlaycounts.size();
					}
					// Each entry adds the quoted song name, its count and "次,". Songs A (5) and B
					// (2) give “A”5次,“B”2次, before the trim below.
					String musicString="";
					for(int i=0;i<size;i++){
						AppSongPlaycount appSongPlaycount=mSongPlaycounts.get(i);
						musicString+="“"+appSongPlaycount.getSong()+"”"+appSongPlaycount.getCount()+"次,";
					}
					// Cuts off the trailing comma. The size check above means at least one entry
					// was appended, so a comma is always found.
					int lastIndex = musicString.lastIndexOf(",");
					musicString=musicString.substring(0, lastIndex);
					ShareActivity.startActivity(MyCardActivity.this, musicString);
			    }
				
			}
		});
	}

	public void initUI() {
		mImgAuth = (ImageView) findViewById(R.id.imgAuth);
		mTvName = (TextView) findViewById(R.id.tvName);
		mTvSignature=(TextView) findViewById(R.id.tvSignature);
		
		mListView = (XListView) findViewById(R.id.listView);
		mListView.setXListViewListener(mIXListViewListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setPullLoadEnable(true);
		mRockResultAdapter = new RockResultAdapter(this);
		mListView.setAdapter(mRockResultAdapter);
		// Gives the adapter the same list object that initData appends to later.
		mRockResultAdapter.setDatas(mSongPlaycounts);
		mRockResultAdapter.notifyDataSetChanged();
	}
	/**
	 * Appends one page to mSongPlaycounts and refreshes the adapter; earlier pages are kept, never
	 * cleared.
	 */
	public void initData(List<AppSongPlaycount> songPlaycounts) {
		mSongPlaycounts.addAll(songPlaycounts);
		mRockResultAdapter.setDatas(mSongPlaycounts);
		mRockResultAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Fills the header from the stored user info; an empty signature is replaced with a
	 * placeholder text.
	 */
	public void initHeaderData() {
		UserInfo userInfo = UserUtils.getUserInfo(this, true);
		if (UserUtils.getUserInfo(this, true) != null) {
			mImageFetcher.loadImage(userInfo.getPicUrl(), mImgAuth);
			mTvName.setText(userInfo.getNickName());
			if(userInfo.getSignature().length() ==0){
				mTvSignature.setText("这家伙没有签名");
			}
			else{
				mTvSignature.setText(userInfo.getSignature());
			}
			
		}
	}
	
	/**
	 * Marks a request as in flight and asks for page mPageNum of mPageSize songs for the current
	 * user's id; the reply goes to mOnRequestListener.
	 */
	public void request() {
		isRequesEnd = false;
		SimilarHttpApi.getUserPlaycounts(getApplicationContext(),mOnRequestListener, mPageSize, mPageNum, UserUtils.getUserInfo(getApplicationContext(), false).getUserId());
	}

	OnRequestListener mOnRequestListener = new OnRequestListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onResponse(String url, final int state, final Object result,
				int rspcode) {
			// Reset right away on the calling thread, before the posted UI work runs.
			isRequesEnd = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					List<AppSongPlaycount> songPlaycounts;
					// Only state 1 with a non-null result counts as success: a short page stops
					// further loading, and an empty first page shows the no-data view. Every other
					// state turns off loading and shows the no-data view.
					if (state == 1 && result != null) {
						songPlaycounts = (List<AppSongPlaycount>) result;
						if (songPlaycounts == null || songPlaycounts.size() < mPageSize) {
							mListView.setPullLoadEnable(false);
						}
						initData(songPlaycounts);
						if (songPlaycounts.size() == 0) {
							if (mPageNum == 1) {
								setNotDataVisibility(getWindow().getDecorView(),mListView);
							}
						}
					} else if(state == 2){
						mListView.setPullLoadEnable(false);
						setNotDataVisibility(getWindow().getDecorView(),mListView);
					}else {
						mListView.setPullLoadEnable(false);
						setNotDataVisibility(getWindow().getDecorView(),mListView);
					}
				}
			});
		}
	};
	
	/**
	 * The list's header row takes position 0, so row position p maps to data index p-1.
	 */
	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			playByGids(mSongPlaycounts.get(position-1).getGid()+"");
		}
	};
	
	/**
	 * Pull-to-refresh does nothing here; only load-more is handled.
	 */
	public XListView.IXListViewListener mIXListViewListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			// Ignores load-more while a page is still outstanding, so the page number cannot run
			// ahead of the replies.
			if (isRequesEnd) {
				mPageNum++;
				request();
			}
		}
	    
	};
}
