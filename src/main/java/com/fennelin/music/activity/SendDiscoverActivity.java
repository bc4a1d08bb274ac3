/*
 * A form for creating a topic: an input filter limits the text, and the submit button checks that
 * the text is not empty, that a network is available and that it is 20 to 300 characters long.
 * Valid text is sent as the list description of an AppSongmenu, with the current user as creator,
 * through MusicHttpApi.createSongmenu. The response is handled on the main thread, and success
 * returns RESULT_OK and closes the screen.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.bean.AppSongmenu;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.OnRequestListener;
import com.umeng.analytics.MobclickAgent;

/**
 * 创建话题
 */
public class SendDiscoverActivity extends BaseActivity {

	public EditText mEtSuggest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_discover);
		mEtSuggest = (EditText) findViewById(R.id.etSuggest);
		// Once the existing text reaches 300 characters, each further insertion is replaced by ""
		// and a toast is shown. The check uses the text before the edit, so a single paste at 299
		// characters can go past 300; sendFeedBack's range check then rejects it.
		mEtSuggest.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (dest.length() >= 300) {
					Toast.makeText(SendDiscoverActivity.this, "请输入20个字以上，300个字内的内容", Toast.LENGTH_SHORT).show();
					source = "";
				}
				return source;
			}
		} });
		initHeader();
	}

	public void initHeader() {
		Header mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("创建话题", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
			mHeader.setRightBtn(R.drawable.btn_blue_selector, "提交", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doFeedBack();
						}
					});
		}
	}

	private void doFeedBack() {
		// Empty text shows a prompt; the network is checked only when there is text.
		if (mEtSuggest.getText() != null && mEtSuggest.getText().toString().length() > 0) {
			if (CommonUtils.isHasNetwork(this))
				sendFeedBack(mEtSuggest.getText().toString());
			else
				Toast.makeText(this, "当前无可用的网络!", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "想说点什么!", Toast.LENGTH_SHORT).show();
		}
	}

	private void sendFeedBack(String msg) {
		UserInfo user = UserUtils.getUserInfo(getApplicationContext(), true);
		// Both bounds are inclusive: 20 and 300 characters pass, 19 or 301 fail.
		if (msg.length() >= 20 && msg.length() <= 300) {
			AppSongmenu appSongmenu = new AppSongmenu();
			appSongmenu.setCreator(user.getUserId());
			// Concatenating with "" turns the field's current Editable into a String; the field is
			// read again here instead of using msg.
			appSongmenu.setListDesc(mEtSuggest.getText()+"");
			MobclickAgent.onEvent(this, KeyConstants.Umeng.umeng_huting);
			MusicHttpApi.createSongmenu(getApplicationContext(), appSongmenu, mCreateListener);
		}else {
			Toast.makeText(this, "请输入20个字以上，300个字内的内容", Toast.LENGTH_SHORT).show();
		}
	}

	public OnRequestListener mCreateListener = new OnRequestListener() {

		@Override
		public void onResponse(String uri, final int state, final Object obj, int cacheState) {
			// The result is handled inside a post to mHandler, so the toast and finish run on the
			// main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Success means state 1 with a String "true", compared case-insensitively.
					// Other states, or a null obj, leave the screen as it is with no message.
					if (state == 1) {
						if (obj != null) {
							String result = (String) obj;
							if (result.equalsIgnoreCase("true")) {
								Toast.makeText(getApplicationContext(),"创建成功，等待审核", Toast.LENGTH_SHORT).show();
								setResult(RESULT_OK, null);
								finish();
							} else {
								Toast.makeText(getApplicationContext(),"创建失败", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Set in a field initializer when the activity is constructed on the main thread, before any
	 * request can be sent.
	 */
	Handler mHandler = new Handler();

}
