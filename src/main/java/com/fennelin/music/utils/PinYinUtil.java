package com.fennelin.music.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Letters for the side bar and the letter order: a Chinese character counts by its pinyin (the
 * first reading), a Latin letter by itself, anything else as '#'.
 */
public class PinYinUtil {

	private static HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();
	static {
		mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * The upper-case initial of c: 'Z' for '张', 'A' for 'a', '#' for a digit or a sign.
	 */
	public static char getFirstLetter(char c) {
		String pinyin = getPinYin(c);
		char first = pinyin.charAt(0);
		if (first >= 'A' && first <= 'Z') {
			return first;
		}
		return '#';
	}

	/**
	 * The sort key of a title or a name: its first letter as a String, "#" when it has none.
	 */
	public static String getSortKey(String s) {
		if (s == null || s.trim().length() == 0) {
			return "#";
		}
		return String.valueOf(getFirstLetter(s.trim().charAt(0)));
	}

	/**
	 * The whole text in upper case with each Chinese character replaced by its pinyin, to order
	 * texts that share a first letter.
	 */
	public static String getPinYin(String s) {
		StringBuilder sb = new StringBuilder();
		if (s != null) {
			String text = s.trim();
			for (int i = 0; i < text.length(); i++) {
				sb.append(getPinYin(text.charAt(i)));
			}
		}
		return sb.toString();
	}

	private static String getPinYin(char c) {
		try {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
				return pinyins[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return String.valueOf(Character.toUpperCase(c));
	}
}
