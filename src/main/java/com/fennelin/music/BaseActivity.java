/*
 * Shared base for the app's activities. It finishes itself when the exit broadcast arrives and
 * offers helpers for spinners, empty-data views, starting activities and starting online playback.
 * setRightBtn turns a header button into a playback indicator: it registers a PlayerListener with
 * PlayLogicManager, and that listener's callbacks write MainActivity.CURRENTSTATE and call
 * disposeAnimationState, which swaps the button's animated background through the handler.
 * playByGids and downByGids fetch songs by id, then play the first one or open the download screen
 * for it. onDestroy removes both the receiver and the observer registrations.
 */
package com.fennelin.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.activity.DownloadSelectActivity;
import com.fennelin.music.activity.PlayActivity;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.component.service.IRemotePlayerListener;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.OnRequestListener;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity {
	/**
	 * Action string that closes activities; every BaseActivity registers for it in onCreate, so
	 * one broadcast finishes each live instance.
	 */
	public static final String RECEVICE_EXIT_APP = "ExitApp";
	/**
	 * Holds whichever AnimationDrawable disposeAnimationState last installed on mRightView, either
	 * the playing or the loading one, so the next state change can stop it.
	 */
	private AnimationDrawable mLoadingAnimationDrawable;
	private AnimationDrawable mRightAnimationDrawable;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes only this activity; the receiver itself is unregistered later in onDestroy.
			BaseActivity.this.finish();

		}
	};

	public Header mHeader;
	public View mRightView;
	private Animation mProgressAnimation;
	/**
	 * Created with the activity on the main thread; disposeAnimationState and the request
	 * callbacks post to it so their view changes run on that thread.
	 */
	public Handler mHandler = new Handler();
	/**
	 * Created lazily by setRightBtn; its toString() is the key for both addObserver and
	 * deleteObserver, so the same instance must be kept for removal to match.
	 */
	private PlayerListener mPlayerListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the whole life of the activity, not just while resumed, so a backgrounded
		// activity still closes on the exit broadcast.
		IntentFilter filter = new IntentFilter();
		filter.addAction(RECEVICE_EXIT_APP);
		registerReceiver(mBroadcastReceiver, filter);
	}

	public Header getHeadView()
	{
		return mHeader;
	}
	/**
	 * Attaches the shared spin animation to the imgProgress view inside parentLayout; a null
	 * layout is ignored, but a non-null one must contain that id.
	 */
	public void setLoadingProgressAnimation(View parentLayout) {
		if (parentLayout != null) {
			ImageView imgProgress = (ImageView) parentLayout.findViewById(R.id.imgProgress);
			imgProgress.setAnimation(getProgressAnimation());
		}
	}

	/**
	 * Loads image_progress once and reuses it; the linear interpolator keeps the spin rate
	 * constant instead of easing in and out.
	 */
	public Animation getProgressAnimation() {
		if (mProgressAnimation == null) {
			mProgressAnimation = AnimationUtils.loadAnimation(this, R.anim.image_progress);
			mProgressAnimation.setInterpolator(new LinearInterpolator());
		}
		return mProgressAnimation;
	}

	/**
	 * Turns a no-network placeholder into a no-data message: it shows the placeholder, hides its
	 * refresh button and hides requestView. If either argument is null nothing changes.
	 */
	public void setNotDataVisibility(View notNetWorkView, View requestView) {
		if (notNetWorkView == null || requestView == null) {
			return;
		}
		View mNotNetWorkView = notNetWorkView.findViewById(R.id.notNetWork);
		Button mBtnRefresh = (Button) notNetWorkView.findViewById(R.id.btnRefresh);
		TextView mTvNoData = (TextView) notNetWorkView.findViewById(R.id.textView);
		ImageView mImgNoDataIcon = (ImageView) notNetWorkView.findViewById(R.id.imageView);
		mTvNoData.setText("没有数据");
		mImgNoDataIcon.setImageResource(R.drawable.icon_not_data);
		mBtnRefresh.setVisibility(View.GONE);
		requestView.setVisibility(View.GONE);
		mNotNetWorkView.setVisibility(View.VISIBLE);
	}

	public void startActivity(Class cls) {

		Intent intent = new Intent(this, cls);
		startActivity(intent);

	}

	/**
	 * Always uses request code 0, so callers cannot tell results from different targets apart by
	 * code.
	 */
	public void startActivityForResult(Class cls) {

		Intent intent = new Intent(this, cls);
		startActivityForResult(intent, 0);

	}

	/**
	 * Starts online playback at index in the list, then opens PlayActivity. With no network it
	 * shows a toast and returns before touching the player. A null list skips playback but still
	 * opens PlayActivity.
	 */
	public void onOnlineMusicItemClick(List<OlSongVO> olSongVOs, int index) {
		boolean network = CommonUtils.isHasNetwork(getApplicationContext());
		if (!network) {
			Toast.makeText(this, R.string.not_network, Toast.LENGTH_SHORT).show();
			return;
		}
		try {

			if (olSongVOs != null) {
				PlayLogicManager.newInstance().setOnlineMusicInfo(olSongVOs, index);
				PlayLogicManager.newInstance().play();
			}
			Intent playIntent = new Intent(BaseActivity.this, PlayActivity.class);
			// Single-top reuses a PlayActivity already on top of the stack instead of stacking a
			// second copy.
			playIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(playIntent);
			// Analytics event recorded only after the play screen has been launched.
			MobclickAgent.onEvent(BaseActivity.this, KeyConstants.Umeng.umeng_play_online);
		} catch (IllegalStateException e) {
		}
	}
	/**
	 * Click listener for back buttons; it simply finishes the hosting activity.
	 */
	public class OnBackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Null buttons are ignored. Otherwise the button is painted for the current state at once,
	 * since the listener only reacts to later callbacks.
	 */
	public void setRightBtn(View btn) {
		if (btn != null) {
			mRightView = btn;
			disposeAnimationState(MainActivity.CURRENTSTATE);
			if (mPlayerListener == null) {
				mPlayerListener = new PlayerListener();
			}
			// Calling setRightBtn again reuses mPlayerListener, so the observer key stays the
			// same.
			PlayLogicManager.newInstance().addObserver(mPlayerListener.toString(), mPlayerListener);
			mRightView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Long press toggles play/pause unless a track is still loading
					if(MainActivity.CURRENTSTATE ==MainActivity.PLAY_STATE_LOADING )
					{
						return true;
						}
					// Loading is excluded above, so here the state is playing or normal and the
					// press toggles it.
					boolean isPlaying = PlayLogicManager.newInstance().getIsPlaying();
					if(isPlaying)
					{
						PlayLogicManager.newInstance().pause();
						MainActivity.CURRENTSTATE = MainActivity.PLAY_STATE_NOMAL;
						disposeAnimationState(MainActivity.PLAY_STATE_NOMAL);
					}
					else
					{
						boolean isSuccess = PlayLogicManager.newInstance().play();
						// State and animation change only if play() reports success; otherwise the
						// button keeps its current look.
						if (isSuccess) {
							MainActivity.CURRENTSTATE = MainActivity.PLAY_STATE_PLAYING;
							disposeAnimationState(MainActivity.PLAY_STATE_PLAYING);
						}
					}
					return true;
				}
			});

		}
	}
	/**
	 * Keeps MainActivity.CURRENTSTATE and the button in step: preparing means loading, start of
	 * play means playing, and pause, completion or stop mean normal. Callbacks with empty bodies
	 * leave both untouched.
	 */
	public class PlayerListener extends IRemotePlayerListener.Stub {

		@Override
		public void onError(int what, int extra) throws RemoteException {
			// Resets the shared state only; the button keeps its current animation until a
			// callback that redraws it.
			MainActivity.CURRENTSTATE = MainActivity.PLAY_STATE_NOMAL;

		}

		@Override
		public void onPreparing() throws RemoteException {
			MainActivity.CURRENTSTATE = MainActivity.PLAY_STATE_LOADING;
			disposeAnimationState(MainActivity.CURRENTSTATE);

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
			MainActivity.CURRENTSTATE = MainActivity.PLAY_STATE_PLAYING;
			disposeAnimationState(MainActivity.CURRENTSTATE);

		}

		@Override
		public void onMusicPause() throws RemoteException {
			MainActivity.CURRENTSTATE = MainActivity.PLAY_STATE_NOMAL;
			disposeAnimationState(MainActivity.CURRENTSTATE);

		}

		@Override
		public void onProgressChanged(int currentMilliseconds) throws RemoteException {
		}

		@Override
		public void onCompletion() throws RemoteException {
			MainActivity.CURRENTSTATE = MainActivity.PLAY_STATE_NOMAL;
			disposeAnimationState(MainActivity.CURRENTSTATE);

		}

		@Override
		public void onMusicStop() throws RemoteException {
			MainActivity.CURRENTSTATE = MainActivity.PLAY_STATE_NOMAL;
			disposeAnimationState(MainActivity.CURRENTSTATE);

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

	/**
	 * Posting to the handler runs the view changes on the handler's thread whatever thread called
	 * in. mRightView must already be set by setRightBtn. Values other than the three state
	 * constants change nothing.
	 */
	public void disposeAnimationState(final int state) {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				switch (state) {
				// Normal: stops any running animation and installs music_animation without
				// starting it, so the drawable rests on its first frame.
				case MainActivity.PLAY_STATE_NOMAL:
					if (mRightAnimationDrawable != null && mRightAnimationDrawable.isRunning()) {
						mRightAnimationDrawable.stop();
					}
					if (mLoadingAnimationDrawable != null && mLoadingAnimationDrawable.isRunning()) {
						mLoadingAnimationDrawable.stop();
					}
					mRightView.setBackgroundResource(R.drawable.music_animation);
					mLoadingAnimationDrawable = (AnimationDrawable) mRightView.getBackground();
					break;
				// Playing: the same music_animation drawable as the normal state, but started.
				case MainActivity.PLAY_STATE_PLAYING:
					if (mLoadingAnimationDrawable != null && mLoadingAnimationDrawable.isRunning()) {
						mLoadingAnimationDrawable.stop();
					}
					mRightView.setBackgroundResource(R.drawable.music_animation);
					mLoadingAnimationDrawable = (AnimationDrawable) mRightView.getBackground();
					mLoadingAnimationDrawable.start();
					break;
				// Loading: switches to music_loading_animation and starts it; it is kept in
				// mLoadingAnimationDrawable so the next state can stop it.
				case MainActivity.PLAY_STATE_LOADING:
					if (mRightAnimationDrawable != null && mRightAnimationDrawable.isRunning()) {
						mRightAnimationDrawable.stop();
					}
					mRightView.setBackgroundResource(R.drawable.music_loading_animation);
					mLoadingAnimationDrawable = (AnimationDrawable) mRightView.getBackground();
					mLoadingAnimationDrawable.start();
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Separate try blocks so a failure to unregister the receiver still lets the observer be
		// removed.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {

		}
		try {
			if (mPlayerListener != null) {
				PlayLogicManager.newInstance().deleteObserver(mPlayerListener.toString());
			}
		} catch (Exception e) {

		}
	}
	/**
	 * Requests the songs for ids and plays the first one. State 1 with a non-null result is
	 * success, state 2 is a time-out, and anything else is a generic failure.
	 */
	public void playByGids(String ids) {
		MusicHttpApi.requestsOnlineMuiscByGIDS(this, ids, new OnRequestListener() {

			@Override
			public void onResponse(final String url, final int state, final Object result, final int requestCode) {
				mHandler.post(new Runnable() {

					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						// Example: state 1 with an empty list shows request_play_fail; state 1
						// with a null result falls to the else branch and, since state is not 2,
						// shows request_fail.
						if (state == 1 && result != null) {
							List<OlSongVO> list = (List<OlSongVO>) result;
							if (list != null && list.size() > 0) {
								onOnlineMusicItemClick(list, 0);
							} else {
								Toast.makeText(getApplicationContext(), R.string.request_play_fail, Toast.LENGTH_SHORT).show();

							}

						} else {
							if (state == 2) {
								Toast.makeText(getApplicationContext(), R.string.time_out, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT).show();

							}
						}
					}
				});
			}
		});
	}
	/**
	 * Same request as playByGids, but the first song goes to DownloadSelectActivity as the
	 * "song_vo" extra instead of being played.
	 */
	public void downByGids(String ids) {
		MusicHttpApi.requestsOnlineMuiscByGIDS(this, ids, new OnRequestListener() {

			@Override
			public void onResponse(final String url, final int state, final Object result, final int requestCode) {
				mHandler.post(new Runnable() {

					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						if (state == 1 && result != null) {
							List<OlSongVO> list = (List<OlSongVO>) result;
							// result was checked non-null above, so the cast list is non-null
							// here.
							if (list.size() > 0) {
								Intent intent = new Intent(getApplicationContext(), DownloadSelectActivity.class);
								intent.putExtra("song_vo", list.get(0));
								startActivity(intent);
							} else {
								Toast.makeText(getApplicationContext(), R.string.request_play_fail, Toast.LENGTH_SHORT).show();

							}

						} else {
							if (state == 2) {
								Toast.makeText(getApplicationContext(), R.string.time_out, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT).show();

							}
						}
					}
				});
			}
		});
	}

}
