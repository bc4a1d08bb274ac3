/*
 * Shows a one-time late-night dialog suggesting the sleep timer. setting checks a stored flag and
 * then the current hour, saves the flag, and shows a dialog whose left button opens
 * SettingSleepTimeActivity. is23 reads the system 12/24-hour setting and treats the hour
 * 23:00–23:59 as late either way.
 */
package com.fennelin.music.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;

import com.fennelin.music.R;
import com.fennelin.music.activity.SettingSleepTimeActivity;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.widget.CustomDialog;

import java.util.Calendar;

public class IsFristSettingTime {

	/**
	 * Lazily created shared instance; the class keeps no other state.
	 */
	private static IsFristSettingTime mInstance;

	public static IsFristSettingTime getInstance() {
		if (mInstance == null) {
			mInstance = new IsFristSettingTime();
		}
		return mInstance;
	}

	// 设置
	public void setting(final Context context) {
		boolean isSetting = SPHelper.newInstance().getIsFirstToSetting();
		if (isSetting == false) {
			boolean is23 = is23(context);
			if (is23) {
				// The flag is saved before the dialog appears, so the prompt does not return even
				// when the user taps cancel.
				SPHelper.newInstance().setIsFirstToSetting();
				final CustomDialog customDialog = new CustomDialog(context, R.style.theme_dialog);
				customDialog.setMessage("夜深了，试试我们的定时关闭功能，睡着后音乐将自动关闭");

				customDialog.setLeftBtn("去设置", new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, SettingSleepTimeActivity.class);
						// The context passed in need not be an Activity, and starting an activity
						// from another kind of Context needs a new task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						customDialog.dismiss();
					}
				});
				customDialog.setRightBtn("取消", new OnClickListener() {

					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});

				customDialog.showDialog();
			}

		}
	}

	/**
	 * 判断是否是23点
	 * 
	 * @param context
	 * @return
	 */
	public boolean is23(Context context) {

		boolean is23 = false;
		long time = System.currentTimeMillis();
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(time);
		// HOUR is the 12-hour field, 0 to 11, so 11 PM reads as 11.
		int hour = mCalendar.get(Calendar.HOUR); // 小时
		String strTimeFormat = android.provider.Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
		// If the setting is null, the 12-hour branch is used. Both branches give true for 23:40:
		// HOUR_OF_DAY is 23, or HOUR is 11 with PM.
		if (strTimeFormat != null && strTimeFormat.equals("24")) {
			if (mCalendar.get(Calendar.HOUR_OF_DAY) == 23) {
				is23 = true;
			}
		} else {
			Calendar cal = Calendar.getInstance();
			// 判断是上午还是下午
			if (cal.get(Calendar.AM_PM) != Calendar.AM) {
				if (hour == 11) {
					is23 = true;
				}
			}
		}

		return is23;
	}
}
