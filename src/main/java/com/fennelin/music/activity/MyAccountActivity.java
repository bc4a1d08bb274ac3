/*
 * Shows the signed-in user's nickname, sex, signature and avatar, and lets each row open an
 * editing screen. The text comes from UserUtils.getUserInfo and is reloaded whenever the
 * refresh-userinfo broadcast registered in onCreate arrives. A new avatar is chosen through
 * Avatar's gallery or camera picker. It is cut to an oval, saved as upload.png in the local cache,
 * shown at once and uploaded, and a successful upload asks UserUtils for fresh user info. A failed
 * upload posts a toast and a default image through mHandler, and onDestroy unregisters the
 * receiver and closes the image cache.
 */
package com.fennelin.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.crop.Avatar;
import com.fennelin.music.crop.BitmapUtil;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.CustomDialog;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.UploadRequest;
import com.encore.libs.http.UploadUtil;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;

/**
 * 我的账户
 */
public class MyAccountActivity extends BaseActivity {

	public View mViewNick, mViewSex, mViewSignature, mViewLogo;
	public ImageView mImgAvatar;
	public TextView mTvNick, mTvSex, mTvSignature;
	private ImageFetcher mImageFetcher;
	private UserInfo mUserInfo;
	/**
	 * One size serves both the Avatar crop and the ImageFetcher, so picked and downloaded avatars
	 * target the same 400x400 box.
	 */
	public static int mOuputX = 400;
	public static int mOuputY = 400;
	public Avatar mAvatar;

	/**
	 * The nick, sex and signature rows open their settings screens without waiting for a result;
	 * this screen's text changes only when mBroadcastReceiver calls initData.
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.viewNick:
				startActivity(SettingNickActivity.class);
				break;
			case R.id.viewSex:
				startActivity(SettingSexActivity.class);
				break;
			case R.id.viewSignature:
				startActivity(SettingSignatureActivity.class);
				break;
			case R.id.viewLogo:
				// 修改头像
				showSettingLogoDialog();
				break;
			default:
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		
		mAvatar = new Avatar(MyAccountActivity.this, mOuputX, mOuputY, true);
		
		initUI();
		// Must run before initData(true), which calls mImageFetcher.loadImage when the user has a
		// picture URL.
		initImageLoad();
		initHeader();
		initData(true);
		
		// Each matching broadcast calls initData(false), which refreshes the text but keeps the
		// avatar currently shown.
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.receivre.action.refresh.userinfo"));
	}


	public void initUI() {
		mViewNick = findViewById(R.id.viewNick);
		mViewSex = findViewById(R.id.viewSex);
		mViewSignature = findViewById(R.id.viewSignature);
		mViewLogo = findViewById(R.id.viewLogo);


		mImgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		mTvNick = (TextView) findViewById(R.id.tvNick);
		mTvSex = (TextView) findViewById(R.id.tvSex);
		mTvSignature = (TextView) findViewById(R.id.tvSignature);

		mViewNick.setOnClickListener(mOnClickListener);
		mViewSex.setOnClickListener(mOnClickListener);
		mViewSignature.setOnClickListener(mOnClickListener);
		mViewLogo.setOnClickListener(mOnClickListener);
	}

	/**
	 * refreshImage is true only from onCreate, so a broadcast refresh leaves a just-picked local
	 * bitmap in place; if no user info is returned, nothing on screen changes.
	 */
	public void initData(boolean refreshImage) {
		mUserInfo = UserUtils.getUserInfo(this, false);
		if (mUserInfo != null) {
			mTvNick.setText(mUserInfo.getNickName());
			// isSex() true shows 女 (female), false shows 男 (male).
			mTvSex.setText(mUserInfo.isSex() ? "女" : "男");
			if (!mUserInfo.getSignature().equals("")) {
				mTvSignature.setText(mUserInfo.getSignature());
			}

			if (mUserInfo.getPicUrl() != null && !mUserInfo.getPicUrl().equals("") && refreshImage) {
				mImageFetcher.loadImage(mUserInfo.getPicUrl(), mImgAvatar);
			}
		}
	}

