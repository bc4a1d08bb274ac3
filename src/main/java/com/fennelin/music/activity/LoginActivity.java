/*
 * Logs a user in by phone and password in two network steps, then finishes. doLogin shows a
 * cancellable progress dialog, stamps the attempt with the current time and calls
 * UserHttpApi.requestLogin. On success OnLoginListener saves the user name and calls createUser,
 * which sends the device IMEI and user info with the same stamp. OnCreateListener closes the
 * dialog and, on a "true" answer, refreshes user info and play data. Each listener drops its
 * answer unless its stamp still equals mCurrentRequestTime, so answers from cancelled or
 * superseded attempts are ignored.
 */
package com.fennelin.music.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.api.UserHttpApi;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.bean.UserResult;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UpdatePlayUtil;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.OnRequestListener;

public class LoginActivity extends BaseActivity {

	public EditText mEtPhone;
	public EditText mEtPwd;
	public Button mBtnLogin;

	private ProgressDialog mProgressDialog;
	/**
	 * Stamp of the live login attempt, or 0 before the first one. Listeners keep a copy, and any
	 * newer attempt or a cancel overwrites it.
	 */
	private long mCurrentRequestTime = 0;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.login);
		mEtPhone = (EditText) findViewById(R.id.etPhone);
		mEtPwd = (EditText) findViewById(R.id.etPwd);
		mBtnLogin = (Button) findViewById(R.id.btnLogin);
		mBtnLogin.setOnClickListener(mOnClickListener);
		initHeader();
	}

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			String username = mEtPhone.getText().toString().trim();
			String password = mEtPwd.getText().toString().trim();

			// Both fields are trimmed first, so input made only of spaces is rejected too.
			if (username.equals("") || password.equals("")) {
				Toast.makeText(LoginActivity.this, "请填写正确的帐号密码.", Toast.LENGTH_SHORT).show();
				return;
			}
			doLogin(username, password);
		}
	};

	public void doLogin(String userName, String password) {
		// A dialog that is already showing is reused, but a new request is still sent under a new
		// stamp. Only the newest attempt's answers take effect.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(LoginActivity.this, "登录", "正在登录,请稍后...", true, true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mCurrentRequestTime = System.currentTimeMillis(); // 使进行中的请求回调失效
					Toast.makeText(LoginActivity.this, "操作取消", Toast.LENGTH_LONG).show();
				}
			});
		}
		// For example, taps at 1000 and 1500 ms leave only the listener holding 1500 able to act.
		mCurrentRequestTime = System.currentTimeMillis();
		UserHttpApi.requestLogin(this, userName, password, new OnLoginListener(mCurrentRequestTime));
	}

	/**
	 * The login's stamp is passed on, so cancelling between the two steps also drops the
	 * create-user answer.
	 */
	public void createUser(String nickName, int userId, long requestTime) {
		// read imei
		String mobileId = CommonUtils.getIMEI(getApplicationContext());
		UserInfo userInfo = new UserInfo();
		userInfo.setNickName(nickName);
		userInfo.setUpdateTime(System.currentTimeMillis());
		userInfo.setUserId(userId);
		// Sex is always sent as true.
		userInfo.setSex(true);
		MusicHttpApi.createUser(getApplicationContext(), mobileId, userInfo, new OnCreateListener(requestTime, userId));
	}

	public class OnCreateListener implements OnRequestListener {
		private long mRequestTime = 0;
		private int userId = 0;

		public OnCreateListener(long requestTime, int userId) {
			mRequestTime = requestTime;
			this.userId = userId;
		}

		@Override
		public void onResponse(String url, final int state, final Object result, int task_id) {
			// A stale stamp means this answer belongs to an abandoned attempt, so nothing is
			// posted.
			if (mRequestTime == mCurrentRequestTime) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Skips all UI work once the activity is finishing.
						if (isFinishing()) {
							return;
						}
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						// Success needs a String result equal to "true"; any other value counts as
						// a failed login.
						if (state == 1 && result != null && result instanceof String) {
							String value = (String) result;
							if (value.equals("true")) {
								Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
								// On success, user info and play data are requested before the
								// activity closes.
								UserUtils.requestUserInfo(getApplicationContext(), userId, true);
								final UpdatePlayUtil updatePlayUtil = new UpdatePlayUtil();
								updatePlayUtil.updateDate(getApplicationContext(), true);
								LoginActivity.this.finish();
							} else {
								Toast.makeText(LoginActivity.this, "登录失败,请重试", Toast.LENGTH_LONG).show();
							}
						} else if (state == 2) {
							Toast.makeText(LoginActivity.this, "登录超时,请重试!", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(LoginActivity.this, R.string.request_fail, Toast.LENGTH_LONG).show();
						}
					}
				});

			}
		}
	}

	public class OnLoginListener implements OnRequestListener {
		private long mRequestTime = 0;

		public OnLoginListener(long requestTime) {
			mRequestTime = requestTime;
		}

		@Override
		public void onResponse(String url, final int state, final Object result, int task_id) {
			if (mRequestTime == mCurrentRequestTime) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						boolean isSuccess = false;
						if (isFinishing()) {
							return;
						}
						if (state == 1 && result != null && result instanceof UserResult) {
							UserResult loginResult = (UserResult) result;
							// A missing head, or a ret other than "0", is treated as wrong
							// credentials.
							if (loginResult.getHead() != null && loginResult.getHead().getRet().equals("0")) {
								int userId = loginResult.getBody().getUser().getId();
								String nickName = loginResult.getBody().getUser().getNickName();
								String userName = loginResult.getBody().getUser().getName();
								UserUtils.saveUserName(userName);
								// The dialog stays up until the create-user answer closes it.
								isSuccess = true;
								createUser(nickName, userId, mRequestTime);
							} else {
								Toast.makeText(LoginActivity.this, "登录失败,请检查帐号密码是否正确.", Toast.LENGTH_LONG).show();
							}
						} else if (state == 2) {
							Toast.makeText(LoginActivity.this, "登录超时,请重试!", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(LoginActivity.this, R.string.request_fail, Toast.LENGTH_LONG).show();
						}
						// Every failure path closes the dialog here; on success OnCreateListener
						// closes it instead.
						if (!isSuccess) {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result is accepted regardless of request code. Login closes only when the register
		// screen returns RESULT_OK with isSuccess set.
		if (data != null) {
			if (resultCode == RESULT_OK) {
				boolean isSuccess = data.getBooleanExtra("isSuccess", false);
				if (isSuccess) {
					finish();
				}
			}
		}
	}

	/**
	 * Created with the activity itself, so posted runnables run on the main thread.
	 */
	private Handler mHandler = new Handler();

	public void initHeader() {
		Header mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("登录", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
			mHeader.setRightBtn(R.drawable.msn_register_selector, "注册", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
					// Register is opened for a result so that a successful registration can also
					// close this screen.
					startActivityForResult(intent, 0);
				}
			});
		}
	}
}
