/*
 * Shows the screen for a local media scan: it inflates the scan layout, spins a progress image,
 * registers itself as the ScanEngine listener and, once the activity exists, starts a quick scan
 * on a worker thread unless the shared flag says one is already running. Engine callbacks post
 * their view updates through mHandler: each scanned file name is shown, and on completion UserData
 * records that local data is saved, the song count is shown, and three seconds later LocalFragment
 * replaces this screen. Destroying the fragment unregisters it, drops posted work and clears the
 * flag.
 */
package com.fennelin.music.fragment.local;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.R;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.fragment.LocalContainerFragment;
import com.fennelin.music.para.UserData;
import com.fennelin.music.scan.IMediaScannerListener;
import com.fennelin.music.scan.ScanEngine;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;

/**
 * 开始扫描界面,
 */
@SuppressLint("ValidFragment")
public class ScanFragment extends BaseFragment implements
		IMediaScannerListener{
	/**
	 * Shared by every instance. It is set before a scan starts and cleared when the engine reports
	 * completion, when no scan can start or when the instance is destroyed (its scan then reports
	 * to no one), so an instance shown again will not start another scan while one is still
	 * running.
	 */
	private static boolean isScaning = false;
	private Animation mAnimation;
	/**
	 * Bound to the looper of the thread that constructs the fragment; every view change from scan
	 * callbacks is posted here, and onDestroy removes all of it.
	 */
	public Handler mHandler = new Handler();
	
	private TextView mTvDirectory;//扫描到的文件名字
	private TextView mTvTips;//提示用户操作
	private ImageView mImgProgress;
	private ImageView mImgScanEnd;
	private View mReScaning;
	/**
	 * Owner whose child fragment manager hosts this screen in R.id.container; completion replaces
	 * this fragment there.
	 */
	private LocalContainerFragment mLocalContainerFragment;
	
	public ScanFragment(LocalContainerFragment fragment){
		mLocalContainerFragment = fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scan, null);
		initUI(view);
		// Done here, before onActivityCreated can start a scan, so that scan's callbacks have a
		// receiver from its start.
		ScanEngine.newInstance().setmMediaScannerListener(this);
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is set on the lifecycle thread before the worker starts, so an instance created
		// meanwhile sees it and only shows progress.
		if(!isScaning){
			isScaning = true;
			autoScan();
		}
		initHeader();
	}
	
	public void initHeader(){
		Header header = getHeaderView();
		if (header != null) {
			header.setTitle(getString(R.string.local_music).toString(), false);
			header.removeLeftBtn();
		}
	}
	
	public void initUI(View view){
		mTvDirectory = (TextView) view.findViewById(R.id.tvDirectory);
		mTvTips = (TextView) view.findViewById(R.id.tvTips);
		mImgProgress = (ImageView) view.findViewById(R.id.imgProgress);
		mImgScanEnd = (ImageView) view.findViewById(R.id.imgScanEnd);
		mReScaning = view.findViewById(R.id.reScaning);
		mImgProgress.startAnimation(getProgressAnimation());
	}
	
	public void autoScan() {
		// Without a usable SD card no scan starts, so the flag is reset at once and a later
		// instance may try again.
		if (CommonUtils.isSDCardAvailable()) {
			// quickScan runs off the main thread, so its listener callbacks may arrive off it;
			// hence every view update below goes through mHandler.
			new Thread() {
				public void run() {
					ScanEngine.newInstance().quickScan();
				};
			}.start();
		} else {
			CommonUtils.showToast(getActivity(), "当前SD卡不可用", Toast.LENGTH_SHORT);
			isScaning = false;
		}
	}

	/**
	 * Progress counts are ignored; only scanned file names and the final total reach the screen.
	 */
	@Override
	public void onScanningMediaCountChanged(int maxLen, int currLen,
			int songNum) {
	}

	@Override
	public void onScanMediaAllCompleted(final int songNum) {
		UserData.getInstence().setSavedLocalMsg(true);
		isScaning = false;
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mReScaning.setVisibility(View.GONE);
				mImgScanEnd.setVisibility(View.VISIBLE);
				mTvTips.setText("重新扫描手机里的歌曲,或者去乐库下载自己喜欢的歌曲.");
				// Example: songNum 0 shows the empty message, while songNum 12 shows the finished
				// text with 12 in it.
				if(songNum == 0){
					mTvDirectory.setText("没有歌曲");	
				}else{
					mTvDirectory.setText("扫描完成,共发现"+ songNum +"首歌");
				}
			}
		});
		
		// The 3000 ms delay leaves the result visible before the swap; commitAllowingStateLoss
		// lets the replacement go ahead even if the activity saved its state during the wait,
		// though that change may then be lost on restore.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(mLocalContainerFragment != null){
					mLocalContainerFragment.getChildFragmentManager().beginTransaction().replace(R.id.container, new LocalFragment(), LocalContainerFragment.TAG_LOCAL_FRAGMENT).commitAllowingStateLoss();
				}
				
				if(mAnimation != null){
					mAnimation = null;
					mImgProgress.setAnimation(null);
					mImgProgress.clearAnimation();
					mImgProgress = null;
				}
			}
		}, 3000);
	}

	@Override
	public void onScanMediaBegin() {
	}

	@Override
	public void onScanFileName(final String fileName) {
		mHandler.post(new Runnable() {
			public void run() {
				if(mTvDirectory != null){
					mTvDirectory.setText(fileName);	
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A scan that ends later no longer reaches this gone fragment, nor does its switch to the
		// list; the next instance scans again.
		ScanEngine.newInstance().setmMediaScannerListener(null);
		// Also drops work already posted, such as a delayed swap queued by a scan that finished
		// within the last three seconds.
		mHandler.removeCallbacksAndMessages(null);
		isScaning = false;
	}
}
