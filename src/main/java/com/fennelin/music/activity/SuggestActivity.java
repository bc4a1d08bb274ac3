/*
 * Lets the user send a short text of feedback and closes the screen once the server replies.
 * Submitting from the header button checks in turn for non-empty text, an available network and a
 * length of at most 150 characters. It then builds a GET URL with the phone model and the message
 * and passes it to OnlineMusicManager, whose callback shows a success or failure toast.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.database.bll.OnlineMusicManager;
import com.fennelin.music.net.FennelinHttpResponse;
import com.fennelin.music.para.Env;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;

import java.net.URLEncoder;

/**
 * 发送意见反馈
 */
public class SuggestActivity extends BaseActivity{

	public EditText mEtSuggest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest_layout);
		
		mEtSuggest = (EditText)findViewById(R.id.etSuggest);
		initHeader();
	}
	
	public void initHeader() {
		Header mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("联系反馈", false);
			mHeader.setLeftBtn(R.drawable.back_selector,new OnBackClickListener());
			mHeader.setRightBtn(R.drawable.btn_blue_selector, "提交", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doFeedBack();
				}
			});
		}
	}

	private void doFeedBack(){
		if(mEtSuggest.getText()==null||mEtSuggest.getText().toString().length()<=0){
			Toast.makeText(SuggestActivity.this, "请输入反馈信息!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (CommonUtils.isHasNetwork(SuggestActivity.this)) {
			sendFeedBack(mEtSuggest.getText().toString());
		}else{
			Toast.makeText(SuggestActivity.this, "当前无可用的网络!", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
	private void sendFeedBack(String msg) {
		// Counts UTF-16 chars of the user's text only; the app name and version suffix appended
		// below are not counted.
		if (msg.length() > 150) {
			Toast.makeText(SuggestActivity.this, "请输入150个字内的反馈信息",Toast.LENGTH_SHORT).show();
			return;
		}
		
		StringBuilder url = new StringBuilder();

		// ipAddress is sent empty. The one-argument URLEncoder.encode uses the platform default
		// charset.
		url.append("http://feedback.example/feedback/api/post?usid=1010&ipAddress=")
				.append("&phoneModel=").append(URLEncoder.encode(Env.getModel())).append("&question=")
				.append(URLEncoder.encode(msg+"_"+"番茄音乐客户端"+Env.getVersion()));

		sendFeedBackByNet(url.toString());

	}
	
	private void sendFeedBackByNet(String url) {
		OnlineMusicManager.getInstence().sendFeedBackByNet(
				SuggestActivity.this, new OnDataPreparedListener<FennelinHttpResponse>() {
					
					@Override
					public void onDataPrepared(FennelinHttpResponse response) {
						if(response!=null){
							if(response.getResponseCode()==200){
								Toast.makeText(SuggestActivity.this, "意见反馈成功!", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(SuggestActivity.this, "意见反馈失败!", Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(SuggestActivity.this, "意见反馈失败!", Toast.LENGTH_SHORT).show();
						}
						
						// Closes the screen after both success and failure, so a failed message is
						// not kept for retry.
						finish();
					}
				}, url);
	}
	
	
}
