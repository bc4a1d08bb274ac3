/*
 * Hosts a SingerDetailFragment in the container layout, passing on the search id and singer logo
 * URL from the intent under the same keys; an intent without a search id closes the screen at
 * once.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.fragment.online.SingerDetailFragment;

public class SingerDetailActivity extends BaseActivity {

	public static final String KEY_SEARCH_ID = "search_id";
	public static final String KEY_SINGER_LOGO_URL = "singerUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);

		String searchId = getIntent().getStringExtra(KEY_SEARCH_ID);
		String singerUrl = getIntent().getStringExtra(KEY_SINGER_LOGO_URL);
		// Without a search id there is nothing to show, so the activity finishes before adding any
		// fragment.
		if (searchId == null || searchId.equals("")) {
			finish();
			return;
		}
		// A screen made again (turned, say) gets its fragment back from the saved state.
		if (savedInstanceState != null) {
			return;
		}
		SingerDetailFragment fragment = new SingerDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_SEARCH_ID, searchId);
		bundle.putString(KEY_SINGER_LOGO_URL, singerUrl);
		fragment.setArguments(bundle);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.container, fragment);
		ft.commit();
		// Runs the add at once so the fragment is attached before onCreate returns rather than on
		// a later pass.
		getSupportFragmentManager().executePendingTransactions();
	}
}
