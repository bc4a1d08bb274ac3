/*
 * Shares one song name to four social targets. The static startActivity packs the song into
 * KEY_SONGS. onCreate fills the mSendStr template with it and builds the header and list. The
 * list's click handler chooses the target by row position, and onDestroy recycles mImageBitmap if
 * it holds an image.
 */
package com.fennelin.music.activity;

import android.app.Activity;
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
import com.fennelin.music.utils.IntentShareUtil;
import com.fennelin.music.utils.WeixinUtil;
import com.fennelin.music.widget.Header;

import java.text.MessageFormat;

public class ShareSongActivity extends BaseActivity {

	public static final String KEY_SONGS = "KEY_SONGS";
	public String mSong;
	private ListView mListView;
	public Bitmap mImageBitmap;
	private ImageView mImgLogo;
	/**
	 * Labels are matched by index with the icons in mImgs and with the cases in the click switch,
	 * so all three must change together.
	 */
	private String[] mNames = { "分享到新浪微博", "分享到腾讯微博", "分享到微信朋友圈", "分享给微信好友" };
	private Integer[] mImgs = { R.drawable.share_item_sina_pressed, R.drawable.share_item_qq_pressed,
			R.drawable.share_item_friend_pressed, R.drawable.share_item_weixing_pressed };
	/**
	 * onCreate replaces this template with its formatted text, turning {0} into the song name.
	 * MessageFormat writes a null song as "null".
	 */
	private String mSendStr = "{0}来番茄音乐和品味相同的人一起聊音乐吧http://m.music.example/fanqie.html?wver=t";
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_song);
		mSong = getIntent().getStringExtra(KEY_SONGS);
		mSendStr = MessageFormat.format(mSendStr, mSong);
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
		mSongTextView.setText(mSong);
		mListView = (ListView) findViewById(R.id.share_list);
		ShareAdapter mAdapter = new ShareAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					// Each text target is checked for installation first; if the client is
					// missing, a toast is shown and nothing is sent.
					if (IntentShareUtil.checkInstallation(ShareSongActivity.this, "com.sina.weibo")) {
						IntentShareUtil.shareIntent(ShareSongActivity.this, "com.sina.weibo", mSendStr, "");
					} else {
						Toast.makeText(ShareSongActivity.this, "请先安装新浪微博客户端", Toast.LENGTH_SHORT) .show();
					}
					break;
				case 1:
					if (IntentShareUtil.checkInstallation(ShareSongActivity.this, "com.tencent.WBlog")) {
						IntentShareUtil.shareIntent(ShareSongActivity.this, "com.tencent.WBlog", mSendStr, "");
					} else {
						Toast.makeText(ShareSongActivity.this, "请先安装腾讯微博客户端", Toast.LENGTH_SHORT) .show();
					}
					break;
				case 2:
					// WeixinUtil rows send the song name as title with empty text instead of
					// mSendStr. The last argument is true here and false in the next row, the only
					// difference between them.
					WeixinUtil.shareText(getBaseContext(), mSong, "", mImageBitmap, true);
					break;
				case 3:
					WeixinUtil.shareText(getBaseContext(), mSong, "", mImageBitmap, false);
					break;
				}
			}
		});
		mImgLogo = (ImageView) findViewById(R.id.share_img);
	}

	/**
	 * Builds rows the same way as ShareActivity's adapter: position picks label and icon, and
	 * reused views are refilled.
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

	public static void startActivity(Activity activity, String song) {
		Intent intent = new Intent(activity, ShareSongActivity.class);
		intent.putExtra(KEY_SONGS, song);
		activity.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Clears the view before recycling; the checks mean nothing happens when no image is
			// held.
			if (mImageBitmap != null && !mImageBitmap.isRecycled()) {
				mImgLogo.setImageBitmap(null);
				mImageBitmap.recycle();
				mImageBitmap = null;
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
