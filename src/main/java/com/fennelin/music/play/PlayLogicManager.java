package com.fennelin.music.play;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.fennelin.music.Fennelin;
import com.fennelin.music.bean.AppSongPlaycount;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.component.service.IRemotePlayerListener;
import com.fennelin.music.component.service.PlayerService;
import com.fennelin.music.database.dao.IPlayMusicListDao;
import com.fennelin.music.database.dao.impl.PlayMusicListDaoImpl;
import com.fennelin.music.para.UserData;
import com.fennelin.music.utils.Lg;
import com.fennelin.music.utils.RecentPlayUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The player: the queue (local songs or online songs), the current index, the play mode and the one
 * MediaPlayer. Every event goes to the observers on the main thread. While something plays,
 * PlayerService runs so that the app keeps playing in the background.
 */
public class PlayLogicManager {

	// The play modes, as LocalFragment shows them.
	private static final int PLAY_TYPE_ORDER = 0; // 顺序播放
	private static final int PLAY_TYPE_REPEAT_ONE = 1; // 单曲循环
	private static final int PLAY_TYPE_RANDOM = 2; // 随机播放
	private static final int PLAY_TYPE_REPEAT_ALL = 3; // 循环播放

	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;

	private static final int PROGRESS_INTERVAL = 500; // ms between onProgressChanged while playing

	private static PlayLogicManager mInstance;

	private List<MusicInfo> mMusicInfos;
	private List<OlSongVO> mCurOnlineMusicList;
	private boolean mIsNetData;
	private int mIndex;
	private int mPlayType = PLAY_TYPE_ORDER;
	private int mCurrentPlayId = -1;
	private MusicInfo mCurMusic;
	// True when the queued song is not the one in the player, so play() must start it.
	private boolean mQueueChanged;

	private MediaPlayer mMediaPlayer;
	// The song in the player as queued: a MusicInfo, or an OlSongVO for an online song.
	private Object mPlayingSong;
	private int mState = STATE_IDLE;
	private boolean mServiceStarted;

	private final Map<String, IRemotePlayerListener> mObservers = new LinkedHashMap<String, IRemotePlayerListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Random mRandom = new Random();
	// Held while a play count is read and written, so that two counts of one song never race.
	private final Object mPlayCountLock = new Object();

	private PlayLogicManager() {
	}

	public static synchronized PlayLogicManager newInstance() {
		if (mInstance == null) {
			mInstance = new PlayLogicManager();
		}
		return mInstance;
	}

	/**
	 * Queues local songs without playing them, and stores the list so that the next start restores
	 * it.
	 */
	public synchronized void setMusicInfo(List<MusicInfo> musicInfos, int position, String sql, String id) {
		mMusicInfos = musicInfos == null ? new ArrayList<MusicInfo>() : new ArrayList<MusicInfo>(musicInfos);
		mCurOnlineMusicList = null;
		mIsNetData = false;
		mCurrentPlayId = 0;
		mIndex = position;
		// The id names the current song where it is one of the list; otherwise the position stands.
		for (int i = 0; i < mMusicInfos.size(); i++) {
			if (String.valueOf(mMusicInfos.get(i).getId()).equals(id)) {
				mIndex = i;
				break;
			}
		}
		mQueueChanged = true;
		updateCurMusic();
		UserData.getInstence().setCurrentPlayingMusicListSql(sql);
		UserData.getInstence().setCurrentPlayingMusicListID(id);
		UserData.getInstence().setCurrentPlayingPosition(position);
	}

