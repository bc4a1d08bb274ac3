/*
 * Main tab screen. A bottom MyRadioGroup swaps fragments in R.id.container, and the header's right
 * button reuses BaseActivity's playback indicator. A second PlayerListener, registered in
 * onCreate, keeps the static CURRENTSTATE current for all activities and broadcasts when playback
 * starts. onResume shows a tips dialog once and refreshes the unread message badge for a logged-in
 * user. The back key goes first to the current fragment, then to its child back stack, and exits
 * only on a second press within two seconds.
 */
package com.fennelin.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.api.MessageHttpApi;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.component.service.IRemotePlayerListener;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.fragment.DiscoverContainerFragment;
import com.fennelin.music.fragment.LocalContainerFragment;
import com.fennelin.music.fragment.OnlineContainerFragment;
import com.fennelin.music.fragment.UserContainerFragment;
import com.fennelin.music.fragment.local.LocalFragment;
import com.fennelin.music.fragment.online.SearchFragment;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.UpdateUtil;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.MyRadioGroup;
import com.fennelin.music.widget.ShowTipsDialog;
import com.encore.libs.http.OnRequestListener;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends BaseActivity implements MyRadioGroup.OnCheckedChangeListener {
	/**
	 * Playback states shared across activities through the static CURRENTSTATE. Both
	 * PlayerListener classes and BaseActivity's long-press handler write it, and it chooses the
	 * header button animation.
	 */
	public static final int PLAY_STATE_NOMAL = 0;
	public static final int PLAY_STATE_PLAYING = 1;
	public static final int PLAY_STATE_LOADING = 2;
	public static int CURRENTSTATE = PLAY_STATE_NOMAL;

	/**
	 * Values kept through SPHelper: when the stored value equals STATE_PLAY_ACTIVITY_FRIST,
	 * onResume shows the tips dialog, and showTipsDialog then stores STATE_PLAY_ACTIVITY_SHOW_TIPS
	 * so it appears only once.
	 */
	public static final int STATE_PLAY_ACTIVITY_NOMAL = 0;
	public static final int STATE_PLAY_ACTIVITY_FRIST = 1;
	public static final int STATE_PLAY_ACTIVITY_SHOW_TIPS = 2;
	private MyRadioGroup mRgTabs;
	/**
	 * The checked tab id as a decimal string, used as the fragment tag so the fragment can be
	 * found again on a later selection.
	 */
	private String mCurrentTag;
	/**
	 * Fragment currently attached in R.id.container; tab switches detach it, and onKeyDown asks it
	 * first about the back key.
	 */
	private BaseFragment mLastFragment;
	/**
	 * Set by the first back press and cleared two seconds later by mHandler.
	 */
	public boolean mIsExitApp = false;
	/**
	 * Hides BaseActivity.mHandler. Code in BaseActivity still posts to its own handler, while code
	 * here uses this one. Any message it receives resets mIsExitApp.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mIsExitApp = false;
		}
	};
	private TextView mTvMessageCount;

	/**
	 * Shows the badge with the count unless it is "0", which hides it; a failed request leaves the
	 * badge as it was.
	 */
	public OnRequestListener mOnMessageCountRequestListener = new OnRequestListener() {
		@Override
		public void onResponse(String url, final int state, final Object result, int type) {
			mHandler.post(new Runnable() {
				public void run() {
					if (1 == state && result != null) {
						String count = (String) result;
						if (!count.equalsIgnoreCase("0")) {
							mTvMessageCount.setVisibility(View.VISIBLE);
							mTvMessageCount.setText(count);
						} else {
							mTvMessageCount.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// initUI runs first because it finds mHeader and the tabs and hands the right button to
		// setRightBtn.
		initUI();
		attachFristFragment();
		UpdateUtil.checkUpdate(this);
		// Keyed by the class's toString(), a fixed string rather than BaseActivity's per-instance
		// key.
		PlayLogicManager.newInstance().addObserver(PlayerListener.class.toString(), new PlayerListener());
	}

	/**
	 * Updates only the shared state and never touches views; the animation is handled by
	 * BaseActivity.PlayerListener.
	 */
	public class PlayerListener extends IRemotePlayerListener.Stub {

		@Override
		public void onError(int what, int extra) throws RemoteException {
			CURRENTSTATE = MainActivity.PLAY_STATE_NOMAL;

		}

		@Override
		public void onPreparing() throws RemoteException {
			CURRENTSTATE = MainActivity.PLAY_STATE_LOADING;

		}

		@Override
		public void onPrepared() throws RemoteException {

		}

		@Override
		public void onStartBuffer() throws RemoteException {

		}

		@Override
		public void onBufferingUpdate(int percent) throws RemoteException {

		}

		@Override
		public void onStartPlay() throws RemoteException {
			CURRENTSTATE = MainActivity.PLAY_STATE_PLAYING;

			// Sent only on start of play, not on pause or stop.
			sendBroadcast(new Intent("android.online.music.recevice"));

		}
		@Override
		public void onMusicPause() throws RemoteException {
			CURRENTSTATE = MainActivity.PLAY_STATE_NOMAL;

		}
		@Override
		public void onProgressChanged(int currentMilliseconds) throws RemoteException {
		}
		@Override
		public void onCompletion() throws RemoteException {
			CURRENTSTATE = MainActivity.PLAY_STATE_NOMAL;

		}
		@Override
		public void onMusicStop() throws RemoteException {
			CURRENTSTATE = MainActivity.PLAY_STATE_NOMAL;

		}
		@Override
		public void onBufferComplete() throws RemoteException {

		}

		@Override
		public void onBuffer() throws RemoteException {
		}

		@Override
		public void onCacheUpdate(long size) throws RemoteException {
		}
		@Override
		public void onOnlineMusicBufferingUpdate(int percent) throws RemoteException {
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (SPHelper.newInstance().getIsFristStartActivity() == STATE_PLAY_ACTIVITY_FRIST) {
			showTipsDialog();
		}
		// Runs on every resume, so the badge is refreshed each time the screen returns.
		initMessage();
		
	}

	public void showTipsDialog() {
		// Shown only when the header has a right button; otherwise the stored flag stays unchanged
		// and the check repeats on the next resume.
		if (mHeader != null && mHeader.getRightBtn() != null) {
			int[] locationArry = new int[2];
			mHeader.getRightBtn().getLocationInWindow(locationArry);

			ShowTipsDialog showTipsDialog = new ShowTipsDialog(MainActivity.this, R.style.tips_theme_dialog);

			showTipsDialog.initUI(0, 0, R.layout.play_tips);
			showTipsDialog.show();
			SPHelper.newInstance().setIsFristStartActivity(STATE_PLAY_ACTIVITY_SHOW_TIPS);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void initUI() {

		mHeader = (Header) findViewById(R.id.header);
		mRgTabs = (MyRadioGroup) findViewById(R.id.rgTabs);
		mTvMessageCount = (TextView) findViewById(R.id.tvMessageCount);
		mRgTabs.setOnCheckedChangeListener(this);
		setRightBtn(mHeader.getRightBtn());
		
	}

	/**
	 * With no user info the badge is hidden and no request is made.
	 */
	public void initMessage() {
		UserInfo userInfo = UserUtils.getUserInfo(this, false);
		if (userInfo != null) {
			MessageHttpApi.requestsMessageCount(this, userInfo.getUserId(), mOnMessageCountRequestListener);
		} else {
			mTvMessageCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows LocalContainerFragment as the starting tab under a fixed tag, reusing a fragment
	 * already stored under that tag. executePendingTransactions applies the change at once. Any
	 * exception finishes the activity.
	 */
	public void attachFristFragment() {
		try {
			String fristTag = "2131099684";
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			BaseFragment newFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fristTag);
			if (newFragment == null) {
				newFragment = new LocalContainerFragment();
			}
			if (newFragment != mLastFragment) {
				if (mLastFragment != null) {
					ft.detach(mLastFragment);
				}
				ft.add(R.id.container, newFragment, fristTag);
				mLastFragment = newFragment;
			}
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		} catch (Exception e) {
			finish();
		}

	}

    @Override
    public void onCheckedChanged(MyRadioGroup group, int checkedId) {
        mCurrentTag = checkedId + "";
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        boolean isNew = false;
		BaseFragment newFragment = (BaseFragment)
        		getSupportFragmentManager().findFragmentByTag(checkedId + "");

        // The first selection of a tab creates its fragment and adds it; later selections find it
        // by tag and reattach it.
        if (newFragment == null) {
			isNew = true;
			switch (checkedId) {
			case R.id.rboLocal:
				newFragment = new LocalContainerFragment();
				break;
			case R.id.rboDiscover:
				newFragment = new DiscoverContainerFragment();
				break;
			case R.id.rboOnline:
				newFragment = new OnlineContainerFragment();
				break;
			case R.id.rboSearch:
			    newFragment = new SearchFragment();
				break;
			case R.id.rboUser:
				newFragment = new UserContainerFragment();
				break;
			}
		}
        // An id missing from the switch leaves newFragment null, so only a toast is shown and no
        // transaction is committed.
        if (newFragment == null) {
			Toast.makeText(this, "No tab known for tag " + checkedId, Toast.LENGTH_SHORT).show();
		} else {
			// Reselecting the current tab skips the detach and attach, leaving an empty
			// transaction to commit.
			if (newFragment != mLastFragment) {
				if (mLastFragment != null) {
					ft.detach(mLastFragment);
				}
				if (isNew) {
					ft.add(R.id.container, newFragment, mCurrentTag);
				} else {
					ft.attach(newFragment);
				}
				mLastFragment = newFragment;
			}
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
    }
    /**
     * Left empty so the back callback never finishes the activity on its own; all back handling is
     * in onKeyDown.
     */
    public void onBackPressed() {
    	return;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Order matters: the local and search screens go first, then the child back stack, then
		// the exit check, and each earlier step that consumes the key returns before the later
		// ones.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//本地歌曲管理界面的返回按钮监听
			if (mLastFragment != null && mLastFragment instanceof LocalContainerFragment) {
				BaseFragment localFragment = (BaseFragment) ((LocalContainerFragment) mLastFragment).getStackFragment("localFragment");
				if (localFragment instanceof LocalFragment) {
					// LocalFragment returning false means it handled the key itself.
					if (!((LocalFragment) localFragment).onBackPressed(keyCode)) {
						return false;
					}
				}
			}
			//在线音乐界面的search界面的返回按钮监听
			if (mLastFragment != null && mLastFragment instanceof SearchFragment) {
				SearchFragment searchFragment = ((SearchFragment) mLastFragment);
				if (!searchFragment.onBack()) {
					return false;
				}
			}
			// Pops one child entry and notifies the fragment's back listener, so a nested screen
			// closes instead of the app.
			if (mLastFragment != null && mLastFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
				mLastFragment.getChildFragmentManager().popBackStack();
				if (mLastFragment.getOnBackStatckListener() != null) {
					mLastFragment.getOnBackStatckListener().onBack();
				}
				return false;
			}
			// First press: shows the exit hint, sets the flag and clears it after 2000 ms through
			// mHandler. A second press inside that window calls exit() on the Fennelin instance.
			if (!mIsExitApp) {
				mIsExitApp = true;
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(0, 2000);
				return false;
			} else {
				Fennelin.newInstance().exit();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lets fragments hide or restore the bottom tab bar.
	 */
	public void hiddenTabBar() {
		mRgTabs.setVisibility(View.GONE);
	}

	public void showTabBar() {
		mRgTabs.setVisibility(View.VISIBLE);
	}
}
