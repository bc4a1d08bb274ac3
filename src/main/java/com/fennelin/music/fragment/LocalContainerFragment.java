/*
 * Picks the local screen child: a scan screen until UserData reports that local song info has been
 * saved, otherwise the local song list. The child goes into this fragment's container under
 * TAG_LOCAL_FRAGMENT and is detached when the view is destroyed.
 */
package com.fennelin.music.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.music.R;
import com.fennelin.music.fragment.local.LocalFragment;
import com.fennelin.music.fragment.local.ScanFragment;
import com.fennelin.music.para.UserData;

/**
 * 本地模块的容器：未保存过本地歌曲信息时进入扫描歌曲界面，
 * 
 * 否则进入本地歌曲界面
 */
public class LocalContainerFragment extends BaseFragment {
	public static final String TAG_LOCAL_FRAGMENT = "localFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View userView = inflater
				.inflate(R.layout.fragment_container, null);

		return userView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initChildFragment();
	}

	public void initChildFragment() {
		BaseFragment stackFragment = (BaseFragment) getStackFragment(TAG_LOCAL_FRAGMENT);
		BaseFragment localFragment;
		// A new fragment is built on every call, but addFragmentToContainer uses it only when
		// nothing is registered under the tag yet. Otherwise the earlier child is reattached.
		if (!UserData.getInstence().isSavedLocalMsg()) {
			// 第一次进入
			localFragment = new ScanFragment(this);
		} else {
			// 进入本地歌曲列表
			localFragment = new LocalFragment();
		}
		// Added to the child back stack, so a back press can pop it.
		addFragmentToContainer(localFragment, TAG_LOCAL_FRAGMENT, true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		detachFragment(TAG_LOCAL_FRAGMENT);
	}

}
