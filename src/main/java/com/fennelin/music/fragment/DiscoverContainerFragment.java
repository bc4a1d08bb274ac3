/*
 * Hosts the discover screen inside this fragment's own child container. Once the activity exists,
 * it sets the shared header's title and clears its left button and title click. It then adds or
 * reattaches the DiscoverFragment tagged TAG_DISCOVER_FRAGMENT, and detaches it when this view is
 * torn down.
 */
package com.fennelin.music.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.music.R;
import com.fennelin.music.fragment.dicover.DiscoverFragment;
import com.fennelin.music.widget.Header;

/**
 * 发现模块的容器,用于嵌套发现fragment
 * 
 */
public class DiscoverContainerFragment extends BaseFragment {
	public static final String TAG_DISCOVER_FRAGMENT = "discoverFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the layout must contain R.id.container for the child to
		// attach.
		View discoverView = inflater.inflate(R.layout.fragment_container,null);

		return discoverView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity exists, because the header comes from the host MainActivity.
		initHeader();
		initChildFragment();
	}

	public void initHeader() {
		Header headerView = getHeaderView();
		if (null != headerView) {
			headerView.setTitle("发现",false);
			headerView.removeLeftBtn();
			headerView.getTitleView().setOnClickListener(null);
		}
	}

	/**
	 * An existing child is reused by tag, and setType(TYPE_DISCOVER) applies only to a newly created one.
	 */
	public void initChildFragment() {
		DiscoverFragment discoverFragment = null;
		 Fragment fragment = getStackFragment(TAG_DISCOVER_FRAGMENT);
		 if (null != fragment) {
			 discoverFragment = (DiscoverFragment)fragment;
		} else {
			discoverFragment = new DiscoverFragment();
			discoverFragment.setType(DiscoverFragment.TYPE_DISCOVER);
		}
		// Goes on the child back stack. An existing tagged child is reattached regardless of which
		// instance is passed.
		addFragmentToContainer(discoverFragment, TAG_DISCOVER_FRAGMENT, true);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The child is detached rather than removed, keeping its tag for reuse when the view is
		// rebuilt.
		detachFragment(TAG_DISCOVER_FRAGMENT);
	}
}
