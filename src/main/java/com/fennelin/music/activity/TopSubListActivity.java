/*
 * Opens a TopSubListFragment for one list type given by an integer id in the launch intent,
 * passing the id, name and intro text on as fragment arguments under the same keys. An absent id
 * finishes the activity without adding anything.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.fragment.online.TopSubListFragment;

public class TopSubListActivity extends BaseActivity{
	
	public static final String KEY_TOP_TYPEID = "typeId";
	public static final String KEY_TOP_NAME = "name";
	public static final String KEY_TOP_INTOR = "intor";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		
		int typeID= getIntent().getIntExtra(KEY_TOP_TYPEID, -1);
		String name = getIntent().getStringExtra(KEY_TOP_NAME);
		String intor = getIntent().getStringExtra(KEY_TOP_INTOR);
		// -1 is the default returned when the extra is missing, so callers must not use -1 as a
		// real type id.
		if(typeID == -1){
			finish();
		}else{
			TopSubListFragment topSubListFragment = new TopSubListFragment();
			
			Bundle b= new Bundle();
			b.putInt(KEY_TOP_TYPEID, typeID);
			// name and intor may be null when not supplied; they are passed through unchecked.
			b.putString(KEY_TOP_NAME, name);
			b.putString(KEY_TOP_INTOR, intor);
			topSubListFragment.setArguments(b);
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, topSubListFragment);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

}
