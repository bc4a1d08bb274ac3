/*
 * Hosts a SearchFragment in the fragment container and lets that fragment handle the back key
 * first.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.fragment.online.SearchFragment;

/**
 * 搜索主界面
 */
public class SearchActivity extends BaseActivity {
	
	SearchFragment mSearchFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.fragment_container );
		
		mSearchFragment = new SearchFragment();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, mSearchFragment );
        ft.commit();
        
        // Runs the add transaction at once, so the fragment is attached before onCreate returns
        // rather than on a later frame.
        getSupportFragmentManager().executePendingTransactions();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the fragment's onBack returns false, this returns false without calling super, so the
		// activity is not closed. If it returns true, the key falls through to the default
		// handling.
		if( keyCode == KeyEvent.KEYCODE_BACK && mSearchFragment != null && !mSearchFragment.onBack() )
			return false;
		return super.onKeyDown(keyCode, event);
	}
	
}
