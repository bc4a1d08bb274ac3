package com.fennelin.music;

import android.app.Application;
import android.content.Intent;

import com.fennelin.music.play.PlayLogicManager;

/**
 * The application. It keeps the running instance for code that needs a Context without one at
 * hand, and owns the one sleep timer that the screens share.
 */
public class Fennelin extends Application {

	/**
	 * The action every screen listens for to finish itself (BaseActivity.RECEVICE_EXIT_APP).
	 */
	private static final String ACTION_EXIT_APP = "ExitApp";

	private static Fennelin mInstance;

	private SleepTimer mSleepTimer = new SleepTimer();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	/**
	 * Returns the running application, set in onCreate.
	 */
	public static Fennelin newInstance() {
		return mInstance;
	}

	public SleepTimer getSleepTimer() {
		return mSleepTimer;
	}

	/**
	 * Leaves the app: the shared sleep timer and the player stop, and every open screen finishes on
	 * the ExitApp broadcast.
	 */
	public void exit() {
		mSleepTimer.cancelTimer();
		PlayLogicManager.newInstance().stop();
		sendBroadcast(new Intent(ACTION_EXIT_APP));
	}
}