	/**
	 * Queues local songs and plays the one at index.
	 */
	public void setMusicInfoAndPlay(List<MusicInfo> musicInfos, int index, String sql, String listId) {
		setMusicInfo(musicInfos, index, sql, listId);
		// A caller on a worker thread has play() run on the main thread, where the player runs.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			play();
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					play();
				}
			});
		}
	}

	/**
	 * Queues online songs without playing them; play() starts the one at index.
	 */
	public synchronized void setOnlineMusicInfo(List<OlSongVO> olSongVOs, int index) {
		mCurOnlineMusicList = olSongVOs == null ? new ArrayList<OlSongVO>() : new ArrayList<OlSongVO>(olSongVOs);
		mMusicInfos = null;
		mIsNetData = true;
		mIndex = index;
		mQueueChanged = true;
		updateCurMusic();
	}

	/**
	 * Starts the queued song, or resumes a paused one. False when nothing can play.
	 */
	public boolean play() {
		if (getQueueSize() == 0 || mIndex < 0 || mIndex >= getQueueSize()) {
			return false;
		}
		if (!mQueueChanged && mMediaPlayer != null) {
			if (mState == STATE_PAUSED) {
				mMediaPlayer.start();
				mState = STATE_PLAYING;
				startService();
				notifyStartPlay();
				return true;
			}
			if (mState == STATE_PLAYING || mState == STATE_PREPARING) {
				return true;
			}
		}
		return playCurrent();
	}

	public void pause() {
		if (mState == STATE_PLAYING && mMediaPlayer != null) {
			mMediaPlayer.pause();
			mState = STATE_PAUSED;
			mHandler.removeCallbacks(mProgressTicker);
			notifyObservers(new ObserverCall() {
				@Override
				public void call(IRemotePlayerListener l) throws RemoteException {
					l.onMusicPause();
				}
			});
		}
	}

	/**
	 * Stops playing and lets the service go. The sleep timer calls this (through Fennelin.exit)
	 * from its own thread.
	 */
	public void stop() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stop();
				}
			});
			return;
		}
		boolean wasActive = mState != STATE_IDLE;
		releasePlayer();
		stopService();
		if (wasActive) {
			notifyObservers(new ObserverCall() {
				@Override
				public void call(IRemotePlayerListener l) throws RemoteException {
					l.onMusicStop();
				}
			});
		}
	}

	public boolean getIsPlaying() {
		return mState == STATE_PLAYING;
	}

	/**
	 * Plays the next song as the play mode says. fromUser is true for the next button; false when
	 * a song has ended, where "repeat one" plays the same song again and "in order" stops after the
	 * last song.
	 */
	public void next(boolean fromUser) {
		int index = getNextIndex(fromUser);
		if (index < 0) {
			stop();
			return;
		}
		mIndex = index;
		updateCurMusic();
		playCurrent();
	}

	/**
	 * Plays the previous song: a random one in random mode, else the one before (the last one
	 * before the first).
	 */
	public void prev() {
		int size = getQueueSize();
		if (size == 0) {
			return;
		}
		if (mPlayType == PLAY_TYPE_RANDOM) {
			mIndex = getRandomIndex(size);
		} else {
			mIndex = mIndex <= 0 ? size - 1 : mIndex - 1;
		}
		updateCurMusic();
		playCurrent();
	}

	/**
	 * The index to play after the current one, or -1 when playing ends.
	 */
	private int getNextIndex(boolean fromUser) {
		int size = getQueueSize();
		if (size == 0) {
			return -1;
		}
		switch (mPlayType) {
		case PLAY_TYPE_REPEAT_ONE:
			if (!fromUser) {
				return mIndex;
			}
			break;
		case PLAY_TYPE_RANDOM:
			return getRandomIndex(size);
		case PLAY_TYPE_ORDER:
			if (!fromUser && mIndex + 1 >= size) {
				return -1;
			}
			break;
		}
		return mIndex + 1 >= size ? 0 : mIndex + 1;
	}

	private int getRandomIndex(int size) {
		if (size == 1) {
			return 0;
		}
		// Another song than the current one.
		int index = mRandom.nextInt(size - 1);
		return index >= mIndex ? index + 1 : index;
	}

	public void seekTo(int milliseconds) {
		if ((mState == STATE_PLAYING || mState == STATE_PAUSED) && mMediaPlayer != null) {
			mMediaPlayer.seekTo(milliseconds);
		}
	}

	/**
	 * The length of the song in the player in ms; 0 until it is prepared.
	 */
	public int getDuration() {
		if ((mState == STATE_PLAYING || mState == STATE_PAUSED) && mMediaPlayer != null) {
			return mMediaPlayer.getDuration();
		}
		return 0;
	}

	/**
	 * The play position in ms; 0 until the song is prepared.
	 */
	public int getCurrentPosition() {
		if ((mState == STATE_PLAYING || mState == STATE_PAUSED) && mMediaPlayer != null) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	public void setPlayType(int playType) {
		mPlayType = playType;
		UserData.getInstence().setCurrentPlayingType(playType);
	}

	public int getPlayType() {
		return mPlayType;
	}

	/**
	 * -1 none, 0 the local list, else the id of the online list that plays (1 singer songs, 2 a
	 * chart or category).
	 */
	public void setCurrentPlayId(int currentPlayId) {
		mCurrentPlayId = currentPlayId;
	}

	public int getCurrentPlayId() {
		return mCurrentPlayId;
	}

	/**
	 * The current song (for an online song, a MusicInfo made from it), or null.
	 */
	public MusicInfo getmCurMusic() {
		return mCurMusic;
	}

	public MusicInfo getMusicInfo() {
		return mCurMusic;
	}

	public boolean isNetData() {
		return mIsNetData;
	}

	public List<MusicInfo> getCurrentPlayList() {
		return mMusicInfos;
	}

	public List<OlSongVO> getmCurOnlineMusicList() {
		return mCurOnlineMusicList;
	}

	/**
	 * The current online song, or null when none is or the queue is local.
	 */
	public OlSongVO getCurOnlineMusic() {
		return mIsNetData && mCurMusic != null ? mCurOnlineMusicList.get(mIndex) : null;
	}

	public void addObserver(String key, IRemotePlayerListener listener) {
		synchronized (mObservers) {
			mObservers.put(key, listener);
		}
	}

	public void deleteObserver(String key) {
		synchronized (mObservers) {
			mObservers.remove(key);
		}
	}

	private int getQueueSize() {
		List<?> list = mIsNetData ? mCurOnlineMusicList : mMusicInfos;
		return list == null ? 0 : list.size();
	}

	private void updateCurMusic() {
		if (mIndex < 0 || mIndex >= getQueueSize()) {
			mCurMusic = null;
		} else if (mIsNetData) {
			OlSongVO olSongVO = mCurOnlineMusicList.get(mIndex);
			MusicInfo info = new MusicInfo();
			info.setId(-1); // not in the local library
			info.setGid(-1);
			try {
				info.setGid(Long.parseLong(olSongVO.getGid()));
			} catch (NumberFormatException e) {
			}
			info.setTitle(olSongVO.getSong());
			info.setArtist(olSongVO.getSinger());
			info.setPath(getOnlineUrl(olSongVO));
			mCurMusic = info;
		} else {
			mCurMusic = mMusicInfos.get(mIndex);
		}
	}

	private static String getOnlineUrl(OlSongVO olSongVO) {
		String url = olSongVO.getLowUrl();
		if (url == null || url.length() == 0) {
			url = olSongVO.getHighUrl();
		}
		return url;
	}

	/**
	 * Starts the song at mIndex from its beginning. False when it cannot start.
	 */
	private boolean playCurrent() {
		mQueueChanged = false;
		releasePlayer();
		MusicInfo music = mCurMusic;
		if (music == null || music.getPath() == null || music.getPath().length() == 0) {
			notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return false;
		}
		if (!mIsNetData) {
			UserData.getInstence().setCurrentPlayingPosition(mIndex);
		}
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(mOnPreparedListener);
		player.setOnCompletionListener(mOnCompletionListener);
		player.setOnErrorListener(mOnErrorListener);
		player.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		try {
			player.setDataSource(music.getPath());
			player.prepareAsync();
		} catch (Exception e) {
			Lg.d("PlayLogicManager cannot play " + music.getPath() + ": " + e);
			player.release();
			notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return false;
		}
		mMediaPlayer = player;
		mPlayingSong = mIsNetData ? mCurOnlineMusicList.get(mIndex) : music;
		mState = STATE_PREPARING;
		startService();
		notifyObservers(new ObserverCall() {
			@Override
			public void call(IRemotePlayerListener l) throws RemoteException {
				l.onPreparing();
			}
		});
		return true;
	}

	private void releasePlayer() {
		mHandler.removeCallbacks(mProgressTicker);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mState = STATE_IDLE;
	}

	private final MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp != mMediaPlayer) {
				return;
			}
			notifyObservers(new ObserverCall() {
				@Override
				public void call(IRemotePlayerListener l) throws RemoteException {
					l.onPrepared();
				}
			});
			mp.start();
			mState = STATE_PLAYING;
			notifyStartPlay();
			recordPlay(mPlayingSong);
		}
	};

	/**
	 * Each song that starts goes into the recent plays, and its play count (kept by song name) goes
	 * up by one.
	 */
	private void recordPlay(Object song) {
		RecentPlayUtil.addPlay(song);
		final String title;
		final String singer;
		if (song instanceof OlSongVO) {
			title = ((OlSongVO) song).getSong();
			singer = ((OlSongVO) song).getSinger();
		} else {
			title = ((MusicInfo) song).getTitle();
			singer = ((MusicInfo) song).getArtist();
		}
		if (title == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				synchronized (mPlayCountLock) {
					IPlayMusicListDao dao = new PlayMusicListDaoImpl(Fennelin.newInstance());
					List<AppSongPlaycount> counts = dao.selectAppSongPlaycountBySong(title);
					if (counts != null) {
						AppSongPlaycount playcount = counts.get(0);
						playcount.setCount(playcount.getCount() + 1);
						dao.updateAppSongPlaycountData(playcount);
					} else {
						AppSongPlaycount playcount = new AppSongPlaycount();
						playcount.setSong(title);
						playcount.setSinger(singer);
						playcount.setCount(1);
						dao.insertAppSongPlaycount(playcount);
					}
				}
			}
		}.start();
	}

	private final MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != mMediaPlayer) {
				return;
			}
			mHandler.removeCallbacks(mProgressTicker);
			mState = STATE_PAUSED;
			notifyObservers(new ObserverCall() {
				@Override
				public void call(IRemotePlayerListener l) throws RemoteException {
					l.onCompletion();
				}
			});
			next(false);
		}
	};

	private final MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp != mMediaPlayer) {
				return true;
			}
			releasePlayer();
			notifyError(what, extra);
			// Handled: no completion follows.
			return true;
		}
	};

	private final MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, final int percent) {
			if (mp != mMediaPlayer || !mIsNetData) {
				return;
			}
			notifyObservers(new ObserverCall() {
				@Override
				public void call(IRemotePlayerListener l) throws RemoteException {
					l.onOnlineMusicBufferingUpdate(percent);
				}
			});
		}
	};

	private final Runnable mProgressTicker = new Runnable() {
		@Override
		public void run() {
			if (mState != STATE_PLAYING || mMediaPlayer == null) {
				return;
			}
			final int position = mMediaPlayer.getCurrentPosition();
			notifyObservers(new ObserverCall() {
				@Override
				public void call(IRemotePlayerListener l) throws RemoteException {
					l.onProgressChanged(position);
				}
			});
			mHandler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	private void notifyStartPlay() {
		notifyObservers(new ObserverCall() {
			@Override
			public void call(IRemotePlayerListener l) throws RemoteException {
				l.onStartPlay();
			}
		});
		mHandler.removeCallbacks(mProgressTicker);
		mHandler.post(mProgressTicker);
	}

	private void notifyError(final int what, final int extra) {
		notifyObservers(new ObserverCall() {
			@Override
			public void call(IRemotePlayerListener l) throws RemoteException {
				l.onError(what, extra);
			}
		});
	}

	private interface ObserverCall {
		void call(IRemotePlayerListener l) throws RemoteException;
	}

	/**
	 * Tells every observer, on the main thread: their screens touch views in these callbacks.
	 */
	private void notifyObservers(final ObserverCall observerCall) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyObservers(observerCall);
				}
			});
			return;
		}
		List<IRemotePlayerListener> listeners;
		synchronized (mObservers) {
			listeners = new ArrayList<IRemotePlayerListener>(mObservers.values());
		}
		for (IRemotePlayerListener l : listeners) {
			try {
				observerCall.call(l);
			} catch (Exception e) {
				Lg.d("PlayLogicManager observer failed: " + e);
			}
		}
	}

	private void startService() {
		if (mServiceStarted) {
			return;
		}
		Context context = Fennelin.newInstance();
		try {
			context.startService(new Intent(context, PlayerService.class));
			mServiceStarted = true;
		} catch (IllegalStateException e) {
			// Android 8+ refuses to start a service while the app is in the background.
			Lg.d("PlayLogicManager cannot start PlayerService: " + e);
		}
	}

	private void stopService() {
		if (!mServiceStarted) {
			return;
		}
		Context context = Fennelin.newInstance();
		context.stopService(new Intent(context, PlayerService.class));
		mServiceStarted = false;
	}
}
