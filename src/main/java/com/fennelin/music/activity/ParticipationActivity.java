/*
 * Hosts a DiscoverFragment set to TYPE_PUBLICK inside the container view, under a header titled
 * for the user's published topics.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.fragment.dicover.DiscoverFragment;
import com.fennelin.music.widget.Header;

public class ParticipationActivity  extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.participation_layout);
		initHeader();
		
		DiscoverFragment mDiscoverFragment = new DiscoverFragment();
		mDiscoverFragment.setType(DiscoverFragment.TYPE_PUBLICK);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, mDiscoverFragment );
		ft.commit();
		// Runs the add at once, so the fragment is attached before onCreate returns.
		getSupportFragmentManager().executePendingTransactions();
	}
	
	public void initHeader(){
		Header mHeader = (Header) findViewById(R.id.header);
		if(mHeader!=null){
			mHeader.setTitle("我发布的话题",false);
			mHeader.setLeftBtn(R.drawable.back_selector,new BaseActivity.OnBackClickListener());
			// Passes the header's right button to BaseActivity's setRightBtn.
			setRightBtn(mHeader.getRightBtn());
		}
	}

}
