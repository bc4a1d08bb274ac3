/*
 * Shares one of three things to four social targets: a song, a scanned-code card, or the user's
 * looped songs. Each static startActivity overload packs its extras plus a KEY_FROM mode. onCreate
 * reads them for that mode, formats mSendStr from the matching template and, for songs, starts a
 * singer image lookup. The list click handler picks the target by row position; for the two
 * WeixinUtil rows it also chooses title, text and image by mode. onDestroy recycles the bitmaps
 * held in mImageBitmap and mTdcBitmap.
 */
package com.fennelin.music.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.IntentShareUtil;
import com.fennelin.music.utils.SearchImage;
import com.fennelin.music.utils.WeixinUtil;
import com.fennelin.music.widget.Header;
import com.umeng.analytics.MobclickAgent;

import java.text.MessageFormat;

public class ShareActivity extends BaseActivity {
	public static final String KEY_SONGS = "KEY_SONGS";
	public static final String KEY_SINGER = "KEY_SINGER";
	public static final String KEY_FROM = "KEY_FROM";
	public static final String KEY_TDC = "KEY_TDC";
	public static final String KEY_MUSIC_COUNT = "KEY_COUNT";
	public static final String KEY_MUSIC_STRING = "KEY_MUSIC_STRING";
	/**
	 * Mode values written to KEY_FROM by the startActivity overloads. When the extra is missing or
	 * holds another value, mFrom is -1 or unmatched, no branch in onCreate runs, and mSendStr
	 * stays empty.
	 */
	private static final int FROM_SONG = 1;
	private static final int FROM_SCAN = 2;
	private static final int FROM_MYCARD = 3;
	public String mSong;
	public String mSinger;
	public String mSongs;
	public Bitmap mImageBitmap;
	private Bitmap mTdcBitmap;
	private ListView mListView;
	/**
	 * Row labels are matched by index with the icons in mImgs and with the cases in the item click
	 * switch, so all three must change together.
	 */
	private String[] mNames = { "分享到新浪微博", "分享到腾讯微博", "分享到微信朋友圈", "分享给微信好友" };
	private Integer[] mImgs = { R.drawable.share_item_sina_pressed, R.drawable.share_item_qq_pressed,
			R.drawable.share_item_friend_pressed, R.drawable.share_item_weixing_pressed };
	/**
	 * MessageFormat templates. Here {0} is the song name; in mTdcStr {0} is the downloaded song
	 * count and {1} a song list; in mCardStr {0} is the looped songs.
	 */
	private String mMusicStr = "在番茄音乐里发现一首好歌“{0}”，你也来听听吧。有了番茄音乐，妈妈再也不担心我找不到喜欢的歌曲了http://m.music.example/fanqie.html?wver=t";
	private String mTdcStr = "我手机共下载了{0}首歌曲，包括{1}，想知道还有哪些歌曲吗？用“番茄音乐”安卓客户端拍摄下面二维码就可以了！！http://m.music.example/fanqie.html?wver=t";
	private String mCardStr = "我最近单曲循环{0}，你在单曲循环什么呢？快来番茄音乐查看吧http://m.music.example/fanqie.html?wver=t";
	private String mSendStr = "";
	private int mFrom = 0;
	/**
	 * Created on the thread that builds the activity, so Runnables posted from the image lookup
	 * callback run there and can touch mImgLogo.
	 */
	private Handler mHandler = new Handler();
	private ImageView mImgLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		View share_layout_info = findViewById(R.id.share_layout_info);
		mFrom = getIntent().getIntExtra(KEY_FROM, -1);
		if (mFrom == FROM_SONG) {
			mSong = getIntent().getStringExtra(KEY_SONGS);
			mSinger = getIntent().getStringExtra(KEY_SINGER);
			mSendStr = MessageFormat.format(mMusicStr, mSong);
			// The lookup result arrives later through onBitmap. Until then mImageBitmap is null,
			// so a WeixinUtil share chosen early passes no image.
			searchMusicLogo();
		} else if (mFrom == FROM_SCAN) {
			share_layout_info.setVisibility(View.GONE);
			byte[] tdcByte = getIntent().getByteArrayExtra(KEY_TDC);
			// Defaults to 1 when the count extra is missing. MessageFormat formats this int with
			// the locale's grouping, so 1200 may appear as "1,200".
			int count = getIntent().getIntExtra(KEY_MUSIC_COUNT, 1);
			String musicString = getIntent().getStringExtra(KEY_MUSIC_STRING);
			// Turns the bytes written by the scan overload of startActivity back into the bitmap
			// shared in the two WeixinUtil rows.
			mTdcBitmap = CommonUtils.Bytes2Bimap(tdcByte);
			mSendStr = MessageFormat.format(mTdcStr, count, musicString);
		} else if (mFrom == FROM_MYCARD) {
			share_layout_info.setVisibility(View.GONE);
			mSongs = getIntent().getStringExtra(KEY_SONGS);
			mSendStr = MessageFormat.format(mCardStr, mSongs);
		}
		initHead();
		intView();
	}

	private void initHead() {
		Header mHeader = (Header) findViewById(R.id.header);
		mHeader.setTitle("分享", false);
		mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
		mHeader.removeRightBtn();
	}

	private void intView() {
		TextView mSongTextView = (TextView) findViewById(R.id.share_song);
		// In scan and card modes mSong and mSinger are never set, so these views get null; their
		// container is hidden in those modes.
		mSongTextView.setText(mSong);
		TextView mAuthorTextView = (TextView) findViewById(R.id.share_author);
		mAuthorTextView.setText(mSinger);
		mListView = (ListView) findViewById(R.id.share_list);
		ShareAdapter mAdapter = new ShareAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In card mode the analytics event is sent for every row tapped, before the target
				// is chosen.
				if(mFrom == FROM_MYCARD){
					MobclickAgent.onEvent(ShareActivity.this, KeyConstants.Umeng.umeng_share_my_card);
				}
				switch (position) {
				case 0:
					// Checks that the package is installed before handing mSendStr to it;
					// otherwise only a toast is shown.
					if (IntentShareUtil.checkInstallation(ShareActivity.this, "com.sina.weibo")) {
						IntentShareUtil.shareIntent(ShareActivity.this, "com.sina.weibo", mSendStr, "");
					} else {
						Toast.makeText(ShareActivity.this, "请先安装新浪微博客户端", Toast.LENGTH_SHORT) .show();
					}
					break;
				case 1:
					if (IntentShareUtil.checkInstallation(ShareActivity.this, "com.tencent.WBlog")) {
						IntentShareUtil.shareIntent(ShareActivity.this, "com.tencent.WBlog", mSendStr, "");
					} else {
						Toast.makeText(ShareActivity.this, "请先安装腾讯微博客户端", Toast.LENGTH_SHORT) .show();
					}
					break;
				case 2:
					// The last argument is true in this row and false in the next, which is the
					// only difference between the two WeixinUtil rows.
					if (mFrom == FROM_SCAN) {
						WeixinUtil.shareText(getBaseContext(), "二维码", mSendStr, mTdcBitmap, true);
					} else if (mFrom == FROM_SONG) {
						// Song mode shares title and singer rather than mSendStr, with the singer
						// image only if the lookup has already finished.
						WeixinUtil.shareText(getBaseContext(), mSong, mSinger, mImageBitmap, true);
					} else {
						WeixinUtil.shareText(getBaseContext(), "分享", mSendStr, null, true);
					}
					break;
				case 3:
					if (mFrom == FROM_SCAN) {
						WeixinUtil.shareText(getBaseContext(), "二维码", mSendStr, mTdcBitmap, false);
					} else if (mFrom == FROM_SONG) {
						WeixinUtil.shareText(getBaseContext(), mSong, mSinger, mImageBitmap, false);
					} else {
						WeixinUtil.shareText(getBaseContext(), "分享", mSendStr, null, false);
					}
					break;
				}
			}
		});
		// The onBitmap Runnable is queued on mHandler, so it runs after onCreate returns. It
		// therefore finds mImgLogo set here, even though searchMusicLogo started earlier.
		mImgLogo = (ImageView) findViewById(R.id.share_img);
	}

	/**
	 * Each row is built from mNames and mImgs at the same position. Reused rows are refilled, so
	 * no stale label or icon remains.
	 */
	public class ShareAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mNames.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_share_item, null);
			}
			TextView mTitleTextView = (TextView) convertView.findViewById(R.id.share_item_title);
			mTitleTextView.setText(mNames[position]);
			ImageView img = (ImageView) convertView.findViewById(R.id.share_item_img);
			img.setBackgroundResource(mImgs[position]);
			return convertView;
		}
	}

	public void searchMusicLogo() {
		SearchImage searchImage = new SearchImage();
		searchImage.getSingerImageUrlFromNet(true, this, mSinger, mSinger, new SearchImage.onSearchPicCallBack() {
			@Override
			public void onBitmap(Bitmap bitmap, String url) {
				// A null bitmap is ignored, leaving both mImageBitmap and the logo view unchanged.
				if (bitmap != null) {
					mImageBitmap = bitmap;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mImgLogo.setImageBitmap(mImageBitmap);
						}
					});
				}
			}
		});
	}

	// 跳转到分享单曲界面
	public static void startActivity(Context mContext, String song, String singer) {
		Intent intent = new Intent(mContext, ShareActivity.class);
		intent.putExtra(KEY_SONGS, song);
		intent.putExtra(KEY_SINGER, singer);
		intent.putExtra(KEY_FROM, FROM_SONG);
		mContext.startActivity(intent);
	}

	// 跳转到分享我的单曲界面
	public static void startActivity(Context mContext, String songs) {
		Intent intent = new Intent(mContext, ShareActivity.class);
		intent.putExtra(KEY_SONGS, songs);
		intent.putExtra(KEY_FROM, FROM_MYCARD);
		mContext.startActivity(intent);
	}

	// 跳转到分享扫一扫界面
	public static void startActivity(Context mContext, Bitmap bitmap, int musicCount, String musicString) {
		Intent intent = new Intent(mContext, ShareActivity.class);
		byte[] bitmapByte = CommonUtils.Bitmap2Bytes(bitmap);
		intent.putExtra(KEY_TDC, bitmapByte);
		intent.putExtra(KEY_FROM, FROM_SCAN);
		intent.putExtra(KEY_MUSIC_COUNT, musicCount);
		intent.putExtra(KEY_MUSIC_STRING, musicString);
		mContext.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Clears the view before recycling so it no longer draws the released bitmap. The null
			// and isRecycled checks make a repeated pass do nothing.
			if (mImageBitmap != null && !mImageBitmap.isRecycled()) {
				mImgLogo.setImageBitmap(null);
				mImageBitmap.recycle();
				mImageBitmap = null;
			}
			if (mTdcBitmap != null && !mTdcBitmap.isRecycled()) {
				mImgLogo.setImageBitmap(null);
				mTdcBitmap.recycle();
				mTdcBitmap = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	};
}
