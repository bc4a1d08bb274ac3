/*
 * Sorts SingerBean objects by their letter sort keys, compared with a Collator for the Chinese
 * locale rather than by raw character codes.
 */
package com.fennelin.music.utils;

import com.fennelin.music.bean.SingerBean;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class HotComparator implements Comparator<SingerBean> {
	private Collator mCollator = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(SingerBean o1, SingerBean o2) {
		return (mCollator.compare(o1.getLetterSortKey(), o2.getLetterSortKey()));
	}

}
