/*
 * Full-screen sleep-timer screen that shows a countdown, previous, next and timer buttons, and a
 * small lyric view for the playing track. onCreate reads the sleep time from the intent and
 * finishes when it is missing; otherwise it registers PlayerListener with PlayLogicManager, starts
 * the shared timer and fetches lyrics for the current track. Timer ticks, player events and lyric
 * callbacks may arrive off the main thread, so view changes go through mHandler. onDestroy cancels
 * the shared timer and removes the listener under the key it was added with, and the back key asks
 * before closing.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.Fennelin;
import com.fennelin.music.R;
import com.fennelin.music.SleepTimer;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.component.service.IRemotePlayerListener;
import com.fennelin.music.net.FennelinAsyncImageLoader;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.Lg;
import com.fennelin.music.utils.SearchPictureAndLrcManager;
import com.fennelin.music.widget.CustomDialog;
import com.fennelin.music.widget.LrcView;
import com.encore.libs.utils.Log;

import java.lang.ref.SoftReference;

public class SleepTimerActivity extends BaseActivity implements FennelinAsyncImageLoader.ILoadedImage {

	public final String TAG = "SleepTimerActivity";
	/**
	 * Time handed to the shared sleep timer; -1 marks that the intent or a result carried none.
	 */
	public int mSleepTime = 0;
	private TextView mTvTime;
	private ImageView mImgPer;
	private ImageView mImgNext;
	private ImageView mImgTimer;
	private LrcView mMiniLyric;
	private SearchPictureAndLrcManager mSearchPictureAndLrcManager;
	/**
	 * Track whose lyrics are shown; refreshed on each start of play and given the play position as
	 * it advances.
	 */
	private MusicInfo mMusicInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.sleep_timer);

		mSleepTime = getIntent().getIntExtra(SettingSleepTimeActivity.SLEEP_TIME, -1);
		// With no time in the intent nothing is started and the screen closes.
		if (mSleepTime == -1) {
			finish();
		} else {
			// The class name is the observer key; onDestroy removes the listener with that same
			// key, so the two must stay in step.
			PlayLogicManager.newInstance().addObserver(
					PlayerListener.class.toString(), new PlayerListener());

			mSearchPictureAndLrcManager = SearchPictureAndLrcManager
					.getInstance();
			initUI();
			setTimer();
			// The lyric view shows its loading state until a lyric result or failure comes back.
			mMiniLyric.clear();
			mMiniLyric.loading();
			mMusicInfo = PlayLogicManager.newInstance().getMusicInfo();
			if (mMusicInfo != null)
				mSearchPictureAndLrcManager.getLrcUrlFromNet(this, this,
						mMusicInfo.getTitle(), mMusicInfo.getArtist(),
						mMusicInfo.getLyricId());
		}
	}

	public void setTimer() {
		// The sleep timer is shared through Fennelin. This screen replaces its time and callback, so
		// the countdown text comes through mSleepTimerCallBack.
		Fennelin.newInstance().getSleepTimer().setTimer(mSleepTime);

		Fennelin.newInstance().getSleepTimer()
				.setSleepTimerCallBack(mSleepTimerCallBack);
	}

	/**
	 * Turns each tick's remaining-time text into a message for mHandler, since the tick may not
	 * arrive on the main thread.
	 */
	public SleepTimer.SleepTimerCallBack mSleepTimerCallBack = new SleepTimer.SleepTimerCallBack() {

		@Override
		public void onSurplusTime(String time) {
			Message msg = new Message();
			msg.obj = time;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Every message it receives is treated as a countdown tick: the time view is shown and set to
	 * the count-down label plus the text. Runnables posted to this same handler run directly and
	 * never reach handleMessage.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mTvTime.setVisibility(View.VISIBLE);
			mTvTime.setText(getString(R.string.count_down) + msg.obj);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog instead of leaving; only the confirm button finishes the
		// activity, and the cancel button has no listener of its own.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final CustomDialog dialog = new CustomDialog(this,
					R.style.theme_dialog);
			dialog.setMessage(getString(R.string.exit_sleep_time));
			dialog.setLeftBtn(getString(R.string.confirm),
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							SleepTimerActivity.this.finish();
							dialog.dismiss();
						}
					});
			dialog.setRightBtn(getString(R.string.cancel), null);
			dialog.showDialog();
		}
		return false;
	}

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any exception from the player calls or the launch is printed and swallowed, so a tap
			// cannot crash the screen.
			try {
				switch (v.getId()) {
				case R.id.imgPer:
					PlayLogicManager.newInstance().prev();
					break;
				case R.id.imgNext:
					PlayLogicManager.newInstance().next(true);
					break;
				case R.id.imgTimer:
					// Opens the setting screen with the current time; its choice comes back in
					// onActivityResult.
					Intent intent = new Intent(SleepTimerActivity.this,
							SettingSleepTimeActivity.class);
					intent.putExtra(SettingSleepTimeActivity.SLEEP_TIME, mSleepTime);
					startActivityForResult(intent, 0);
					break;

				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	public void initUI() {
		mImgPer = (ImageView) findViewById(R.id.imgPer);
		mImgNext = (ImageView) findViewById(R.id.imgNext);
		mImgTimer = (ImageView) findViewById(R.id.imgTimer);
		mTvTime = (TextView) findViewById(R.id.tvTime);

		mMiniLyric = (LrcView) findViewById(R.id.mini_lyric);
		// The mini lyric view ignores touch and draws in its compact mode with the theme's default
		// and highlight colours.
		mMiniLyric.setTouchable(false);
		mMiniLyric.setMiniModel(true);
		mMiniLyric.setClickable(true);
		mMiniLyric.setDefaultColors(getResources().getColor(
				R.color.lrc_time_default));
		mMiniLyric.setHeightLightColors(getResources().getColor(
				R.color.lrc_time_height_light));
		mMiniLyric.setShadowLayer(false);

		mImgPer.setOnClickListener(mOnClickListener);
		mImgNext.setOnClickListener(mOnClickListener);
		mImgTimer.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is shared through Fennelin, so it is cancelled here to stop counting once this
		// screen is gone.
		Fennelin.newInstance().getSleepTimer().cancelTimer();
		PlayLogicManager.newInstance().deleteObserver(
				PlayerListener.class.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result carrying a real time restarts the timer: the old countdown is
		// cancelled first, then setTimer installs the new time and this screen's callback.
		if (resultCode == RESULT_OK) {
			mSleepTime = data.getIntExtra(SettingSleepTimeActivity.SLEEP_TIME, -1);
			if (mSleepTime != -1) {
				Fennelin.newInstance().getSleepTimer().cancelTimer();
				setTimer();
			}
		}
	}

	/**
	 * Binder callback stub registered with PlayLogicManager; since its calls may come off the main
	 * thread, view updates are posted to mHandler.
	 */
	public class PlayerListener extends IRemotePlayerListener.Stub {

		@Override
		public void onError(int what, int extra) throws RemoteException {
			Log.d(TAG, "PlayerListener OnError() what=" + what + " extra"
					+ extra);

			// A player error marks lyric loading as failed in the shared STATUS.
			STATUS = LRC_SEARCH_ERROR;
		}

		@Override
		public void onPreparing() throws RemoteException {
			Log.d(TAG, "PlayerListener onPreparing()");

			preparingInit();
		}

		@Override
		public void onPrepared() throws RemoteException {
			Log.d(TAG, "PlayerListener onPrepared()");
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mMiniLyric.clear();
				}
			});
		}

		@Override
		public void onBufferingUpdate(int percent) throws RemoteException {
		}

		@Override
		public void onStartBuffer() throws RemoteException {
			Log.d(TAG, "PlayerListener onStartBuffer()");
		}

		@Override
		public void onStartPlay() throws RemoteException {
			Log.d(TAG, "PlayerListener onStartPlay()");
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onMusicStarPlay();
				}
			});
		}

		@Override
		public void onMusicPause() throws RemoteException {
			Log.d(TAG, "PlayerListener onMusicPause()");
		}

		@Override
		public void onProgressChanged(int currentMilliseconds)
				throws RemoteException {
			// Keeps the current position on the track info, then moves the lyric highlight to it.
			if (mMusicInfo != null) {
				mMusicInfo.setCurrentTime(currentMilliseconds);
			}
			invalidateLrvView(currentMilliseconds);
		}

		@Override
		public void onCompletion() throws RemoteException {
			Log.d(TAG, "PlayerListener onCompletion()");
		}

		@Override
		public void onMusicStop() throws RemoteException {
			Log.d(TAG, "PlayerListener onMusicStop()");
		}

		@Override
		public void onBufferComplete() throws RemoteException {
			Log.d(TAG, "PlayerListener onBufferComplete()");
		}

		@Override
		public void onOnlineMusicBufferingUpdate(int percent)
				throws RemoteException {
		}

		@Override
		public void onBuffer() throws RemoteException {
			Log.d(TAG, "PlayerListener onBuffer()");
		}

		@Override
		public void onCacheUpdate(long currentCache) throws RemoteException {
			Log.d(TAG, "PlayerListener onCacheUpdate() currentCache:"
					+ currentCache);
		}
	}

	public void invalidateLrvView(final int currentMilliseconds) {
		// Posts the lyric update to the main thread; the null check covers ticks that arrive
		// before initUI has found the view, since the listener is registered first.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mMiniLyric != null) {
					mMiniLyric.updateIndex(currentMilliseconds);
					mMiniLyric.invalidate();
				}
			}
		});
	}

	public void preparingInit() {
		if (mMiniLyric != null) {
			mMiniLyric.clear();
			mMiniLyric.loading();
		}
	}

	public void onMusicStarPlay() {
		// Read afresh because a new track may have started; the lyric view is reset and lyrics are
		// requested for that track.
		mMusicInfo = PlayLogicManager.newInstance().getMusicInfo();
		if (mMusicInfo != null) {
			mMiniLyric.clear();
			mMiniLyric.loading();
			mSearchPictureAndLrcManager.getLrcUrlFromNet(this, this,
					mMusicInfo.getTitle(), mMusicInfo.getArtist(),
					mMusicInfo.getLyricId());
		}
	}

	@Override
	public void onFinishLoaded(SoftReference<Drawable> imageDrawable,
			String imageName) {
	}

	@Override
	public void onError(boolean isImage, Exception e) {
		// Image failures are ignored since this screen shows no cover; only a lyric failure
		// updates the view.
		if (!isImage) {
			loadLrcFail();
		}
	}

	@Override
	public void onFinishLoadedLRC(final String lrcPath, final String songName) {
		Lg.d("onFinishLoadedLRC");
		// A null or empty path counts as a failed search.
		if (lrcPath != null && !lrcPath.equals("")) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					MusicInfo info = PlayLogicManager.newInstance()
							.getMusicInfo();
					if (info != null) {
						String title = info.getTitle();
						if (title != null) {
							// Titles are cut at the first underscore before comparing, so a
							// playing title "Song_Live" matches a lyric found for "Song"; a
							// mismatch means the lyric belongs to a track no longer playing, so
							// the view shows failure instead.
							if (title.contains("_")) {
								title = title.split("_")[0];
							}
							if (title.equals(songName)) {
								STATUS = LRC_SEARCH_FINISH;
								mMiniLyric.clear();
								mMiniLyric.setLyric(lrcPath);
								mMiniLyric.measure(0, 0);
							} else {
								STATUS = LRC_SEARCH_ERROR;
								mMiniLyric.searchFail();
							}
						}
					}
				}
			});
		} else {
			loadLrcFail();
		}
	}

	public void loadLrcFail() {
		// STATUS is set at once; only the view change is posted to the main thread.
		STATUS = LRC_SEARCH_ERROR;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mMiniLyric.searchFail();
			}
		});
	}

	public static final int LRC_SEARCH_ING = 0;
	public static final int LRC_SEARCH_FINISH = 1;
	public static final int LRC_SEARCH_ERROR = 2;
	/**
	 * Static, so one value is shared by every instance and kept after this screen closes; -1 until
	 * a lyric search ends.
	 */
	public static int STATUS = -1;
}
