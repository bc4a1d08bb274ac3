package com.fennelin.music.fragment.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.Fennelin;
import com.fennelin.music.R;
import com.fennelin.music.activity.DownloadActivity;
import com.fennelin.music.activity.FollowerActivity;
import com.fennelin.music.activity.LoginActivity;
import com.fennelin.music.activity.MessageActivity;
import com.fennelin.music.activity.MyAccountActivity;
import com.fennelin.music.activity.MyCardActivity;
import com.fennelin.music.activity.ParticipationActivity;
import com.fennelin.music.activity.RecentPlayActivity;
import com.fennelin.music.activity.RockActivity;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.api.MessageHttpApi;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.download.DownloadEngine;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.utils.UserUtils;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;
import com.umeng.analytics.MobclickAgent;

public class UserFragment extends BaseFragment {
	private TextView mTvDownloadTips, mTvDownloadCount, mTvNickName, mTvSignature, mTvMessageCount;
	private ImageView mImgUserLogo;
	private View mReDownload;
	public View mViewLogin, mReRecenPlay, mReFollowerSong, mReParticipationSong, mReRock,mReMyCard;
	private ImageButton mBtnMessage;
	private Handler mHandler = new Handler();
	private ImageFetcher mImageFetcher;
        
	public UserFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View userView = inflater.inflate(R.layout.fragment_user, null);
		initUI(userView);
		return userView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initImageLoad();
		initData(true);
		getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter("com.receivre.action.refresh.userinfo"));
	}

	public void initUI(View view) {

		mReDownload = view.findViewById(R.id.reDownload);
		mTvDownloadTips = (TextView) view.findViewById(R.id.tvDownloadTips);
		mTvDownloadCount = (TextView) view.findViewById(R.id.tvDownloadCount);
		mTvNickName = (TextView) view.findViewById(R.id.tvNickName);
		mImgUserLogo = (ImageView) view.findViewById(R.id.imgUserLogo);
		mTvSignature = (TextView) view.findViewById(R.id.tvSignature);
		mReRecenPlay = view.findViewById(R.id.reRecenPlay);
		mReFollowerSong = view.findViewById(R.id.reFollowerSong);
		mReParticipationSong = view.findViewById(R.id.reParticipationSong);
		mReRock = view.findViewById(R.id.reRock);
		mViewLogin = view.findViewById(R.id.viewLogin);
		mReMyCard = view.findViewById(R.id.reMyCard);
		mBtnMessage = (ImageButton)view.findViewById(R.id.btnMessage);
		mTvMessageCount = (TextView)view.findViewById(R.id.tvMessageCount);
		
		mReDownload.setOnClickListener(mOnClickListener);
		mReRecenPlay.setOnClickListener(mOnClickListener);
		mReFollowerSong.setOnClickListener(mOnClickListener);
		mReParticipationSong.setOnClickListener(mOnClickListener);
		mReRock.setOnClickListener(mOnClickListener);
		mReMyCard.setOnClickListener(mOnClickListener);
		mViewLogin.setOnClickListener(mOnClickListener);
		mBtnMessage.setOnClickListener(mOnClickListener);
	
	}

	public void initData(boolean isRequestInfo) {
		downloadDataInit();
		UserInfo userInfo = UserUtils.getUserInfo(getActivity(),false);
		if (userInfo != null) { // 用户已登录，按需请求用户信息并更新UI
			if(isRequestInfo){
				UserUtils.requestUserInfo(getActivity().getApplicationContext(),
						userInfo.getUserId(), false);
			}
			mTvNickName
					.setText(userInfo.getNickName() == null ? "" : userInfo.getNickName());
			if (userInfo.getSignature() == null || userInfo.getSignature().equals("")) {
				mTvSignature.setVisibility(View.GONE);
			} else {
				mTvSignature.setVisibility(View.VISIBLE);
				mTvSignature.setText(userInfo.getSignature());
			}
			if (userInfo.getPicUrl() == null || userInfo.getPicUrl().equals("")) {
			} else {
				mImageFetcher.loadImage(userInfo.getPicUrl(), mImgUserLogo);
			}
		} else {
			mImgUserLogo.setImageResource(R.drawable.icon_user_default);
			mTvSignature.setVisibility(View.GONE);
			mTvNickName.setText("点击登录");
		}
	}

	public void initMessage(){
		UserInfo userInfo = UserUtils.getUserInfo(getActivity(),false);
		if (userInfo != null) { // 用户已登录，请求未读消息数
			MessageHttpApi.requestsMessageCount(getActivity(), userInfo.getUserId(), 
					mOnMessageCountRequestListener);
		}
	}
	
	/**
	 * 初始化图片下载器
	 */
	public void initImageLoad() {
		if (mImageFetcher == null) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),"images");
			cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
			cacheParams.setMemCacheSizePercent(0.25f);
			mImageFetcher = new ImageFetcher(getActivity(), 400, 400);
			mImageFetcher.setLoadingImage(R.drawable.icon_user_default);
			mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		}
	}
	/**
	 * 初始化下载数据
	 */
	public void downloadDataInit() {
		if (Fennelin.getNewDownLoadCount() > 0) {
			mTvDownloadTips.setVisibility(View.VISIBLE);
			mTvDownloadTips.setText(Fennelin.getNewDownLoadCount() + "");
		} else {
			mTvDownloadTips.setVisibility(View.GONE);
		}
		if (DownloadEngine.getDownloadedFiles() != null) {
			mTvDownloadCount.setText(DownloadEngine.getDownloadedFiles().size() + "");
		}
	}
	

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.viewLogin:// 点击标题栏登录
				if ( UserUtils.getUserInfo(getActivity(),false) != null) { // 用户登陆
					Intent intent = new Intent(getActivity(), MyAccountActivity.class);
					startActivity(intent);
				} else { // 跳转到登录页面
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.btnMessage:
				MessageActivity.startActivity(getActivity());
				break;
			case R.id.reDownload: // 下载管理
				Fennelin.setNewDownLoadCount(0);
				mTvDownloadTips.setVisibility(View.GONE);
				Intent intent = new Intent(getActivity(),DownloadActivity.class);
				startActivity(intent);
				break;
			case R.id.reRecenPlay:// 最近播放
				Intent recenPlay = new Intent(getActivity(),RecentPlayActivity.class);
				startActivity(recenPlay);
				break;
			case R.id.reMyCard: //我的歌名片
				if ( UserUtils.getUserInfo(getActivity(),true) != null) { 	// 判断用户是否登录
					MyCardActivity.startActivity(getActivity()); 
					//友盟
					MobclickAgent.onEvent(getActivity(), KeyConstants.Umeng.umeng_my_card);
				}
				break;
			case R.id.reFollowerSong: // 关注的人动态
				if ( UserUtils.getUserInfo(getActivity(),true) != null) { 	// 判断用户是否登录
					Intent follwerSong = new Intent(getActivity(),FollowerActivity.class);
					startActivity(follwerSong);
				}
				break;
			case R.id.reParticipationSong: // 参与互动的
				if ( UserUtils.getUserInfo(getActivity(),true) != null) { 	// 判断用户是否登录
					Intent participationSong = new Intent(getActivity(),ParticipationActivity.class);
					startActivity(participationSong);
				}
				break;
			case R.id.reRock: // 找知音
				if ( UserUtils.getUserInfo(getActivity(),true) != null) { 	// 判断用户是否登录
					Intent rock = new Intent(getActivity(),RockActivity.class);
					startActivity(rock);
				}else{
					Toast.makeText(getActivity(), "登录后才能使用找知音功能！", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		downloadDataInit();
		if(UserUtils.getUserInfo(getActivity(),false)==null){
			mBtnMessage.setVisibility(View.GONE);
			mTvMessageCount.setVisibility(View.GONE);
		}else{
			mBtnMessage.setVisibility(View.VISIBLE);
			initMessage();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}catch(Exception e){
		}
		if(mImageFetcher != null){
			mImageFetcher.closeCache();
		}
	};
	
	 public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				initData(false);
			}
		};
		
		/**
		 * 获取消息数的请求监听
		 */
		public OnRequestListener mOnMessageCountRequestListener = new OnRequestListener() {

			@Override
			public void onResponse(String url, final int state, final Object result, int event) {
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (!isAdded()) return;
						if(state == 1 && result != null){
							String count = (String) result;
							if(!count.equalsIgnoreCase("0")){
								mTvMessageCount.setVisibility(View.VISIBLE);
								mTvMessageCount.setText(count);
							} else {
								mTvMessageCount.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		};
}
