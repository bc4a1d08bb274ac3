/*
 * Shows and controls what PlayLogicManager is playing. onCreate registers a PlayerListener under
 * its toString key, and onDestroy removes it by the same key. The listener's callbacks refresh the
 * play button, the seek bar and the lyric line as the player prepares, plays, pauses, stops and
 * reports progress. showMusic reloads the song's text, starts the lyric lookup, whose result comes
 * to onFinishLoadedLRC or onError, and fetches the singer picture. It runs on create, on a new
 * intent, on previous/next and when the player starts preparing a song; onResume reapplies the
 * background and the keep-screen-on setting.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.component.service.IRemotePlayerListener;
import com.fennelin.music.net.FennelinAsyncImageLoader;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.IsFristSettingTime;
import com.fennelin.music.utils.SearchImage;
import com.fennelin.music.utils.SearchPictureAndLrcManager;
import com.fennelin.music.widget.Header;
import com.fennelin.music.widget.LrcView;
import com.fennelin.music.widget.ShowCopyrightDialog;

import java.lang.ref.SoftReference;

/**
 * The play screen: the song that PlayLogicManager holds, its singer's picture, its lyric, the
 * progress with seeking, and the controls (previous, play/pause, next, play mode, the queue, the
 * sleep timer). It follows the player through an IRemotePlayerListener observer.
 */
public class PlayActivity extends BaseActivity implements FennelinAsyncImageLoader.ILoadedImage {

	// The play modes in PlayLogicManager's order: 0 in order, 1 repeat one, 2 random, 3 repeat all.
	private static final String[] PLAY_TYPE_NAMES = { "顺序播放", "单曲循环", "随机播放", "循环播放" };

	private View mViewPlayBg;
	private TextView mTvSong;
	private TextView mTvSinger;
	private ImageView mImgPicture;
	private LrcView mLrcView;
	private TextView mTvCurrentTime;
	private TextView mTvTotalTime;
	private SeekBar mSeekBar;
	private Button mBtnPlay;
	private Button mBtnPlayMode;

