/*
 * Opens a SpecialFragment for one item named by a string id in the launch intent. The id and
 * display name are copied into the fragment's arguments under the same keys the activity reads
 * them with. A missing or empty id finishes the activity without showing anything.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.fragment.online.SpecialFragment;

public class SpecialActivity extends BaseActivity {

	/**
	 * These keys serve both as intent extra names and as fragment argument names, so callers and
	 * SpecialFragment must use these constants rather than their own spellings.
	 */
	public static final String KEY_SPECIAL_ID = "specail_id";
	public static final String KEY_SPECIAL_NAME="specail_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);

		String specialId = getIntent().getStringExtra(KEY_SPECIAL_ID);
		String specialName = getIntent().getStringExtra(KEY_SPECIAL_NAME);
		if (specialId != null && !specialId.equals("")) {
			SpecialFragment specialFragment = new SpecialFragment();

			Bundle b = new Bundle();
			b.putString(KEY_SPECIAL_ID, specialId);
			b.putString(KEY_SPECIAL_NAME, specialName);
			specialFragment.setArguments(b);

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(R.id.container, specialFragment);
			ft.commit();
			// Forces the add to complete synchronously within onCreate.
			getSupportFragmentManager().executePendingTransactions();
		} else {
			finish();
		}
	}
}
