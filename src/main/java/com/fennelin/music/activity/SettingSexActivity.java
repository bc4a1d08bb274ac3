/*
 * Lets the user pick a sex and save it to the server. mCurrentSex holds the pending choice, with
 * true meaning the girl option and false the boy option. initData seeds it from the cached
 * UserInfo, and the click listener changes it while showing one check image. The save button calls
 * modifySex, which sends a GET request only when the choice differs from the stored value. On a
 * "true" reply it refreshes user info, returns RESULT_OK with num 2 and finishes.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;

public class SettingSexActivity extends BaseActivity {
	public ImageView mImgBoy;
	public ImageView mImgGirl;
    public View mViewBoy;
    public View mViewGirl;
    
    /**
     * Starts as true and stays true if no user is cached, since initData only overwrites it when
     * UserInfo exists.
     */
    private boolean mCurrentSex = true;
    private UserInfo mUserInfo;
    
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Both check images are hidden first, so after the matching case shows one, only that
			// one is visible.
			mImgBoy.setVisibility(View.GONE);
			mImgGirl.setVisibility(View.GONE);
			switch (v.getId()) {
			case R.id.viewBoy:
				// false selects the boy option, matching initData, where isSex() returning false
				// shows imgBoy.
				mCurrentSex = false;
				mImgBoy.setVisibility(View.VISIBLE);
				break;
			case R.id.viewGirl:
				mCurrentSex = true;
				mImgGirl.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_sex);
        initUI();
        initHeader();
        initData();
    }
    
    public void initUI(){
        mViewBoy = findViewById(R.id.viewBoy);
        mViewGirl = findViewById(R.id.viewGirl);
        
        mImgBoy = (ImageView) findViewById(R.id.imgBoy);
        mImgGirl = (ImageView) findViewById(R.id.imgGirl);
        
        mViewBoy.setOnClickListener(mOnClickListener);
        mViewGirl.setOnClickListener(mOnClickListener);
    }
    
	public void initData(){
		mUserInfo = UserUtils.getUserInfo(getApplicationContext(), false);
		if (mUserInfo != null) {
			mImgBoy.setVisibility(View.GONE);
			mImgGirl.setVisibility(View.GONE);
			// Example: a stored isSex() of true sets mCurrentSex to true and shows imgGirl.
			mCurrentSex = mUserInfo.isSex();
			if (mUserInfo.isSex()) {// 0：男 1：女
				mImgGirl.setVisibility(View.VISIBLE);
			}else {
				mImgBoy.setVisibility(View.VISIBLE);
			}
		}
	}
    
    public void initHeader() {
        Header header = (Header) findViewById(R.id.header);
        if (header != null) {
            header.setTitle("性别", false);
            header.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
            header.setRightBtn(R.drawable.btn_blue_selector, "保存", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modifySex();
                }
            });
        }
    }
    
    public void modifySex(){
    	// Nothing is sent, and no message is shown, when there is no user or the choice equals the
    	// stored value. For example, a stored false with the girl option chosen sends 1.
    	if (mUserInfo != null && mUserInfo.isSex() != mCurrentSex) {
			String imei = CommonUtils.getIMEI(getApplicationContext());
			int userId = mUserInfo.getUserId();
			// true is sent as 1 and false as 0.
			String url = CommonUtils.getModifySexUrl(imei, userId, mCurrentSex ? 1: 0);
			Request request = new Request(url);
			request.setOnRequestListener(new OnRequestListener() {
				@Override
				public void onResponse(String taskId, final int statusCode, final Object objects, int reason) {
					// Posted to the UI-thread mHandler because the listener may be called from the
					// request's thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// status code 1 means the request succeeded
							if (statusCode == 1 && objects != null && objects instanceof String) {
								if (((String) objects).equals("true")) {//修改成功
									Toast.makeText(SettingSexActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
									UserUtils.requestUserInfo(getApplicationContext(), mUserInfo.getUserId(), false);
									Intent intent = new Intent();
									// num 2 marks sex as the changed field; the nickname and
									// signature screens use 1 and 3.
									intent.putExtra("num", 2);
									setResult(RESULT_OK, intent);
									finish();
								}else {
									Toast.makeText(SettingSexActivity.this, "修改失败,请重试!", Toast.LENGTH_SHORT).show();
								}
							}else {
								Toast.makeText(SettingSexActivity.this, "修改失败,请重试!", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			HttpConnectManager.getInstance(getApplicationContext()).doGet(request);

		}

	}

    public Handler mHandler = new Handler() {};
}
