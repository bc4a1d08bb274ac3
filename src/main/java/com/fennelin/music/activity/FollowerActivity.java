/*
 * Builds the header and then adds a DiscoverFragment in TYPE_MY_READ mode into R.id.container. The
 * transaction is executed at once, so the fragment is attached before onCreate returns.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.fragment.dicover.DiscoverFragment;
import com.fennelin.music.widget.Header;

/**
 * Hosts a DiscoverFragment set to TYPE_MY_READ under the subscribed-topics header.
 */
public class FollowerActivity extends BaseActivity
{

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.follower_layout);
		initHeader();
		DiscoverFragment mDiscoverFragment = new DiscoverFragment();
		// The type is set before the fragment is added, so it is in place before the fragment is
		// attached.
		mDiscoverFragment.setType(DiscoverFragment.TYPE_MY_READ);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.container, mDiscoverFragment);
		ft.commit();
		// Runs the committed transaction now instead of at the next pass of the main thread.
		fm.executePendingTransactions();
	}

	public void initHeader()
	{
		Header mHeader  = (Header) findViewById(R.id.header);
		if (mHeader != null)
		{
			mHeader.setTitle("我订阅的话题", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new BaseActivity.OnBackClickListener());
			// The header's right button is handed to BaseActivity's setRightBtn.
			this.setRightBtn(mHeader.getRightBtn());
		}
	}
}
