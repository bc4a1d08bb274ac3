/*
 * Shows a share screen with a QR code that encodes the device model and IMEI, plus the song count,
 * total music size and storage use. Work runs as a chain of callbacks: onCreate shows a loading
 * view and calls getAllMusic. The local music list then goes to uploadAllMusic, and only a
 * successful upload reaches initData. initData waits for layout, then builds the QR bitmap on a
 * worker thread and posts it back through mHandler. The share button does nothing until both
 * mTdcBitmap and mMusicInfos are set.
 */
package com.fennelin.music.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.para.Env;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UploadMusic;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.OnRequestListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;
import java.util.List;

public class TwoDcShare extends BaseActivity {

	private SeekBar mSeekBar;
	private TextView mTextView01;
	private TextView mTextView02;
	private ImageView mImgTwoDc;
	private Bitmap mTdcBitmap;
	private View mLoadingView;
	private View mParentView;
	
	/**
	 * Replaced on every getAllMusic callback; it stays null until the first callback, which is why
	 * the share button and initData check it.
	 */
	public List<MusicInfo> mMusicInfos;
	/**
	 * Starting QR size, overwritten with the image view's measured width and height before the
	 * code is encoded.
	 */
	private int QR_WIDTH = 500;
	private int QR_HEIGHT = 500;
	/**
	 * Opaque black in ARGB; unset modules are written as opaque white (0xffffffff).
	 */
	private static final int BLACK = 0xff000000;
	private Header mHeader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twodc_layout);
		
		mTextView01 = (TextView) findViewById(R.id.textView01);
		mTextView02 = (TextView) findViewById(R.id.textView02);
		
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mImgTwoDc = (ImageView) findViewById(R.id.imgTwoDc);
		mLoadingView = findViewById(R.id.loadingView);
		mParentView = findViewById(R.id.parentView);
		// The content stays hidden behind the loading view until the upload callback swaps them,
		// whatever its outcome.
		mLoadingView.setVisibility(View.VISIBLE);
		mParentView.setVisibility(View.GONE);
		setLoadingProgressAnimation(getWindow().getDecorView());
		
		initHeader();
		// Starts the load, upload, then display chain; nothing else on the screen is filled in
		// before it completes.
		getAllMusic();
		
	}
	
	public void initHeader() {
		mHeader = (Header) findViewById(R.id.header);
		mHeader.setTitle("二维码分享", false);
		mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
		mHeader.setRightBtn(R.drawable.btn_blue_selector, "分享", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Nothing can be shared before the QR bitmap has been posted back and the music
				// list has arrived.
				if (mTdcBitmap == null || mMusicInfos == null) {
					return;
				}
				
				String musicName = "";
				// At most the first four songs are named, e.g. 10 songs gives 4 names, 2 songs
				// gives 2.
				int size = 4;
				if (mMusicInfos.size() < 4) {
					size = mMusicInfos.size();
				}
				
				for (int i = 0; i < size; i++) {
					MusicInfo info = mMusicInfos.get(i);
					musicName = musicName + "'" +info.getTitle() + "-" + info.getArtist() + "',";
				}
				// Drops the trailing comma, e.g. two songs give "'A-x','B-y'". An empty list
				// leaves lastIndex at -1 and the name stays "".
				int lastIndex = musicName.lastIndexOf(",");
				if (lastIndex >= 0) {
					musicName = musicName.substring(0, lastIndex);
				}
				
				// The count passed is the full list size, not just the number of names included.
				ShareActivity.startActivity(TwoDcShare.this, mTdcBitmap, mMusicInfos.size(), musicName);
				
			}
		});
	}
	
	public void initData() {
		
		long totalSize = CommonUtils.getSDAllSize();
		long freeSize = CommonUtils.getSDFreeSize();
		if (mMusicInfos != null) {
			mTextView01.setText("歌曲"+mMusicInfos.size()+"首 , " + getMusicTotalSize());
		}
		// Integer division, so a totalSize of 32768 shows "32G" and any remainder is truncated.
		mTextView02.setText(Env.getModel() + " , " + "总容量" +totalSize/1024 + "G");
		// Storage use is shown as used/total: progress is total minus free, both cast to int.
		mSeekBar.setMax((int)totalSize);
		mSeekBar.setProgress((int)(totalSize - freeSize));
		// The listener runs after layout, so the image view's width and height are available to
		// size the QR code.
		mImgTwoDc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				new Thread() {
					public void run() {
						super.run();

						// Read off the UI thread; these values feed straight into create2DCode's
						// encode call.
						QR_WIDTH = mImgTwoDc.getWidth();
						QR_HEIGHT = mImgTwoDc.getHeight();
						
						StringBuffer sb = new StringBuffer();
						// QR payload is "<model>_<IMEI>".
						sb.append(Env.getModel()).append("_").append(CommonUtils.getIMEI(getApplicationContext()));
						
						create2DCode(sb.toString());
					};
				}.start();
			}
		});
	}
	
	/**
	 * Sums each song's byte size and divides by 1024 twice, so 5,242,880 bytes gives "5MB";
	 * integer division drops any fraction. The callers only use it once mMusicInfos is non-null.
	 */
	public String getMusicTotalSize() {
		
		long totalSize = 0;
		for (MusicInfo info : mMusicInfos) {
			totalSize += info.getSize();
		}
		
		return totalSize/1024/1024 + "MB";
	}
	
	public void uploadAllMusic() {
		
		UserInfo userInfo = UserUtils.getUserInfo(getApplicationContext(), false);
		// -1 is kept when there is no user info or its id is already -1.
		int userId = -1;
		if (userInfo != null && userInfo.getUserId() != -1) {
			
			userId = userInfo.getUserId();
		}
		
		UploadMusic.uploadMusic(getApplicationContext(), false, userId, new OnRequestListener() {
			@Override
			public void onResponse(String url, final int state, final Object result, int tag) {
				// The upload callback may arrive off the main thread, so all view work is posted
				// to mHandler.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						// Skips view updates once the activity is finishing.
						if (isFinishing()) {
							return;
						}
						mLoadingView.setVisibility(View.GONE);
						mParentView.setVisibility(View.VISIBLE);
						
						// 1: success, 2: timeout
						if (state == 1 && result != null) {
							
							// Only a successful result with a non-null payload fills the labels
							// and builds the QR code; timeouts and failures show a toast and leave
							// the image empty.
							initData();
						} else if (state == 2) {
							Toast.makeText(TwoDcShare.this, "上传音乐超时", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(TwoDcShare.this, R.string.request_fail, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}
	
	
	public void getAllMusic() {
		LocalMusicManager.getInstence().getAllMusic(getApplicationContext(), new OnDataPreparedListener<List<MusicInfo>>() {

			@Override
			public void onDataPrepared(List<MusicInfo> data) {
				
				// The old list is cleared and dropped before the new data replaces it.
				if (mMusicInfos != null) {
					mMusicInfos.clear();
					mMusicInfos = null;
				}
				mMusicInfos = data;
				uploadAllMusic();
			}

		});
	}

	/**
	 * 生成二维码
	 * @param data
	 */
	private void create2DCode(String data) {

		try {
			// Empty or null input encodes nothing and leaves mTdcBitmap null.
			if (data != null && !"".equals(data) && data.length() >= 1) {
				
				Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();  
		        hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); 
				
				// The hint makes ZXing encode the text as UTF-8 at the size taken from the image
				// view.
				BitMatrix matrix = new MultiFormatWriter().encode(data,BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);
				int width = matrix.getWidth();
				int height = matrix.getHeight();
				// Row-major ARGB buffer: module (x, y) lives at y * width + x, e.g. x=3, y=2 in a
				// 500-wide matrix is index 1003.
				int[] pixels = new int[width * height];

				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						if (matrix.get(x, y)) {
							pixels[y * width + x] = BLACK;
						} else {
							pixels[y * width + x] = 0xffffffff;
						}
					}
				}
				
				final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				// The bitmap is built on the worker thread, but the field and image view are only
				// set on the main thread.
				if (mImgTwoDc != null && mHandler != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mTdcBitmap = bitmap;
							mImgTwoDc.setImageBitmap(bitmap);
						}
					});
				}
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created when the activity is constructed, so it posts to the main thread's looper; the
	 * upload callback and the QR builder both rely on this.
	 */
	public Handler mHandler = new Handler();
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// The image view is cleared before recycling so it never draws a recycled bitmap; any
			// exception here is swallowed.
			if (mTdcBitmap != null && !mTdcBitmap.isRecycled()) {
				mImgTwoDc.setImageBitmap(null);
				mTdcBitmap.recycle();
				mTdcBitmap = null;
			}
		} catch (Exception e) {
		}
	}
}
