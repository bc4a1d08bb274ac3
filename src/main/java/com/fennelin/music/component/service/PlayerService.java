package com.fennelin.music.component.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. PlayLogicManager starts it when a song starts and stops it when playing
 * stops: a running service keeps the app's process, and the MediaPlayer in it, alive while the
 * screens are gone.
 */
public class PlayerService extends Service {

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
}
