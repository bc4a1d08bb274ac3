/*
 * Switches between two child pages by the checked radio button and keeps each page once made.
 * onActivityCreated hooks the tab listener and shows the starting page, and each later check runs
 * showPage, which detaches the other page and then adds or attaches the chosen one in one
 * child-manager transaction.
 */
package com.fennelin.music.fragment.user.message;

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
import com.fennelin.music.widget.Header;

/**
 * The messages screen: header with back, the tabs Notice / Comment, and the page of the checked
 * tab in this fragment's container (child FragmentManager).
 */
public class MessageContainerFragment extends BaseFragment {

	public static final String TAG_NOTICE = "notice";
	public static final String TAG_COMMENT = "comment";

	private RadioGroup mRgMessageTabs;

	public MessageContainerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, null);
		Header header = (Header) view.findViewById(R.id.header);
		header.setTitle("消息", false);
		header.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
		header.removeRightBtn();
		mRgMessageTabs = (RadioGroup) view.findViewById(R.id.rgMessageTabs);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mRgMessageTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showPage(checkedId);
			}
		});
		showPage(mRgMessageTabs.getCheckedRadioButtonId());
	}

	/**
	 * Shows the page of the tab checkedId and detaches the other one.
	 */
	public void showPage(int checkedId) {
		// Every id but rboComment, including -1 when no button is checked, picks Notice, and the
		// other tag is always the opposite of the chosen one.
		String tag = checkedId == R.id.rboComment ? TAG_COMMENT : TAG_NOTICE;
		String otherTag = checkedId == R.id.rboComment ? TAG_NOTICE : TAG_COMMENT;
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment other = fm.findFragmentByTag(otherTag);
		if (other != null && !other.isDetached()) {
			ft.detach(other);
		}
		Fragment page = fm.findFragmentByTag(tag);
		// The first visit adds the page under its tag so that findFragmentByTag reuses it later; a
		// page already attached, as when the same tab is checked again, is left alone.
		if (page == null) {
			page = TAG_COMMENT.equals(tag) ? new CommentFragment() : new NoticeFragment();
			ft.add(getContainerViewID(), page, tag);
		} else if (page.isDetached()) {
			ft.attach(page);
		}
		ft.commitAllowingStateLoss();
		// Runs the commit now, so that a quick next showPage sees this page and does not add a
		// second one under the same tag.
		fm.executePendingTransactions();
	}
}
