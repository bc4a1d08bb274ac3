/*
 * Hosts the online section inside a generic container layout and places one OnlineFragment child
 * in it. Once the activity exists, it sets the header title, removes the left button and adds the
 * child under TAG_ONLINE_FRAGMENT, reusing any fragment already found under that tag. A back-stack
 * listener shows the tab bar again and restores the header when the user returns here. When the
 * view is destroyed, the child is detached by the same tag.
 */
package com.fennelin.music.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.music.R;
import com.fennelin.music.activity.SearchActivity;
import com.fennelin.music.fragment.online.OnlineFragment;
import com.fennelin.music.widget.Header;
import com.encore.libs.utils.Log;

public class OnlineContainerFragment extends BaseFragment {
	
	/**
	 * One tag is used to look up, add and detach the child, so the same string must be passed to
	 * all three calls.
	 */
	public static final String TAG_ONLINE_FRAGMENT = "onlineFragment";
	public static final String TAG_SINGER_FRAGMENT = "singerFragment";
	
	public OnlineContainerFragment() {
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_container, null);
		
		Log.d("online", "onCreateView()");
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initHeader();
		initChildFragment();
		// Whenever the back stack returns here, the tab bar is shown again and the online title is
		// restored with no left button.
		setOnBackStackListener(new OnBackStatckListener() {
			@Override
			public void onBack() {
				getMainActivity().showTabBar();
				initHeader();
			}
		});
	}
	public void initChildFragment() {
		OnlineFragment onlineFragment;
		// Reusing the fragment found under the tag keeps a recreated container from building a
		// second OnlineFragment; the cast below assumes only an OnlineFragment is ever stored
		// under this tag.
		Fragment fragment = getStackFragment(TAG_ONLINE_FRAGMENT);
		if (fragment != null) {
			onlineFragment = (OnlineFragment) fragment;
		} else {
			onlineFragment = new OnlineFragment();
		}
		addFragmentToContainer(onlineFragment, TAG_ONLINE_FRAGMENT, true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with initChildFragment, which looks the child up again by this tag on the next
		// onActivityCreated.
		detachFragment(TAG_ONLINE_FRAGMENT);
	}
	
	public void initHeader() {
		Header header = getHeaderView();
		if (header != null) {
			header.setTitle(getString(R.string.online).toString(), false);
			header.removeLeftBtn();
			// Clearing the title listener makes a tap on the title do nothing while this section
			// is shown.
			header.getTitleView().setOnClickListener(null);
		}
	}
	
	/**
	 * Opens SearchActivity only for a view whose id is R.id.left; clicks on any other id are
	 * ignored.
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.left:
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
				break;
				
			}
			
		}
	};
}
