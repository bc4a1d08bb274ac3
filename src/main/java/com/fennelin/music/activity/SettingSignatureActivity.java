/*
 * Lets the user edit their personal signature. initData prefills the field from the cached
 * UserInfo. The header's save button runs modifySignature, which rejects blank text and, when a
 * user is cached, sends a GET request with the IMEI, the user id and the URL-encoded, trimmed
 * signature. A "true" reply refreshes user info, returns RESULT_OK with num 3 and finishes; other
 * replies show a retry message.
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

public class SettingSignatureActivity extends BaseActivity {
    public EditText mEtSignature;
    
    private UserInfo mUserInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_signature);
        
        mEtSignature = (EditText) findViewById(R.id.etSignature);
        
        initHeader();
        initData();
    }
    
    public void initData() {
		// Stored for modifySignature, which sends nothing when it is null.
		mUserInfo = UserUtils.getUserInfo(getApplicationContext(), false);
		if (mUserInfo != null) {
			String signature = mUserInfo.getSignature();
			mEtSignature.setText(signature);
		}
	}
    
    public void initHeader() {
        Header header = (Header) findViewById(R.id.header);
        if (header != null) {
            header.setTitle("个性签名", false);
            header.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
            header.setRightBtn(R.drawable.btn_blue_selector, "保存", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modifySignature();
                }
            });
        }
    }
    public void modifySignature() {
    	// The text is trimmed before the check, so whitespace-only text is refused; the same
    	// trimmed text is what gets sent.
    	if (mEtSignature.getText().toString().trim().equals("")) {
			Toast.makeText(SettingSignatureActivity.this, "个性签名不能为空", Toast.LENGTH_SHORT).show();
		}else {
			if (mUserInfo != null) {
				String imei = CommonUtils.getIMEI(getApplicationContext());
	        	int userId = mUserInfo.getUserId();
	        	// URL-encoding keeps spaces and non-ASCII characters in the signature from
	        	// breaking the query string.
	        	String url = CommonUtils.getModifySignatureUrl(imei, userId, URLEncoder.encode(mEtSignature.getText().toString().trim()));
	        	Request request = new Request(url);
	        	request.setOnRequestListener(new OnRequestListener() {
	                @Override
	                public void onResponse(String taskId, final int statusCode, final Object objects, int reason) {
	                    // Response handling is posted to mHandler so the Toasts and finish run on
	                    // the UI thread.
	                    mHandler.post(new Runnable() {
	                        @Override
	                        public void run() {
	                        	// status code 1 means the request succeeded
	                        	if (statusCode == 1 && objects != null && objects instanceof String) {
									if (((String) objects).equals("true")) {//修改成功
										Toast.makeText(SettingSignatureActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
										UserUtils.requestUserInfo(getApplicationContext(), mUserInfo.getUserId(), false);
										Intent intent = new Intent();
										// num 3 marks the signature as the changed field; the
										// nickname and sex screens use 1 and 2.
										intent.putExtra("num", 3);
										setResult(RESULT_OK, intent);
										finish();
									}else {
										Toast.makeText(SettingSignatureActivity.this, "修改失败,请重试!", Toast.LENGTH_SHORT).show();
									}
	                        	}else {
	    							Toast.makeText(SettingSignatureActivity.this, "修改失败,请重试!", Toast.LENGTH_SHORT).show();
								}
	                        }
	                    });
	                }
	            });
	        	HttpConnectManager.getInstance(getApplicationContext()).doGet(request);
			}
		}
    }

    /**
     * Created while the activity is constructed, so it is bound to the UI thread's looper and
     * receives the posted responses.
     */
    public Handler mHandler = new Handler() {};

}
