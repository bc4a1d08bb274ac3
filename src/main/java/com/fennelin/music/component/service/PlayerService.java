package com.fennelin.music.component.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import com.fennelin.music.para.SPHelper;
import com.fennelin.music.play.PlayLogicManager;

/**
 * The playback service. PlayLogicManager starts it when a song starts and stops it when playing
 * stops: a running service keeps the app's process, and the MediaPlayer in it, alive while the
 * screens are gone. While it runs it pauses the song when the headset is pulled out, if the
 * setting (SPHelper.getEarOffPause) says so.
 */
public class PlayerService extends Service {

	private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SPHelper.newInstance().getEarOffPause()) {
				PlayLogicManager.newInstance().pause();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not restarted after the system kills it: the player and its queue are gone with the
		// process.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mNoisyReceiver);
		super.onDestroy();
	}
}
