/*
 * Lets the logged-in user change their nickname. initData prefills the field from the cached
 * UserInfo. The header's save button calls modifyNickName, which sends a GET request whose URL
 * carries the device IMEI, the user id and the URL-encoded nickname. On a "true" reply it asks
 * UserUtils to refresh the user info, returns RESULT_OK with num set to 1 and finishes; any other
 * reply shows a retry message.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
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

import java.net.URLEncoder;

public class SettingNickActivity extends BaseActivity {
    public EditText mEtNickName;
    
    private UserInfo mUserInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_nick);
        
        mEtNickName = (EditText) findViewById(R.id.etNickName);
        initHeader();
        initData();
    }
    
    public void initData() {
    	// Kept in mUserInfo because modifyNickName and its response handler read the user id from
    	// it.
    	mUserInfo = UserUtils.getUserInfo(getApplicationContext(), false);
    	if (mUserInfo != null) {
			String nickName = mUserInfo.getNickName();
			mEtNickName.setText(nickName);
		}
    }
    
    public void initHeader() {
        Header header = (Header) findViewById(R.id.header);
        if (header != null) {
            header.setTitle("修改昵称", false);
            header.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
            header.setRightBtn(R.drawable.btn_blue_selector, "保存", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modifyNickName();
                }
            });
        }
    }
    
    public void modifyNickName() {
    	// The text is trimmed, so a name made only of spaces counts as empty and is not sent.
    	String nickName = mEtNickName.getText().toString().trim();
    	if(nickName.equals("")){
        	Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
    	}else {
        	String imei = CommonUtils.getIMEI(getApplicationContext());
        	int userId = mUserInfo.getUserId();
        	// The nickname is URL-encoded because it goes into the query string; for example, a
        	// space becomes "+".
        	String url = CommonUtils.getModifyNickNameUrl(imei, userId, URLEncoder.encode(nickName));
        	Request request = new Request(url);
        	request.setOnRequestListener(new OnRequestListener() {
                @Override
                public void onResponse(String taskId, final int statusCode, final Object objects, int reason) {
                    // The response may arrive off the UI thread, so handling is posted to
                    // mHandler, which is created on the UI thread with the activity.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	// status code 1 means the request succeeded
                        	if (statusCode == 1 && objects != null && objects instanceof String) {
								// Unlike the reply screen, this comparison is case-sensitive, and
								// a non-String body or a status other than 1 also counts as
								// failure.
								if (((String) objects).equals("true")) {//修改成功
									Toast.makeText(SettingNickActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
									UserUtils.requestUserInfo(getApplicationContext(), mUserInfo.getUserId(), false);
									Intent intent = new Intent();
									// num 1 tells the caller which profile field changed; the sex
									// and signature screens send 2 and 3.
									intent.putExtra("num", 1);
									setResult(RESULT_OK, intent);
									finish();
								}else {
									Toast.makeText(SettingNickActivity.this, "修改失败,请重试!", Toast.LENGTH_SHORT).show();
								}
                        	}else {
    							Toast.makeText(SettingNickActivity.this, "修改失败,请重试!", Toast.LENGTH_SHORT).show();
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