	/**
	 * The song on screen; later results are compared with it to tell whether they are for a song
	 * that is no longer shown.
	 */
	private MusicInfo mMusicInfo;
	// True while the user drags the seek bar, so progress callbacks do not move it.
	private boolean mIsSeeking = false;
	private PlayerListener mPlayerListener;
	private SearchPictureAndLrcManager mSearchPictureAndLrcManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		initHeader();
		initUI();
		mSearchPictureAndLrcManager = SearchPictureAndLrcManager.getInstance();
		mPlayerListener = new PlayerListener();
		// The listener's toString is the key, the same one onDestroy removes it by.
		PlayLogicManager.newInstance().addObserver(mPlayerListener.toString(), mPlayerListener);
		// The first visit to this screen arms the one-time tip that MainActivity shows about the
		// header's play icon.
		if (SPHelper.newInstance().getIsFristStartActivity() == MainActivity.STATE_PLAY_ACTIVITY_NOMAL) {
			SPHelper.newInstance().setIsFristStartActivity(MainActivity.STATE_PLAY_ACTIVITY_FRIST);
		}
		showMusic();
		// At 23:00 the first time: the offer of the sleep timer.
		IsFristSettingTime.getInstance().setting(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent to the running screen reloads the song shown, since the player may have
		// switched songs meanwhile.
		showMusic();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setPlayBG();
		// The lyric keep-screen-on setting is read on every resume, so a change made on another
		// screen takes effect on return.
		if (SPHelper.newInstance().getLrcScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		updatePlayState();
		// Callbacks may have been missed while hidden, so the state and position are read directly
		// from the player.
		updateProgress(PlayLogicManager.newInstance().getCurrentPosition());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PlayLogicManager.newInstance().deleteObserver(mPlayerListener.toString());
	}

	public void initHeader() {
		mHeader = (Header) findViewById(R.id.header);
		mHeader.setTitle("播放", false);
		mHeader.setLeftBtn(R.drawable.back_selector, new BaseActivity.OnBackClickListener());
		mHeader.removeRightBtn();
	}

	public void initUI() {
		mViewPlayBg = findViewById(R.id.viewPlayBg);
		mTvSong = (TextView) findViewById(R.id.tvSong);
		mTvSinger = (TextView) findViewById(R.id.tvSinger);
		mImgPicture = (ImageView) findViewById(R.id.imgPicture);
		mLrcView = (LrcView) findViewById(R.id.lrcView);
		mTvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
		mTvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mBtnPlay = (Button) findViewById(R.id.btnPlay);
		mBtnPlayMode = (Button) findViewById(R.id.btnPlayMode);

		mLrcView.setDefaultColors(getResources().getColor(R.color.lrc_time_default));
		mLrcView.setHeightLightColors(getResources().getColor(R.color.lrc_time_height_light));

		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mTvSong.setOnClickListener(mOnClickListener);
		findViewById(R.id.btnPrev).setOnClickListener(mOnClickListener);
		mBtnPlay.setOnClickListener(mOnClickListener);
		findViewById(R.id.btnNext).setOnClickListener(mOnClickListener);
		mBtnPlayMode.setOnClickListener(mOnClickListener);
		findViewById(R.id.btnPlayingList).setOnClickListener(mOnClickListener);
		findViewById(R.id.btnSleepTimer).setOnClickListener(mOnClickListener);
		mBtnPlayMode.setText(getPlayTypeName(PlayLogicManager.newInstance().getPlayType()));
	}

	/**
	 * The background chosen in PlayBGActivity (0 to 2).
	 */
	public void setPlayBG() {
		// Any value other than 1 or 2 falls back to the first background.
		switch (SPHelper.newInstance().getPlayBG()) {
		case 1:
			mViewPlayBg.setBackgroundResource(R.drawable.icon_play_bg02);
			break;
		case 2:
			mViewPlayBg.setBackgroundResource(R.drawable.icon_play_bg03);
			break;
		default:
			mViewPlayBg.setBackgroundResource(R.drawable.icon_play_bg01);
			break;
		}
	}

	/**
	 * Shows the current song and looks up its lyric and singer picture.
	 */
	public void showMusic() {
		mMusicInfo = PlayLogicManager.newInstance().getMusicInfo();
		mLrcView.clear();
		// With no song only placeholders are shown: empty singer, the failed lyric state and
		// zeroed progress; no lookup starts.
		if (mMusicInfo == null) {
			mTvSong.setText("没有正在播放的歌曲");
			mTvSinger.setText("");
			mLrcView.searchFail();
			updateProgress(0);
			return;
		}
		mTvSong.setText(mMusicInfo.getTitle());
		mTvSinger.setText(mMusicInfo.getArtist());
		mImgPicture.setImageResource(R.drawable.icon_singer_default_bg);
		mLrcView.loading();
		// The lyric result comes back through this activity's ILoadedImage callbacks,
		// onFinishLoadedLRC or onError.
		mSearchPictureAndLrcManager.getLrcUrlFromNet(this, this, mMusicInfo.getTitle(), mMusicInfo.getArtist(),
				mMusicInfo.getLyricId());
		// Captured so the picture callback can compare it by identity with whatever mMusicInfo is
		// when the picture arrives.
		final MusicInfo musicInfo = mMusicInfo;
		new SearchImage().getSingerImageUrlFromNet(true, this, musicInfo.getArtist(), musicInfo.getAlbum(),
				new SearchImage.onSearchPicCallBack() {

					@Override
					public void onBitmap(final Bitmap bitmap, String url) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// A picture that comes after the song changed is dropped.
								if (bitmap != null && !isFinishing() && musicInfo == mMusicInfo) {
									mImgPicture.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
		updatePlayState();
		updateProgress(PlayLogicManager.newInstance().getCurrentPosition());
	}

	public void updatePlayState() {
		mBtnPlay.setText(PlayLogicManager.newInstance().getIsPlaying() ? "暂停" : "播放");
	}

	/**
	 * Moves the seek bar and the times to position (ms) of the song's length.
	 */
	public void updateProgress(int position) {
		// The player's duration is preferred; when it is 0 or less, the duration stored in the
		// MusicInfo is used.
		int duration = PlayLogicManager.newInstance().getDuration();
		if (duration <= 0 && mMusicInfo != null) {
			duration = mMusicInfo.getDuration();
		}
		mTvTotalTime.setText(formatTime(duration));
		// The total time is always updated, but the bar and current time are left alone while the
		// user drags.
		if (!mIsSeeking) {
			// A non-positive duration gives a bar with max 0.
			mSeekBar.setMax(duration > 0 ? duration : 0);
			mSeekBar.setProgress(position);
			mTvCurrentTime.setText(formatTime(position));
		}
	}

	public static String formatTime(int milliseconds) {
		// 125000 ms gives 125 s, shown as "02:05"; minutes are not wrapped into hours, so 3725000
		// ms shows "62:05".
		int seconds = milliseconds / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	public static String getPlayTypeName(int playType) {
		// A play type outside 0 to 3 shows the first name.
		return playType >= 0 && playType < PLAY_TYPE_NAMES.length ? PLAY_TYPE_NAMES[playType] : PLAY_TYPE_NAMES[0];
	}

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PlayLogicManager playLogicManager = PlayLogicManager.newInstance();
			switch (v.getId()) {
			case R.id.btnPrev:
				playLogicManager.prev();
				// The song is redrawn at once; the player's onPreparing callback redraws it again.
				showMusic();
				break;
			case R.id.btnNext:
				playLogicManager.next(true);
				showMusic();
				break;
			case R.id.btnPlay:
				if (playLogicManager.getIsPlaying()) {
					playLogicManager.pause();
				} else {
					playLogicManager.play();
				}
				updatePlayState();
				break;
			case R.id.btnPlayMode:
				// Cycles 0, 1, 2, 3 and back: from 3, (3 + 1) % 4 is 0.
				int playType = (playLogicManager.getPlayType() + 1) % PLAY_TYPE_NAMES.length;
				playLogicManager.setPlayType(playType);
				mBtnPlayMode.setText(getPlayTypeName(playType));
				break;
			case R.id.btnPlayingList:
				startActivity(PlayingListActivity.class);
				break;
			case R.id.btnSleepTimer:
				startActivity(SettingSleepTimeActivity.class);
				break;
			case R.id.tvSong:
				// The source of the online song that plays.
				if (playLogicManager.getCurOnlineMusic() != null) {
					ShowCopyrightDialog dialog = new ShowCopyrightDialog(PlayActivity.this, R.style.theme_dialog);
					dialog.disposeFromPlayActivity(playLogicManager.getCurOnlineMusic());
					dialog.showDialog();
				}
				break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// While dragging, only the time text follows the finger; the player seeks only when
			// the finger is lifted.
			if (fromUser) {
				mTvCurrentTime.setText(formatTime(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mIsSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mIsSeeking = false;
			// The bar's max is the duration in ms, so its progress is a position in ms; the lyric
			// is moved at once instead of waiting for the next progress callback.
			PlayLogicManager.newInstance().seekTo(seekBar.getProgress());
			mLrcView.updateIndex(seekBar.getProgress());
			mLrcView.invalidate();
		}
	};

	/**
	 * Player callbacks; PlayLogicManager calls them on the main thread.
	 */
	public class PlayerListener extends IRemotePlayerListener.Stub {

		@Override
		public void onError(int what, int extra) throws RemoteException {
			updatePlayState();
		}

		@Override
		public void onPreparing() throws RemoteException {
			showMusic();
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
			updatePlayState();
			updateProgress(PlayLogicManager.newInstance().getCurrentPosition());
		}

		@Override
		public void onMusicPause() throws RemoteException {
			updatePlayState();
		}

		@Override
		public void onProgressChanged(int currentMilliseconds) throws RemoteException {
			// The position is written into mMusicInfo before the bar and the lyric follow it.
			if (mMusicInfo != null) {
				mMusicInfo.setCurrentTime(currentMilliseconds);
			}
			updateProgress(currentMilliseconds);
			mLrcView.updateIndex(currentMilliseconds);
			mLrcView.invalidate();
		}

		@Override
		public void onCompletion() throws RemoteException {
			updatePlayState();
		}

		@Override
		public void onMusicStop() throws RemoteException {
			updatePlayState();
			// On stop the bar and the current time go back to 0.
			updateProgress(0);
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
			// The buffered share is scaled to the bar's max: with max 200000 and 30 percent, the
			// secondary progress is 60000.
			mSeekBar.setSecondaryProgress(mSeekBar.getMax() * percent / 100);
		}
	}

	@Override
	public void onFinishLoaded(SoftReference<Drawable> imageDrawable, String imageName) {
	}

	@Override
	public void onError(boolean isImage, Exception e) {
		// Only a lyric failure changes the screen; an image error leaves the default picture.
		if (!isImage) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mLrcView.searchFail();
				}
			});
		}
	}

	@Override
	public void onFinishLoadedLRC(final String lrcPath, final String songName) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The song is read from the player, not mMusicInfo, so the lyric is checked
				// against what plays now.
				MusicInfo info = PlayLogicManager.newInstance().getMusicInfo();
				if (lrcPath == null || lrcPath.equals("") || info == null || info.getTitle() == null) {
					mLrcView.searchFail();
					return;
				}
				// As on the sleep timer screen: the title up to its first "_" must be the song the
				// lyric was found for, or the lyric belongs to an earlier song.
				String title = info.getTitle();
				if (title.contains("_")) {
					title = title.split("_")[0];
				}
				if (title.equals(songName)) {
					mLrcView.clear();
					mLrcView.setLyric(lrcPath);
					// The new lyric starts at the line of the current position, not at its top.
					mLrcView.updateIndex(PlayLogicManager.newInstance().getCurrentPosition());
					mLrcView.invalidate();
				} else {
					mLrcView.searchFail();
				}
			}
		});
	}
}
