/*
 * Shows one of three child pages by the checked radio button and keeps each page once made.
 * onActivityCreated hooks the tab listener and shows the starting page, and each later check runs
 * showPage, which detaches the other pages and then adds or attaches the chosen one in one
 * child-manager transaction.
 */
package com.fennelin.music.fragment.online;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.fennelin.music.R;
import com.fennelin.music.fragment.BaseFragment;

/**
 * The online tab's page: the tabs Top / Category / Singer, each page shown in this fragment's own
 * container through its child FragmentManager. A page once made is kept (detached) and attached
 * again when its tab is checked.
 */
public class OnlineFragment extends BaseFragment {

	public static final String TAG_TOP = "top";
	public static final String TAG_CATEGORY = "category";
	public static final String TAG_SINGER = "singer";

	private RadioGroup mRgOnlineTabs;

	public OnlineFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_online, null);
		mRgOnlineTabs = (RadioGroup) view.findViewById(R.id.rgOnlineTabs);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mRgOnlineTabs.setOnCheckedChangeListener(mOnCheckedChangeListener);
		// Setting the listener does not report the button already checked, so the first page is
		// shown here; after a re-creation the child manager has restored the pages, and showPage
		// finds them by tag instead of adding them again.
		showPage(mRgOnlineTabs.getCheckedRadioButtonId());
	}

	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			showPage(checkedId);
		}
	};

	/**
	 * Shows the page of the tab checkedId and detaches the others.
	 */
	public void showPage(int checkedId) {
		String tag;
		// An id matching no case, such as -1 when no button is checked, shows the Top page.
		switch (checkedId) {
		case R.id.rboCategory:
			tag = TAG_CATEGORY;
			break;
		case R.id.rboSinger:
			tag = TAG_SINGER;
			break;
		default:
			tag = TAG_TOP;
			break;
		}
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		String[] tags = { TAG_TOP, TAG_CATEGORY, TAG_SINGER };
		for (String other : tags) {
			Fragment f = fm.findFragmentByTag(other);
			// The chosen page is skipped here; a page never made or already detached needs
			// nothing.
			if (f != null && !other.equals(tag) && !f.isDetached()) {
				ft.detach(f);
			}
		}
		Fragment page = fm.findFragmentByTag(tag);
		if (page == null) {
			if (TAG_CATEGORY.equals(tag)) {
				page = new CategoryFragment();
			} else if (TAG_SINGER.equals(tag)) {
				page = new SingerFragment();
			} else {
				page = new TopFragment();
			}
			ft.add(getContainerViewID(), page, tag);
		} else if (page.isDetached()) {
			ft.attach(page);
		}
		ft.commitAllowingStateLoss();
		// Runs the commit now, so that a quick second showPage finds the page just added and does
		// not add another under the same tag.
		fm.executePendingTransactions();
	}
}
