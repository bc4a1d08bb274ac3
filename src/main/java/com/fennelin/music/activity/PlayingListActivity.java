/*
 * Lists the current play queue held by PlayLogicManager. The queue is either a local MusicInfo
 * list or an online OlSongVO list, and isNetData picks which one is read and how the adapter
 * renders it. Tapping a row plays that position in the same list and opens PlayActivity. For
 * online lists, a missing network shows a toast and returns before anything plays or opens.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.adapter.PlayingAdapter;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.database.bll.SqlString;
import com.fennelin.music.para.UserData;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在播放
 *
 */
public class PlayingListActivity extends BaseActivity {

	private ListView mListView;
	public List<MusicInfo> mMusicInfos;
	public List<OlSongVO> mOlSongVOs;
	public PlayingAdapter mPlayingAdapter;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.playing_layout);
		initHeader();
		mListView=(ListView) findViewById(R.id.listView);
		mPlayingAdapter=new PlayingAdapter(PlayingListActivity.this);
		
		// Only one of the two lists is filled; a null from the manager becomes an empty list, so
		// the adapter never gets null.
		if(!PlayLogicManager.newInstance().isNetData()){			
			mMusicInfos = PlayLogicManager.newInstance().getCurrentPlayList();
			if(mMusicInfos==null ){
				mMusicInfos=new ArrayList<MusicInfo>();
			}
		}else{			
			mOlSongVOs=PlayLogicManager.newInstance().getmCurOnlineMusicList();
			if(mOlSongVOs==null ){
				mOlSongVOs=new ArrayList<OlSongVO>();
			}		
		}
		// The boolean passed to setDatas tells the adapter which item type the list holds.
		if(PlayLogicManager.newInstance().isNetData()){
			mPlayingAdapter.setDatas(mOlSongVOs,true);
		}else{
			mPlayingAdapter.setDatas(mMusicInfos,false);			
		}
		mListView.setAdapter(mPlayingAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
	}
	
	public void initHeader(){
		Header mHeader = (Header) findViewById(R.id.header);
		if(mHeader!=null){
			mHeader.setTitle("正在播放", false);
			mHeader.setLeftBtn(R.drawable.back_selector,new BaseActivity.OnBackClickListener());
			mHeader.removeRightBtn();
		}
	}
	
	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,final int postion, long id) { 
			// Rows map straight to adapter data, with no header offset.
			int index = postion;
			if (PlayLogicManager.newInstance().isNetData()) {
				List<OlSongVO> olSongVOs = (List) mPlayingAdapter.getDatas();
				boolean hasNetwork = CommonUtils.isHasNetwork(getApplicationContext());
				if (!hasNetwork) {
					Toast.makeText(PlayingListActivity.this, R.string.not_network, Toast.LENGTH_SHORT).show();
					return;
				}				
				if (olSongVOs != null) {
					// An IllegalStateException from the player is swallowed, and PlayActivity is
					// still opened.
					try {
						PlayLogicManager.newInstance().setOnlineMusicInfo(olSongVOs, postion);
						PlayLogicManager.newInstance().play();
					} catch (IllegalStateException e) {}
				}
			} else {
				List<MusicInfo> musicInfos = (List) mPlayingAdapter.getDatas();				
				// For local playback, records the tapped song's id as the current list id. It then
				// gives the manager the whole list, the start index and the query for all music
				// ordered by added date.
				UserData.getInstence().setCurrentPlayingMusicListID(musicInfos.get(index).getId() + "");
				PlayLogicManager.newInstance().setMusicInfoAndPlay(musicInfos,index,
						SqlString.getSqlForSelectAllMusicOrderByAddedDate(),musicInfos.get(index).getId() + "");
			}
			//跳转到播放界面
			Intent intent = new Intent(PlayingListActivity.this, PlayActivity.class);
			// Brings up PlayActivity, clearing any activities above an existing instance of it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);            
		}
	};
}
