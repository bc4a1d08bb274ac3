/*
 * Registers an account in two network steps and then opens the account screen. A click checks the
 * trimmed phone and password. doRegister shows a cancelable progress dialog and sends the register
 * request. On a success code, createUser sends a profile-creation request, and that answer ends
 * the flow. Both listeners keep the timestamp taken when their request was sent and act only if it
 * still equals mCurrentRequestTime, so canceling the dialog or sending a newer request makes older
 * answers be ignored. Answers are handled through mHandler and skipped once the activity is
 * finishing.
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
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.OnRequestListener;

public class RegisterActivity extends BaseActivity {
    public  EditText mEtPhone;
    public  EditText mEtPwd;
    public  Button mBtnLogin;
    private ProgressDialog mProgressDialog;
    /**
     * Stamp of the latest request, in milliseconds. Listeners compare their own copy with it to
     * know whether their answer is still wanted; it is zero until the first request.
     */
    private long mCurrentRequestTime = 0;
    /**
     * Created with the activity, so posted runnables run on the main thread, where views and
     * toasts may be touched.
     */
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        mEtPhone = (EditText) findViewById(R.id.etPhone);
        mEtPwd = (EditText) findViewById(R.id.etPwd);
        mBtnLogin = (Button) findViewById(R.id.btnLogin);
        mBtnLogin.setOnClickListener(mOnClickListener);

        initHeader();
    }
    public View.OnClickListener mOnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
              // Both fields are trimmed, so input of only spaces counts as empty and the length
              // check ignores surrounding spaces; for example, a five-letter password with a
              // trailing space is rejected by the length check below.
              String accounts =mEtPhone.getText().toString().trim();
              String pwd=mEtPwd.getText().toString().trim();
              if(accounts.equals("")||pwd.equals("")){
                  Toast.makeText(RegisterActivity.this,"请填写正确的帐号密码.",Toast.LENGTH_SHORT).show();
                  return;
              }
              // A password of exactly 6 characters passes; 5 or fewer is rejected before any
              // request is sent.
              if(pwd.length()<6){
                  Toast.makeText(RegisterActivity.this,"请输入大于6位数的密码",Toast.LENGTH_SHORT).show();
                  return;
              }
              doRegister(accounts,pwd);


        }
    };
    public void doRegister(String userName,String pwd){
          // A new dialog is created only when none is showing, so a second click during a request
          // reuses the open dialog, while the request below is still sent again.
          if (mProgressDialog==null||!mProgressDialog.isShowing()){
            mProgressDialog=  ProgressDialog.show(this,"注册","正在注册,请稍后...",true,true);
              mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                      // Moving the stamp on cancel makes the pending listener's stored time
                      // differ, so its answer is dropped: a request stamped 1000, canceled at
                      // 1500, answers with 1000 and is ignored.
                      mCurrentRequestTime=System.currentTimeMillis();
                      Toast.makeText(RegisterActivity.this,"操作取消",Toast.LENGTH_LONG).show();
                 }
              });
          }
        // The stamp is taken after the dialog setup and handed to the new listener, so only this
        // request matches; any earlier request still in flight now mismatches and is ignored.
        mCurrentRequestTime = System.currentTimeMillis();
        UserHttpApi.requestRegister(this, userName,pwd,new OnRegisterListener(mCurrentRequestTime));
    }
    /**
     * Handles the register answer. Its mRequestTime is fixed at construction and is passed on to
     * createUser, so the follow-up request belongs to the same registration.
     */
    public class OnRegisterListener implements OnRequestListener {

        private long mRequestTime = 0;

        public OnRegisterListener(long time) {
            mRequestTime = time;
        }

        @Override
        public void onResponse(final String url, final int state, final Object result, int type) {
            // Answers from a canceled or superseded request are dropped here, before anything is
            // posted.
            if (mRequestTime == mCurrentRequestTime) {
              mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                      if (!isFinishing()){
                            boolean isSuccess=false;
                          // Only a UserResult with state 1 is read; state 1 with any other result
                          // type falls through to the generic failure toast below.
                          if (state == 1 && result != null && result instanceof UserResult ) {
                              UserResult userResult=(UserResult)result;
                              // Only a head ret equal to "0" is treated as success. Any other
                              // code, or a missing head, shows the server's first description if
                              // there is one, and otherwise a generic retry toast.
                              if(userResult.getHead()!=null&&userResult.getHead().getRet().equals("0")){
                                  int id=userResult.getBody().getUser().getId();
                                  String nickName=userResult.getBody().getUser().getNickName();
                                  // The dialog stays up until the profile-creation answer closes it.
                                  isSuccess=true;
                                  createUser(nickName,id,mRequestTime);
                              }
                              else{
                                  if(!(userResult.getDesc()!=null&&userResult.getDesc().size()>0)){
                                      Toast.makeText(RegisterActivity.this,"注册失败,请重试",Toast.LENGTH_LONG).show();
                                  }else{
                                      Toast.makeText(RegisterActivity.this,userResult.getDesc().get(0).getD(),Toast.LENGTH_LONG).show();
                                  }
                              }

                          } else if (state == 2) {
                              Toast.makeText(RegisterActivity.this,"注册请求超时,请重试!",Toast.LENGTH_LONG).show();
                          } else {
                              Toast.makeText(RegisterActivity.this, R.string.request_fail, Toast.LENGTH_LONG).show();
                          }

                          // The dialog is closed on every outcome except success, where
                          // OnCreateListener closes it once the second request answers.
                          if (!isSuccess && mProgressDialog != null && mProgressDialog.isShowing()) {
                              mProgressDialog.dismiss();
                          }
                      }
                  }
              });
            }
        }
    }
    /**
     * Handles the profile-creation answer. userId is the id from the register answer and is used
     * to fetch the user info once creation succeeds.
     */
    public class OnCreateListener implements OnRequestListener {

        private long mRequestTime = 0;
        private int userId=0;

        public OnCreateListener(long time,int id) {
            mRequestTime = time;
            userId=id;
        }

        @Override
        public void onResponse(final String url, final int state, final Object result, int type) {
            // Because it shares the register stamp, a cancel during this second step also drops
            // this answer, even though the register step already succeeded.
            if (mRequestTime == mCurrentRequestTime) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()){
                            // The dialog is closed first for every outcome that reaches here.
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            // Success requires state 1 and a String result exactly equal to
                            // "true"; any other string gives the retry toast.
                            if (state == 1 && result != null && result instanceof String ) {
                                  if(((String) result).equals("true")){
                                      Toast.makeText(RegisterActivity.this,"注册成功",Toast.LENGTH_LONG).show();
                                      // The saved name is read from the phone field when the
                                      // answer arrives, so it is that field's trimmed text at that
                                      // moment.
                                      UserUtils.saveUserName(mEtPhone.getText().toString().trim());
                                      UserUtils.requestUserInfo(getApplicationContext(), userId, true);
                                      Intent intent = new Intent();
                                      intent.putExtra("isSuccess", true);
                                      // The result is set before finish, so a caller that started
                                      // this screen for a result receives RESULT_OK with isSuccess
                                      // true; the account screen is then started.
                                      setResult(RESULT_OK, intent);
                                      RegisterActivity.this.finish();
                                      Intent myAccount = new Intent(getApplicationContext(),MyAccountNagActivity.class);
                                      startActivity(myAccount);
                                  }else{
                                      Toast.makeText(RegisterActivity.this,"注册失败,请重试",Toast.LENGTH_LONG).show();
                                  }
                            }
                            else if (state == 2) {
                               Toast.makeText(RegisterActivity.this,"注册请求超时,请重试!",Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(RegisterActivity.this, R.string.request_fail, Toast.LENGTH_LONG).show();
                            }



                        }
                    }
                });
            }
        }
    }
    /**
     * Builds the profile to send. Nickname and id come from the register answer, the update time
     * is now and sex is set to true. The device IMEI is sent along with it, and the listener
     * reuses the register request's stamp.
     */
    public void createUser(String nickName,int id,long time){
        String mImei = CommonUtils.getIMEI(getApplicationContext());
        UserInfo mUser = new UserInfo();
        mUser.setNickName(nickName);
        mUser.setUpdateTime(System.currentTimeMillis());
        mUser.setUserId(id);
        mUser.setSex(true);
        MusicHttpApi.createUser(getApplicationContext(), mImei, mUser, new OnCreateListener(time,id));
    }
    /**
     * Sets up the title bar only if the layout has one: a title, a back button wired to
     * OnBackClickListener, and no right button.
     */
    public void initHeader() {
        Header mHeader = (Header)findViewById(R.id.header);
        if (mHeader != null) {
            mHeader.setTitle("注册", false);
            mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
            mHeader.removeRightBtn();
        }
    }
}