	public void initHeader() {
		Header mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("我的帐号", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
			mHeader.removeRightBtn();
		}
	}

	public void initImageLoad() {

		if (mImageFetcher == null) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "images");
			cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
			cacheParams.setMemCacheSizePercent(0.25f);
			mImageFetcher = new ImageFetcher(this, mOuputX, mOuputY);
			mImageFetcher.setLoadingImage(R.drawable.icon_user_default);
			mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		}
	}

	/**
	 * Each button starts its picker and then dismisses the dialog; the chosen image comes back
	 * through onActivityResult.
	 */
	public void showSettingLogoDialog() {
		final CustomDialog customDialog = new CustomDialog(this, R.style.theme_dialog);
		customDialog.setMessage("更改头像");
		customDialog.setLeftBtn("本地相册", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAvatar.openPhoto();
				customDialog.dismiss();
			}
		});
		customDialog.setRightBtn("手机拍摄", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAvatar.openCamera();
				customDialog.dismiss();
			}
		});
		customDialog.showDialog();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to Avatar with its requestCode; only a non-null bitmap in the
		// callback leads to saving, preview and upload.
		if (mAvatar != null)  {
			mAvatar.onPhotoForResult(requestCode, data, new Avatar.OnAvatarCallBack () {
				@Override
				public void avatarData(Bitmap decodeFile, String filePath) {
					if (decodeFile != null) {
						Bitmap tmpBitmap = BitmapUtil.ovalBitmap(decodeFile, mImgAvatar);
						// The name is fixed, so each new avatar overwrites the previous upload.png
						// before it is sent.
						mAvatarPath = CommonUtils.getLocalCache() + "/" + "upload.png";
						BitmapUtil.saveBitmap(mAvatarPath, tmpBitmap,80,Bitmap.CompressFormat.PNG);
						mImgAvatar.setImageBitmap(tmpBitmap);
						// The preview is set before the upload; a later failure replaces it with
						// icon_account_default.
						uploadAvatar(mAvatarPath);
					}
				}
			});
		}
	}
	
	
	private String mAvatarPath = "";
	
	/**
	 * Builds the URL from the device IMEI and user id and does nothing when no user info is
	 * loaded. Only state 1 with the string "true" counts as success; any other state, a null or
	 * non-string response, or another string goes to uploadFailDipose.
	 */
	public void uploadAvatar(final String uploadFilePath) {

		if (mUserInfo != null) {
			String url = CommonUtils.getUploadAvatarUrl(
					CommonUtils.getIMEI(getApplicationContext()), mUserInfo.getUserId());

			UploadRequest request = new UploadRequest();
			request.setUrl(url);
			request.setUploadFilePath(uploadFilePath);
			request.setOnRequestListener(new OnRequestListener() {

				@Override
				public void onResponse(String url, int state, Object response,
						int type) {
					// state 1 means the upload succeeded
					if (state != 1 || response == null
							|| !(response instanceof String)) {
						uploadFailDipose();
						return;
					}

					if (((String) response).equals("true")) {
						UserUtils.requestUserInfo(getApplicationContext(),
								mUserInfo.getUserId(), false);
					} else {
						uploadFailDipose();
					}
				}
			});

			UploadUtil.startUploadFile(getApplicationContext(), request);
		}
	}

	public void uploadFailDipose() {
		// Posting through mHandler runs the toast and image reset on the main looper, and the
		// isFinishing check skips them once the activity is closing.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!MyAccountActivity.this.isFinishing()) {
					Toast.makeText(MyAccountActivity.this.getApplicationContext(), "上传头像失败,请重试",
							Toast.LENGTH_LONG).show();
					mImgAvatar.setImageResource(R.drawable.icon_account_default);
				}
			}
		});
	}

	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initData(false);
		}
	};

	/**
	 * Built in a field initializer while the activity is created, so it is bound to the main
	 * thread's looper.
	 */
	public Handler mHandler = new Handler() {
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
	}
}
