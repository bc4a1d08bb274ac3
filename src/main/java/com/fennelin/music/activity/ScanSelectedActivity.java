/*
 * Lets the user choose a scan mode and sends the choice back to ScanMusicActivity as a result
 * code. A full scan returns RESULT_ALL_SCAN at once. A custom scan opens ScanFolderActivity for a
 * result and passes its RESULT_CUSTOM_SCAN Intent, with the chosen folders, up unchanged.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.widget.Header;

/**
 *	选择扫描方式,扫描设备已经安装的歌曲信息
 */
public class ScanSelectedActivity extends BaseActivity {
	public View mReAllScan;
	
	public View mReCustomScan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_selected_layout);
		
		mReAllScan = findViewById( R.id.reAllScan );
		mReCustomScan = findViewById( R.id.reCustomScan );
		
		mReAllScan.setOnClickListener(mOnClickListener);
		mReCustomScan.setOnClickListener(mOnClickListener);
		
		initHeader();
	}
	
	public void initHeader(){
		Header header = (Header) findViewById(R.id.header);
		header.removeRightBtn();
		header.setTitle("扫描歌曲", false);
		header.setLeftBtn(R.drawable.back_selector, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as leaving the folder picker without a choice, keeps this screen
		// open so the user can choose again.
		if(resultCode == ScanMusicActivity.RESULT_CUSTOM_SCAN )
		{
			setResult(resultCode,data);
			finish();
		}
	}
	
	
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reAllScan:
				// No data Intent is sent, because ScanMusicActivity reads no extras for this code.
				setResult(ScanMusicActivity.RESULT_ALL_SCAN);
				ScanSelectedActivity.this.finish();
				break;
			case R.id.reCustomScan:
				Intent intent = new Intent(ScanSelectedActivity.this, ScanFolderActivity.class);
				startActivityForResult(intent, 0);
				break;
			default:
				break;
			}
			
		}
	};
	
}
