/*
 * Counts down a sleep delay in one-second ticks on a java.util.Timer thread, passing the remaining
 * time as "minutes:seconds" text to an optional callback and calling exit() on
 * Fennelin.newInstance() once it runs out. setTimer starts the countdown and cancelTimer stops it
 * and zeroes the minute count. setSleepTimerMinutes only records start and end times and schedules
 * nothing.
 */
package com.fennelin.music;

import java.util.Timer;
import java.util.TimerTask;

public class SleepTimer {
	private int sleepTimerMinutes; // 倒计时多少分钟
	private int mSleepTimerMillisecond; // 剩余时间 -- 毫秒
	public Timer sleepTimer;
	public SleepTimerCallBack mSleepTimerCallBack;

	private long mEndTime = 0; // 结束时间
	private long mStartTime = 0; // 开始时间

	public int getSleepTimerMinutes() {
		return sleepTimerMinutes;
	}

	public void setSleepTimerMinutes(int sleepTimerMinutes) {
		this.sleepTimerMinutes = sleepTimerMinutes;
		this.mSleepTimerMillisecond = sleepTimerMinutes * 60 * 1000;
		mStartTime = System.currentTimeMillis();
		mEndTime = mStartTime + mSleepTimerMillisecond;
	}

	public void setTimer(int minutes) {
		this.sleepTimerMinutes = minutes;
		mSleepTimerMillisecond = sleepTimerMinutes * 60 * 1000;
		sleepTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				// The first tick comes one second after scheduling, so setTimer(1) turns 60000
				// into 59000 and exits on the 60th tick.
				mSleepTimerMillisecond = mSleepTimerMillisecond - 1000;
				if (mSleepTimerMillisecond <= 0) {
					Fennelin.newInstance().exit();
				} else {
					if (mSleepTimerCallBack != null) {
						long temp = mSleepTimerMillisecond;
						long h = temp / 1000 / 60 / 60;
						long m = temp / 1000 / 60 % 60;
						long s = temp / 1000 % 60;
						// Only a value of exactly one hour is folded into the minutes. With 65
						// minutes set, the first tick leaves 3899000 ms, which gives h=1, m=4 and
						// s=59, shown as "64:59". Seconds are not zero-padded, so 5 seconds shows
						// as "64:5".
						if (h == 1) {
							m = 60 + m;
						}
						String timerText = m + ":" + s;
						mSleepTimerCallBack.onSurplusTime(timerText);
					}
				}
			}
		};
		sleepTimer.schedule(task, 1000, 1000);
	}

	public void cancelTimer() {
		if (sleepTimer != null) {
			sleepTimer.cancel();
			sleepTimer = null;
		}
		sleepTimerMinutes = 0;
	}

	public void setSleepTimerCallBack(SleepTimerCallBack sleepTimerCallBack) {
		this.mSleepTimerCallBack = sleepTimerCallBack;
	}

	public interface SleepTimerCallBack {
		public void onSurplusTime(String text);

	}
}
