/*
 * Hosts MessageContainerFragment in the container of a plain fragment layout; the static helper
 * starts the screen.
 */
package com.fennelin.music.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.fragment.user.message.MessageContainerFragment;

public class MessageActivity extends BaseActivity {

	MessageContainerFragment mMessageContainerFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		mMessageContainerFragment = new MessageContainerFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, mMessageContainerFragment);
		ft.commit();
		// Runs the add at once, so the fragment is attached before onCreate returns rather than
		// later.
		getSupportFragmentManager().executePendingTransactions();
	}

	public static void startActivity(Context context) {
		Intent i = new Intent(context, MessageActivity.class);
		context.startActivity(i);
	}
}
