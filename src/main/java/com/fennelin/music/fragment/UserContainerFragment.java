/*
 * Hosts the user section in the same container layout and places a single UserFragment child in
 * it. Once the activity exists, it titles the header and sets a settings button that opens
 * SettingActivity. It then adds the child under TAG_USER_FRAGMENT, reusing any fragment already
 * stored under that tag. When the view is destroyed, the child is detached by that tag.
 */
package com.fennelin.music.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.music.R;
import com.fennelin.music.activity.SettingActivity;
import com.fennelin.music.fragment.user.UserFragment;
import com.fennelin.music.widget.Header;

public class UserContainerFragment extends BaseFragment{
	/**
	 * Lookup, add and detach all use this tag, so it must match across initChildFragment and
	 * onDestroyView.
	 */
	public static final String TAG_USER_FRAGMENT = "userFragment";
	
	public UserContainerFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View userView = inflater.inflate(R.layout.fragment_container, null);
		return userView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initHeader();
		initChildFragment();
	}
	
	public void initHeader() {
		Header header = getHeaderView();
		if (header != null) {
			header.setTitle("我",false);
			// Clearing the title listener means a tap on the title does nothing in this section.
			header.getTitleView().setOnClickListener(null);
			header.setLeftBtn(R.drawable.btn_setting_selector, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),SettingActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	
	public void initChildFragment() {
		UserFragment userFragment;
		// A found fragment is cast to UserFragment, so nothing else may be stored under this tag;
		// otherwise a new UserFragment is created.
		Fragment fragment = getStackFragment(TAG_USER_FRAGMENT);
		if (fragment != null) {
			userFragment = (UserFragment) fragment;
		} else {
			userFragment = new UserFragment();
		}
		addFragmentToContainer(userFragment, TAG_USER_FRAGMENT, true);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching by the same tag lets initChildFragment find the child again when the view is
		// rebuilt.
		detachFragment(TAG_USER_FRAGMENT);
	}
	
}
