/*
 * Hosts a SongMenuDetailFragment in the shared fragment container, set up from one of two launch
 * forms. The two static startActivity helpers tag the intent with a "from" code: 1 carries a
 * serialized AppSongmenu and 2 carries only an integer songmenuId. onCreate reads that code back
 * to choose which setter to call on the fragment before adding it.
 */
package com.fennelin.music.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.AppSongmenu;
import com.fennelin.music.fragment.dicover.SongMenuDetailFragment;

public class SongMenuDetailActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // A missing extra yields -1, which matches neither branch.
        int from = getIntent().getIntExtra("from", -1);
        SongMenuDetailFragment mSongMenuDetailFragment = new SongMenuDetailFragment();
        mSongMenuDetailFragment.setFrom(from);
        if(from == 2){
            int songmenuId=getIntent().getIntExtra("songmenuId", -1);
            mSongMenuDetailFragment.setSongmenuId(songmenuId);
        }else if(from == 1){
            AppSongmenu mAppSongmenu=(AppSongmenu)getIntent().getSerializableExtra("AppSongmenu");
            mSongMenuDetailFragment.setAppSongmenu(mAppSongmenu);
        }else{
            // Any code other than 1 or 2 returns here before the fragment is added, so the
            // container stays empty.
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, mSongMenuDetailFragment);
        ft.commit();
        // Runs the commit at once, so the fragment is attached before onCreate returns rather than
        // on a later main-loop pass.
        getSupportFragmentManager().executePendingTransactions();
    }
    
    public static void startActivity(Context   mContext,AppSongmenu mAppSongmenu) {
        Intent intent = new Intent(mContext, SongMenuDetailActivity.class);
        intent.putExtra("AppSongmenu", mAppSongmenu);
        intent.putExtra("from", 1);
        mContext.startActivity(intent);
    }
    
    public static void startActivity(Context   mContext,int songmenuId) {
        Intent intent = new Intent(mContext, SongMenuDetailActivity.class);
        intent.putExtra("songmenuId", songmenuId);
        intent.putExtra("from", 2);
        mContext.startActivity(intent);
    }
}
