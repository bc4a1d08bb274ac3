/*
 * Shows a list of songs passed in through the Intent, with their count and total size, the device
 * model, and SD-card usage shown on a SeekBar. onCreate reads the extras before initUI and
 * initData, because initData uses both the views and the data. Tapping a row passes the same list
 * and the row position to onOnlineMusicItemClick from BaseActivity.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.adapter.ScanTdcResultAdapter;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.AppUserMobile;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ScanResultActivity extends BaseActivity {
	
	private TextView mTextView01;
	
	private TextView mTextView02;
	
	private String mPhoneModle = "";
	
	private SeekBar mSeekBar;
	
	private ListView mListView;
	
	public ScanTdcResultAdapter mScanTdcResultAdapter;
	
	public ArrayList<OlSongVO> mOlSongVOs;
	
	public AppUserMobile mAppUserMobile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tdc_result);
		mOlSongVOs = (ArrayList<OlSongVO>) getIntent().getSerializableExtra("songs");
		mAppUserMobile = (AppUserMobile) getIntent().getSerializableExtra("appUserMobile");
		mPhoneModle = getIntent().getStringExtra("phoneModel");
		initUI();
		
		initHeader();
		
		initData();
	}
	
	public void initUI(){
		mTextView01 = (TextView) findViewById(R.id.textView01);
		
		mTextView02 = (TextView) findViewById(R.id.textView02);
		
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		
		mListView = (ListView) findViewById(R.id.listView); 
		
		mListView.setOnItemClickListener( mOnItemClickListener );
		
	}
	
	public void initHeader(){
		// mHeader is a field inherited from BaseActivity and is assigned here.
		mHeader = (   Header  ) findViewById(R.id.header);
		mHeader.setTitle("扫描结果", false);
		mHeader.setLeftBtn(R.drawable.back_selector, new BaseActivity.OnBackClickListener());
		mHeader.removeRightBtn();
	}

	public void initData(){
		// The total is divided by 1024 and labelled "G" below. Integer division truncates, so a
		// total of 3000 shows as 2.
		long sizeZong  = CommonUtils.getSDAllSize();
		long size = CommonUtils.getSDFreeSize();
		
		if( mOlSongVOs != null ){
			mTextView01.setText("歌曲"+mOlSongVOs.size()+"首" + " , " + getMusicTotalSize());
		}
		// A missing model prints as "null".
		mTextView02.setText( mPhoneModle + " , " + "总容量" + sizeZong/1024 + "G" );
		// The SeekBar acts as a usage gauge: its max is the total and its progress is total minus
		// free. The int casts truncate any value above the int range.
		mSeekBar.setMax((int) sizeZong);
		mSeekBar.setProgress( (int) (sizeZong-size) );
		
		
		// The adapter is created once and reused. setDatas gets null if the "songs" extra was
		// missing.
		if( mScanTdcResultAdapter == null ){
			mScanTdcResultAdapter = new ScanTdcResultAdapter(this);
		}
		mScanTdcResultAdapter.setDatas(mOlSongVOs);
		mListView.setAdapter(mScanTdcResultAdapter);
		
		MobclickAgent.onEvent( this, KeyConstants.Umeng.umeng_scan_sucess );
		
	}
	
	/**
	 * 获取扫描到歌曲的总容量
	 */
	public String getMusicTotalSize(){
		// Each song adds its low-quality size when it has a low URL, otherwise its high size,
		// otherwise 0. For example, 3.0 and 4.5 give "7.5MB". A size string that is not numeric
		// throws NumberFormatException, and a null one throws NullPointerException.
		float reulst = 0;
		for( OlSongVO info : mOlSongVOs ){
			float size = 0;
			if( info.getLowPrtUrl() != null ){
				size = Float.parseFloat(info.getLowSize());
			}else if(info.getHighPrtUrl()!=null){
				size = Float.parseFloat(info.getHighSize());
			}
			
			reulst += size;
		}
		return reulst + "MB";
	}
	
	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// position indexes mOlSongVOs, the same list given to the adapter.
			onOnlineMusicItemClick(mOlSongVOs, position);
		}
	};
	

}
