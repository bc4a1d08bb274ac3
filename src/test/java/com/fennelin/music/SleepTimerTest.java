package com.fennelin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

	/** When the sleep timer runs out, the app leaves: every screen gets the ExitApp broadcast. */
	@Test
	public void timerRunningOutLeavesTheApp() throws Exception {
		Fennelin app = Fennelin.newInstance();
		final int[] exits = new int[1];
		// Registered as BaseActivity registers its receiver.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				exits[0]++;
			}
		}, new IntentFilter("ExitApp"));

		app.getSleepTimer().setTimer(0);
		long end = System.currentTimeMillis() + 5000;
		while (exits[0] == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(exits[0] > 0);

		// Leaving stops the timer, so it does not leave again each second.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, exits[0]);
	}
}
