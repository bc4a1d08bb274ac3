/*
 * Shows the about_splash layout under a header titled "启动页", with a back button and no right
 * button.
 */
package com.fennelin.music.activity;

import android.os.Bundle;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.widget.Header;

public class AboutSplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_splash);
		initHeader();
	}
	
	/**
	 * 初始化抬头
	 */
	public void initHeader() {
		// If the layout has no header view, header setup is skipped.
		Header mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("启动页", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
			mHeader.removeRightBtn();
		}

	}

}
