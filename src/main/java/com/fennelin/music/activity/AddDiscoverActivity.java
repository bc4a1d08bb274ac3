/*
 * Screen for creating a topic. Its button opens SendDiscoverActivity only when UserUtils returns a
 * logged-in user, and this screen finishes when that activity comes back with Activity.RESULT_OK.
 */
package com.fennelin.music.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;

/**
 * 创建话题
 * 
 */
public class AddDiscoverActivity extends BaseActivity {
	
	/**
	 * This value differs from Activity.RESULT_OK (-1) and hides it inside this class. That is why
	 * onActivityResult names Activity.RESULT_OK explicitly.
	 */
	public static final int RESULT_OK = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_discover);

		initHeader();
		initUI();
	}

	/**
	 * 初始化抬头
	 */
	public void initHeader() {
		Header mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("创建话题", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
			mHeader.removeRightBtn();
		}
	}
	
	public void initUI() {
		Button btnCreate = (Button) findViewById(R.id.btnCreate);
		btnCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 判断是否登录
				UserInfo userInfo = UserUtils.getUserInfo(AddDiscoverActivity.this,true);
				if (userInfo != null) {
					Intent i = new Intent(AddDiscoverActivity.this.getApplicationContext(), SendDiscoverActivity.class);  
					startActivityForResult(i, 1);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, and any result other than Activity.RESULT_OK keeps this
		// screen open.
		switch (resultCode) {
		case Activity.RESULT_OK:
			this.finish();
			break;

		default:
			break;
		}

	}

}
