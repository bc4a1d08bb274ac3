/*
 * Hosts a SearchMusicFragment in the fragment container and routes the back key through it before
 * the activity gets it.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.fragment.dicover.SearchMusicFragment;

/**
 * 搜索主界面
 */
public class SearchMusicActivity extends BaseActivity  {
	
	SearchMusicFragment mSearchFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.fragment_container );
		
		mSearchFragment = new SearchMusicFragment();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, mSearchFragment );
        ft.commit();
        
        // Forces the pending add to complete now, so mSearchFragment is attached by the end of
        // onCreate.
        getSupportFragmentManager().executePendingTransactions();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is passed to the default handling only when onBack returns true. When it returns
		// false, the key is not passed to super and the screen stays open.
		if( keyCode == KeyEvent.KEYCODE_BACK && mSearchFragment != null && !mSearchFragment.onBack() )
			return false;
		return super.onKeyDown(keyCode, event);
	}
	
}
