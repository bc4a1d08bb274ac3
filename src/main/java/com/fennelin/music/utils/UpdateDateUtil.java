package com.fennelin.music.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * How long ago something was posted, as list rows show it.
 */
public class UpdateDateUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * "刚刚" within a minute, then "N分钟前", "N小时前", "N天前" up to a month, then the date
	 * (yyyy-MM-dd); "" for no date.
	 */
	public static String getTime(Date date) {
		if (date == null) {
			return "";
		}
		long ago = System.currentTimeMillis() - date.getTime();
		if (ago < MINUTE) {
			return "刚刚";
		} else if (ago < HOUR) {
			return ago / MINUTE + "分钟前";
		} else if (ago < DAY) {
			return ago / HOUR + "小时前";
		} else if (ago < 30 * DAY) {
			return ago / DAY + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}
}
