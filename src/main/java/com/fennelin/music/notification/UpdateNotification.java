package com.fennelin.music.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.fennelin.music.Fennelin;

/**
 * The notification shown while the update APK downloads. One at a time; it may be called from any
 * thread.
 */
public class UpdateNotification {

	private static final int NOTIFY_ID = 1001;
	private static final String CHANNEL_ID = "update";

	private static UpdateNotification mInstance;

	private String mFileName;

	private UpdateNotification() {
	}

	public static synchronized UpdateNotification getInstence() {
		if (mInstance == null) {
			mInstance = new UpdateNotification();
		}
		return mInstance;
	}

	/**
	 * Shows the notification for the download of fileName, with no progress yet.
	 */
	public synchronized void setup(String fileName) {
		mFileName = fileName;
		Notification.Builder builder = builder(false);
		builder.setContentTitle(fileName);
		builder.setContentText("正在下载");
		builder.setProgress(0, 0, true);
		notify(builder);
	}

	/**
	 * Shows how many of total bytes (or parts) are done.
	 */
	public synchronized void updateNotify(int progress, int total) {
		Notification.Builder builder = builder(false);
		builder.setContentTitle(mFileName);
		builder.setContentText(total > 0 ? progress * 100L / total + "%" : "正在下载");
		builder.setProgress(total, progress, total <= 0);
		notify(builder);
	}

	/**
	 * Shows a title and a text instead of the progress bar.
	 * 
	 * @param isComplete true when the download is over: the notification then stays until the user
	 *            clears it; false while it goes on
	 */
	public synchronized void update(String title, String text, boolean isComplete) {
		Notification.Builder builder = builder(isComplete);
		builder.setContentTitle(title);
		builder.setContentText(text);
		notify(builder);
	}

	public synchronized void cancel() {
		manager().cancel(NOTIFY_ID);
	}

	private Notification.Builder builder(boolean isComplete) {
		Context context = Fennelin.newInstance();
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (manager().getNotificationChannel(CHANNEL_ID) == null) {
				manager().createNotificationChannel(
						new NotificationChannel(CHANNEL_ID, "更新下载", NotificationManager.IMPORTANCE_LOW));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(isComplete ? android.R.drawable.stat_sys_download_done
				: android.R.drawable.stat_sys_download);
		builder.setOngoing(!isComplete);
		builder.setAutoCancel(isComplete);
		builder.setOnlyAlertOnce(true);
		return builder;
	}

	private void notify(Notification.Builder builder) {
		manager().notify(NOTIFY_ID, builder.getNotification());
	}

	private NotificationManager manager() {
		return (NotificationManager) Fennelin.newInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
