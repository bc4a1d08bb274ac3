/*
 * Runs the song-scan screen: the "scan my phone" button opens ScanSelectedActivity for a result,
 * and the returned code picks either a full quick scan or a folder scan using the "mediaPaths"
 * extra. Each scan runs on a new thread and reports back through the IMediaScannerListener
 * callbacks, which post their UI changes through mHandler. The static mIsScaning flag blocks a
 * second scan while one is running. It is cleared when the scan completes, or at once if the SD
 * card is not available.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.para.UserData;
import com.fennelin.music.scan.IMediaScannerListener;
import com.fennelin.music.scan.ScanEngine;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;

public class ScanMusicActivity extends BaseActivity implements IMediaScannerListener {
	
	/**
	 * Static, so its value is shared by every instance of this screen. It is set before a scan
	 * thread starts and cleared in onScanMediaAllCompleted or on the SD-card failure paths.
	 */
	private static boolean mIsScaning = false;
	

	/**
	 * Result codes that ScanSelectedActivity sends back: 5 asks for a full scan, 6 for a scan of
	 * chosen folders.
	 */
	public static final int RESULT_ALL_SCAN = 5;
	public static final int RESULT_CUSTOM_SCAN = 6;
	
	private TextView mTvDirectory;
	
	private TextView mTvTips;
	
	
	private ImageView mImgProgress;
	
	private ImageView mImgScanEnd;
	
	private View mReScaning;
	
	//开始扫描自己手机
	private Button mBtnScanMyPhone;
	
	//开始扫描订货机
	private Button mBtnScanOrderPhone;
	
	//显示扫描结果
	private Button mBtnResultScanOrderPhone;
	
	//结束
	private Button mBtnEnd;
	
	// 显示扫描结果的view
	private View mViewScanResult;

	//扫描界面
	private View mViewConten;
	
	private TextView mTvResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_music_layout);
		
		initUI();
		
		initHeader();
		
		// Registers this screen as the scanner listener before any scan can start. The custom-scan
		// thread registers it again just before dirScan.
		ScanEngine.newInstance().setmMediaScannerListener(this);
	}
	
	public void initUI(){
		mTvDirectory = (TextView) findViewById(R.id.tvDirectory);
		
		mTvTips = (TextView) findViewById(R.id.tvTips);
		
		mImgProgress = (ImageView) findViewById(R.id.imgProgress);
		
		mImgScanEnd = (ImageView) findViewById(R.id.imgScanEnd);

		
		mReScaning = findViewById(R.id.reScaning);
		
		mBtnScanOrderPhone = (Button) findViewById(R.id.btnScanOrderPhone);
		
		mBtnScanMyPhone = (Button) findViewById(R.id.btnScanMyPhone);
		
		mTvResult = (TextView) findViewById(R.id.tvResult);
		
		mBtnResultScanOrderPhone = (Button) findViewById(R.id.btnResultScanOrderPhone);
		
		mBtnEnd = (Button) findViewById(R.id.btnEnd);

		mViewScanResult = findViewById(R.id.viewScanResult);
		
		mViewConten = findViewById(R.id.viewConten);
		mBtnScanMyPhone.setOnClickListener(mOnClickListener);
		mBtnScanOrderPhone.setOnClickListener(mOnClickListener);
		mBtnResultScanOrderPhone.setOnClickListener(mOnClickListener);
		mBtnEnd.setOnClickListener(mOnClickListener);
	}
	
	public void initHeader(){
		Header header = (Header) findViewById(R.id.header);
		header.removeRightBtn();
		header.setTitle("扫描歌曲", false);
		header.setLeftBtn(R.drawable.back_selector, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only resultCode is checked; requestCode is ignored. Any code other than 5 or 6 does
		// nothing.
		if(resultCode == RESULT_ALL_SCAN){
			if(!mIsScaning){
				mIsScaning = true;
				isShowLoadingUI(true);
				autoScan();
			}
		}
		else if(resultCode == RESULT_CUSTOM_SCAN )
		{
			if(!mIsScaning){
				mIsScaning = true;
				isShowLoadingUI(true);
				// Reads the folder list from the returned Intent, so for code 6, data and its
				// extras must be non-null.
				final String[] mediaPaths = data.getExtras().getStringArray("mediaPaths");
				if (CommonUtils.isSDCardAvailable()){
					// The scan runs off the main thread. Progress comes back only through the
					// listener callbacks below.
					new Thread(){
						public void run() {
							ScanEngine.newInstance().setmMediaScannerListener(ScanMusicActivity.this);
							ScanEngine.newInstance().dirScan(mediaPaths);							
						}
					}.start();
				}else{
					CommonUtils.showToast(this, "当前SD卡不可用", Toast.LENGTH_SHORT);
					mIsScaning = false;
					isShowLoadingUI(false);
				}
			}
		}
	}
	
	/**
	 * Callers set mIsScaning and show the loading UI first. If the SD card is unavailable, this
	 * shows a toast and undoes both.
	 */
	public void autoScan(){
		if (CommonUtils.isSDCardAvailable()){
			new Thread(){
				public void run() {
					ScanEngine.newInstance().quickScan();					
				}		
			}.start();
		}else{
			CommonUtils.showToast(this, "当前SD卡不可用", Toast.LENGTH_SHORT);
			mIsScaning = false;
			isShowLoadingUI(false);
		}
	}
	
	/**
	 * Passing true shows the spinning progress and hides both scan buttons. Passing false only
	 * swaps the progress image for the end image and does not bring the buttons back.
	 */
	public void isShowLoadingUI(boolean isShow){
		if(isShow){
			mReScaning.setVisibility(View.VISIBLE);
			mImgScanEnd.setVisibility(View.GONE);
			mImgProgress.startAnimation(getProgressAnimation());
			
			mBtnScanMyPhone.setVisibility(View.GONE);
			mBtnScanOrderPhone.setVisibility(View.GONE);
			
			//正在扫描
			mTvTips.setVisibility(View.VISIBLE);
		}else{
			mReScaning.setVisibility(View.GONE);
			mImgScanEnd.setVisibility(View.VISIBLE);
			mImgProgress.setAnimation(null);

		}
		
	}
	
	/**
	 * The two CaptureActivity buttons start it without waiting for a result. Only btnScanMyPhone
	 * uses startActivityForResult, and that result is what reaches onActivityResult.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			switch (v.getId()) {
			case R.id.btnScanOrderPhone:
				Intent i = new Intent(ScanMusicActivity.this,CaptureActivity.class);
				startActivity(i);
				break;
			case R.id.btnScanMyPhone:
				Intent intent = new Intent(ScanMusicActivity.this, ScanSelectedActivity.class);
				startActivityForResult(intent, 0);
				break;
			case R.id.btnResultScanOrderPhone:
				Intent i1 = new Intent(ScanMusicActivity.this,CaptureActivity.class);
				startActivity(i1);
				break;
			case R.id.btnEnd:
				finish();
				break;
				
			default:
				break;
			}

		}
	};
	
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from scan
	 * callbacks run on the UI thread.
	 */
	public Handler mHandler = new Handler();
	
	public void onScanMediaBegin() {
		
	}

	@Override
	public void onScanningMediaCountChanged(final int size, final int i, final int songNum) {
	}

	/**
	 * Called from the scanning thread for each file. The text update is posted, and the null check
	 * covers a call made before initUI has run.
	 */
	public void onScanFileName(final String fileName) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				if(mTvDirectory != null)
					mTvDirectory.setText(fileName);
				
			}
		});
	}

	@Override
	public void onScanMediaAllCompleted(final int songNum) {
		// The flag is cleared on the calling thread before the UI is updated, so a new scan can
		// start as soon as this runs.
		this.mIsScaning = false;
		UserData.getInstence().setSavedLocalMsg(true);
		mHandler.post(new Runnable(){
			public void run() {
				mViewConten.setVisibility(View.GONE);
				mViewScanResult.setVisibility(View.VISIBLE);
				mTvResult.setSingleLine(false);
				
				mReScaning.setVisibility(View.GONE);
				mImgScanEnd.setVisibility(View.VISIBLE);
				
				//重新扫描
				mTvTips.setText("重新扫描手机里的歌曲,或者去乐库下载自己喜欢的歌曲.");
				
				// When songNum is 0, the result says no songs; for example, 12 gives the message
				// with the count 12.
				if(songNum == 0)
					mTvResult.setText("没有歌曲");
				else
					mTvResult.setText("扫描完成,共发现"+ songNum +"首歌。已自动添加到本地列表");
				
				// Broadcasts this action so that other parts of the app listening for it can
				// refresh the local list.
				ScanMusicActivity.this.sendBroadcast(new Intent( "action_receivce_refresh" ));
			}
		});
		
	}
}
