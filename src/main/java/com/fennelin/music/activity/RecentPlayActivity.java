/*
 * Shows recently played songs, newest first, in the playing_layout screen. Entries from
 * RecentPlayUtil are copied into mRecentPlays and reversed, and the adapter holds that list. A
 * missing or empty history shows the no-data view. A tap plays only that entry, as a one-song
 * list, then opens PlayActivity.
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
import com.fennelin.music.adapter.RecentPlayAdapter;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.RecentPlay;
import com.fennelin.music.database.bll.SqlString;
import com.fennelin.music.para.UserData;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.RecentPlayUtil;
import com.fennelin.music.widget.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 最近播放
 *
 */
public class RecentPlayActivity extends BaseActivity {

	private ListView mListView;
	public List<RecentPlay> mRecentPlays;
	public RecentPlayAdapter mRecentPlayAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playing_layout);
		initHeader();
		init();
		initData();
	}
	
	public void initHeader(){
		mHeader = (Header) findViewById(R.id.header);
		if(mHeader!=null){
			mHeader.setTitle("最近播放", false);
			mHeader.setLeftBtn(R.drawable.back_selector,new BaseActivity.OnBackClickListener());
			setRightBtn(mHeader.getRightBtn());
		}
	}
	
	public void init(){
		mListView=(ListView) findViewById(R.id.listView); 
		mRecentPlayAdapter=new RecentPlayAdapter(RecentPlayActivity.this);
		mListView.setAdapter(mRecentPlayAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
	}
	
	/**
	 * The reverse acts on this copy, not on the list that was returned. Stored order [A, B, C]
	 * shows as C, B, A.
	 */
	public void initData(){
		List<RecentPlay> rp=RecentPlayUtil.getRecenPlays();	
		if(mRecentPlays==null){
			mRecentPlays=new ArrayList<RecentPlay>();
		}
		// A null result leaves the adapter data unset here.
		if(rp!=null){
			mRecentPlays.clear();
			mRecentPlays.addAll(rp);
			Collections.reverse(mRecentPlays);
			mRecentPlayAdapter.setDatas(mRecentPlays);
		}
		
		// The no-data view covers both a null and an empty history.
		if(rp==null||mRecentPlays.size()==0){
			setNotDataVisibility(getWindow().getDecorView(), mListView);
		}
		mRecentPlayAdapter.notifyDataSetChanged();
	}
	
	public AdapterView.OnItemClickListener mOnItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,final int postion, long id) {
			// Returns early when the adapter or its data is missing.
			if(mRecentPlayAdapter==null||mRecentPlayAdapter.getDatas()==null||mRecentPlayAdapter.getDatas().size()<postion){
				return;
			}
			int index = postion;
			RecentPlay recentPlay=mRecentPlayAdapter.getDatas().get(index);
			// An online entry becomes a one-song list played from index 0, but only when the
			// network is up. A player IllegalStateException is ignored, and PlayActivity still
			// opens.
			if(recentPlay.isNetData()){
				List<OlSongVO> olSongVOs=new ArrayList<OlSongVO>();
				olSongVOs.add(recentPlay.getOlSongVO());
				boolean hasNetwork = CommonUtils.isHasNetwork(getApplicationContext());
				if (!hasNetwork) {
					Toast.makeText(RecentPlayActivity.this, R.string.not_network, Toast.LENGTH_SHORT).show();
					return;
				}
				if (olSongVOs != null) {
					try {
						PlayLogicManager.newInstance().setOnlineMusicInfo(olSongVOs, 0);
						PlayLogicManager.newInstance().play();
					} catch (IllegalStateException e) {}
				}
			}else{
				// A local entry becomes a one-song list, with its id saved as the current list id
				// and passed along with the query for all music ordered by added date.
				List<MusicInfo> musicInfos = new ArrayList<MusicInfo>();
				musicInfos.add(recentPlay.getMusicInfo());
				UserData.getInstence().setCurrentPlayingMusicListID(musicInfos.get(0).getId() + "");
				PlayLogicManager.newInstance().setMusicInfoAndPlay(musicInfos, 0, 
							SqlString.getSqlForSelectAllMusicOrderByAddedDate(),musicInfos.get(0).getId() + "");
			}
			
			// Uses the same launch flags as the playing list: PlayActivity comes forward, and
			// activities above it are cleared.
			Intent intent = new Intent(RecentPlayActivity.this,PlayActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);    			
		}
	};
}
