/*
 * Lets the user choose one of three player backgrounds. Tapping a tile opens PlayBgPreviewActivity
 * with that tile's index (0 to 2) under KEY_SELECTED_BG. When the preview returns RESULT_OK, the
 * index is saved through SPHelper and only the matching marker image is shown. On start, the saved
 * index decides which marker is visible.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.widget.Header;

public class PlayBGActivity extends BaseActivity {

	/**
	 * Extra key for the background index, used both to send it to the preview and to read it back.
	 */
	public static final String KEY_SELECTED_BG="selected_bg";
    /**
     * Marker images, one per background tile; the one matching the chosen index is made visible.
     */
    public ImageView mImgPlayBg01;
	public ImageView mImgPlayBg02;
	public ImageView mImgPlayBg03;
	
	public View mViewPlayBg01;
	public View mViewPlayBg02;
	public View mViewPlayBg03;
	
	public View.OnClickListener mOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Maps the tile id to an index: 01 gives 0, 02 gives 1, 03 gives 2. Any other view
			// falls back to 0.
			int index=0;
			switch (v.getId()) {
			case R.id.viewPlayBg01:
				index=0;
				break;
			case R.id.viewPlayBg02:
				index=1;
				break;
			case R.id.viewPlayBg03:
				index=2;
				break;

			default:
				break;
			}
			Intent intent= new Intent(PlayBGActivity.this,PlayBgPreviewActivity.class);
				intent.putExtra(KEY_SELECTED_BG,index);
				PlayBGActivity.this.startActivityForResult(intent, 0);
		}
	};
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playbg_layout);
		mViewPlayBg01= findViewById(R.id.viewPlayBg01);
		mViewPlayBg02=findViewById(R.id.viewPlayBg02);
		mViewPlayBg03=findViewById(R.id.viewPlayBg03);
		
		mImgPlayBg01=(ImageView) findViewById(R.id.imgPlayBg01);
		mImgPlayBg02=(ImageView) findViewById(R.id.imgPlayBg02);
		mImgPlayBg03=(ImageView) findViewById(R.id.imgPlayBg03);
		
		mViewPlayBg01.setOnClickListener(mOnClickListener);
		mViewPlayBg02.setOnClickListener(mOnClickListener);
		mViewPlayBg03.setOnClickListener(mOnClickListener);
		
		initHeader();
		initData();
	}
	
   /**
    * Shows the marker for the saved index; an index outside 0 to 2 shows none.
    */
   public void initData(){
	   int index=SPHelper.newInstance().getPlayBG();
	   switch (index) {
	case 0:
		  mImgPlayBg01.setVisibility(View.VISIBLE);
		break;
		case 1:
			mImgPlayBg02.setVisibility(View.VISIBLE);
			break;
		case 2:
			mImgPlayBg03.setVisibility(View.VISIBLE);
			break;
     default:
		break;
	}
   }
	public void initHeader(){
		Header mHeader = (Header) findViewById(R.id.header);
		if(mHeader!=null){
			mHeader.setTitle("播放器背景图片", false);
			mHeader.setLeftBtn(R.drawable.back_selector,new BaseActivity.OnBackClickListener());
			mHeader.removeRightBtn();
		}
	}
	
	/**
	 * Accepts any request code; only RESULT_OK changes the saved choice.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	if(resultCode==RESULT_OK){
		// A missing extra means index 0.
		int index=data.getIntExtra(KEY_SELECTED_BG, 0);
		SPHelper.newInstance().setPlayBG(index);
		// Hides all three markers first, so only the new choice stays visible.
		mImgPlayBg01.setVisibility(View.GONE);
		mImgPlayBg02.setVisibility(View.GONE);
		mImgPlayBg03.setVisibility(View.GONE);
		switch (index) {
   		case 0:
   			mImgPlayBg01.setVisibility(View.VISIBLE);
   			break;
   		case 1:
   			mImgPlayBg02.setVisibility(View.VISIBLE);
   			break;
   		case 2:
   			mImgPlayBg03.setVisibility(View.VISIBLE);
   			break;
        default:
   			break;
   		}
		
	}
	}
}
