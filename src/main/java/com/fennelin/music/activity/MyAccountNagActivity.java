/*
 * Profile screen shown after registration that keeps the user on it until every item has been
 * changed. It shares the layout and the avatar pick, crop and upload path of the plain account
 * screen, and adds a tip naming the generated nickname. A four-slot completion map tracks the
 * items: the avatar callback marks slot 0, and the settings screens, launched for result, mark the
 * slot named by their "num" extra. The back key is swallowed, so the header's 完成 button is the
 * only exit, and it finishes only when all four slots are marked.
 */
package com.fennelin.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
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

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * 我的账户,必须在这里修改资料方能退出去
 *
 */
public class MyAccountNagActivity extends BaseActivity {

	public View mViewNick, mViewSex, mViewSignature, mViewLogo;
	public ImageView mImgAvatar;
	public TextView mTvNick, mTvSex, mTvSignature;
	private ImageFetcher mImageFetcher;
	public TextView mTvTips;
	/**
	 * MessageFormat replaces {0} with the nickname in initData; for example, nickname "abc" gives
	 * …昵称“abc”….
	 */
	private String mStrTips = "注册成功，系统已自动生成昵称“{0}”，建议修改昵称并完善其它资料。";
	private UserInfo mUserInfo;
	public static int mOuputX = 400;
	public static int mOuputY = 400;
	public Avatar mAvatar;
	/**
	 * Slot keys 0 to 3 hold 0 while pending and 1 once done; slot 0 is the avatar.
	 */
	private HashMap<Integer, Integer> mIsFinishMap = new HashMap<Integer, Integer>();

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.viewNick:
				// Launched for result so the returned intent's "num" extra can mark this item's
				// slot.
				startActivityForResult(SettingNickActivity.class);
				break;
			case R.id.viewSex:
				startActivityForResult(SettingSexActivity.class);
				break;
			case R.id.viewSignature:
				startActivityForResult(SettingSignatureActivity.class);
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
		
		mAvatar = new Avatar(MyAccountNagActivity.this, mOuputX, mOuputY, true);
		
		// Seeds all four slots with 0 so the completion check always finds a value; unboxing a
		// missing key would throw.
		for (int i = 0 ; i < 4 ; i++) {
			mIsFinishMap.put(i, 0);
		}

		initUI();
		initImageLoad();
		initHeader();
		initData(true);
		
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.receivre.action.refresh.userinfo"));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean exit;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exit = true;
			break;
		default:
			exit = super.onKeyDown(keyCode, event);
			break;
		}
		return exit;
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

		mTvTips = (TextView) findViewById(R.id.tvTips);
		// The tips row is made visible only on this screen; its text is set in initData.
		mTvTips.setVisibility(View.VISIBLE);
		
		mViewNick.setOnClickListener(mOnClickListener);
		mViewSex.setOnClickListener(mOnClickListener);
		mViewSignature.setOnClickListener(mOnClickListener);
		mViewLogo.setOnClickListener(mOnClickListener);
	}

	public void initData(boolean refreshImage) {
		mUserInfo = UserUtils.getUserInfo(this, false);
		if (mUserInfo != null) {
			mTvNick.setText(mUserInfo.getNickName());
			mTvSex.setText(mUserInfo.isSex() ? "女" : "男");
			if (!mUserInfo.getSignature().equals("")) {
				mTvSignature.setText(mUserInfo.getSignature());
			}

			if (mUserInfo.getPicUrl() != null && !mUserInfo.getPicUrl().equals("") && refreshImage) {
				mImageFetcher.loadImage(mUserInfo.getPicUrl(), mImgAvatar);
			}

			// Runs again on each refresh broadcast, so the tip always shows the current nickname.
			mTvTips.setText(MessageFormat.format(mStrTips, mUserInfo.getNickName()));
		}
	}

	public void initHeader() {
		Header mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("完善资料", false);
			// The header has no back button, which matches the swallowed back key.
			mHeader.removeLeftBtn();
			mHeader.setRightBtn(R.drawable.btn_blue_selector, "完成", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks the slots in order and stops at the first pending one; for example,
					// flags {1,1,0,1} show the toast at slot 2 and keep the screen open.
					for (int i = 0 ; i < 4 ; i++) {
						if (mIsFinishMap.get(i) == 0) {
							Toast.makeText(MyAccountNagActivity.this, "还有资料没有完善哦", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					finish();
				}
			});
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
		if (mAvatar != null)  {
			mAvatar.onPhotoForResult(requestCode, data, new Avatar.OnAvatarCallBack () {
				@Override
				public void avatarData(Bitmap decodeFile, String filePath) {
					if (decodeFile != null) {
						Bitmap tmpBitmap = BitmapUtil.ovalBitmap(decodeFile, mImgAvatar);
						mAvatarPath = CommonUtils.getLocalCache() + "/" + "upload.png";
						BitmapUtil.saveBitmap(mAvatarPath, tmpBitmap,80,Bitmap.CompressFormat.PNG);
						mImgAvatar.setImageBitmap(tmpBitmap);
						uploadAvatar(mAvatarPath);
						// Slot 0 is marked once the picture is saved and shown, before the
						// upload's outcome is known, and a failed upload does not clear it.
						mIsFinishMap.put(0, 1);
					}
				}
			});
		}
		
		// Runs after the Avatar step for every result: any OK result carrying data marks the slot
		// given by its "num" extra.
		if (data != null && resultCode == RESULT_OK) {
			int num = data.getIntExtra("num", -1);
			mIsFinishMap.put(num, 1);
		}
	}
	
	private String mAvatarPath = "";

	/**
	 * The URL is built from the IMEI and user id, and only state 1 with the string "true" triggers
	 * a user-info request; every other outcome calls uploadFailDipose.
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
		// The UI work is posted to the main-thread handler and skipped once the activity is
		// finishing.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!MyAccountNagActivity.this.isFinishing()) {
					Toast.makeText(MyAccountNagActivity.this.getApplicationContext(), "上传头像失败,请重试",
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

	public Handler mHandler = new Handler() {
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistration is wrapped so that an exception from it cannot stop the image cache from
		// being closed.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
	}
}
