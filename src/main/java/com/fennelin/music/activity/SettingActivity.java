/*
 * Settings screen that shows the logged-in user's name, two stored playback toggles and links to
 * the account, background and about screens. initUI binds the views and routes every click to the
 * one mOnClickListener. initData then fills the toggles from SPHelper and sets the name and logout
 * button from UserUtils. A receiver registered in onCreate for the user-info refresh action reruns
 * initData, and onDestroy unregisters it. Logging out clears the user, redraws through initData
 * and deletes the LocalMusicManager data.
 */
package com.fennelin.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;

public class SettingActivity extends BaseActivity {

	public View mReAccount;
	public View mReAbout;
	public View mRePlayBackground;
	
	public Button mBtnExitLogin;
	public TextView mTvNickName;
	public ImageView mImgLrcNormallOn;
	public ImageView mImgHeadsetPasue;

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reAccount:
				// The account screen opens only for a logged-in user; otherwise the tap does
				// nothing.
				UserInfo user = UserUtils.getUserInfo(
						getApplicationContext(), true);
				if (user != null) {
					startActivity(MyAccountActivity.class);
				}
				break;
			case R.id.rePlayBackground:
				startActivity(PlayBGActivity.class);
				break;
			case R.id.imgLrcNormallOn:
				// Each toggle flips its view's selected state and stores the new value at once, so
				// the image state and SPHelper always match.
				mImgLrcNormallOn.setSelected(!mImgLrcNormallOn.isSelected());
				SPHelper.newInstance().setLrcScreenOn(mImgLrcNormallOn.isSelected());
				break;
			case R.id.imgHeadsetPasue:
				mImgHeadsetPasue.setSelected(!mImgHeadsetPasue.isSelected());
				SPHelper.newInstance().setEarOffPause(mImgHeadsetPasue.isSelected());
				break;
			case R.id.reAbout:
				Intent intent = new Intent(SettingActivity.this,
						AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.btnExitLogin:
				// initData runs right after exitLogin so the name switches to the logged-out text
				// and the logout button hides.
				UserUtils.exitLogin(SettingActivity.this);
				initData();
				Toast.makeText(SettingActivity.this, "已经退出登陆",
						Toast.LENGTH_LONG).show();
				LocalMusicManager.getInstence().deleteAllData();// 播放列表，更换用户要清除本地播放列表
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// initUI must run before initData, which reads and sets the views that initUI finds.
		initUI();
		initHeader();
		initData();
		// Registered here and unregistered in onDestroy, so profile changes made on other screens
		// refresh this one while it exists.
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"com.receivre.action.refresh.userinfo"));
	}

	public void initUI() {
		mReAccount = findViewById(R.id.reAccount);
		mRePlayBackground = findViewById(R.id.rePlayBackground);
		mReAbout = findViewById(R.id.reAbout);
		mTvNickName = (TextView) findViewById(R.id.tvNickName);
		mImgLrcNormallOn = (ImageView) findViewById(R.id.imgLrcNormallOn);
		mImgHeadsetPasue = (ImageView) findViewById(R.id.imgHeadsetPasue);
		mBtnExitLogin = (Button) findViewById(R.id.btnExitLogin);

		mReAccount.setOnClickListener(mOnClickListener);
		mRePlayBackground.setOnClickListener(mOnClickListener);
		mReAbout.setOnClickListener(mOnClickListener);
		mBtnExitLogin.setOnClickListener(mOnClickListener);
		mImgLrcNormallOn.setOnClickListener(mOnClickListener);
		mImgHeadsetPasue.setOnClickListener(mOnClickListener);
	}

	public void initHeader() {
		Header header = (Header) findViewById(R.id.header);
		if (header != null) {
			header.setTitle("设置", false);
			header.setLeftBtn(R.drawable.back_selector,
					new OnBackClickListener());
			header.removeRightBtn();
		}
	}

	/**
	 * 获取userInfo数据
	 */
	public void initData() {
		mImgLrcNormallOn.setSelected(SPHelper.newInstance().getLrcScreenOn());
		mImgHeadsetPasue.setSelected(SPHelper.newInstance().getEarOffPause());
		UserInfo userInfo = UserUtils.getUserInfo(
				getApplicationContext(), false);
		if (userInfo != null) {
			// A null user name is shown as empty text.
			mTvNickName.setText(userInfo.getUserName()==null?"":userInfo.getUserName());
			mBtnExitLogin.setVisibility(View.VISIBLE);
			if (userInfo.getPicUrl() != null
					&& !userInfo.getPicUrl().equals("")) {
			}
		} else {
			mTvNickName.setText("未登录");
			mBtnExitLogin.setVisibility(View.GONE);
		}
	}
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			initData();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering throws if the receiver is not registered; the exception is ignored so
		// onDestroy still completes.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}

}
