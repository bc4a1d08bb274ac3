/*
 * Reads a category type id and name from the starting intent. When the id is present, both are
 * passed in a Bundle to a CategorySubListFragment placed in the container. Without the id, the
 * activity finishes at once.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.fragment.online.CategorySubListFragment;

public class CategorySubListActivity extends BaseActivity {
	public static final String KEY_CATEGORY_TYPEID = "typeId";
	public static final String KEY_CATEGORY_NAME = "name"; //分类名称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		Intent intent = getIntent();
		// -1 is the default for a missing extra, so a caller that passes -1 itself is rejected
		// too.
		int typeID = intent.getIntExtra(KEY_CATEGORY_TYPEID, -1);
		String name = intent.getStringExtra(KEY_CATEGORY_NAME);
		
		if (typeID == -1) {
			this.finish();
		} else {
			CategorySubListFragment categorySubListFragment = new CategorySubListFragment();
			Bundle b = new Bundle();
			b.putInt(KEY_CATEGORY_TYPEID, typeID);
			// The name is null when the extra is missing, and it is passed on as it is.
			b.putString(KEY_CATEGORY_NAME, name);
			categorySubListFragment.setArguments(b);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    ft.add(R.id.container, categorySubListFragment);
		    ft.commit();
		    // Attaches the fragment immediately instead of on a later pass of the main loop.
		    getSupportFragmentManager().executePendingTransactions();
		}
	}

}
