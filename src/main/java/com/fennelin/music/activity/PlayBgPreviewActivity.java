/*
 * Shows a preview of the background whose index arrived under KEY_SELECTED_BG. The save button
 * returns that same index with RESULT_OK, which is what makes PlayBGActivity store it.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.widget.Header;

public class PlayBgPreviewActivity extends BaseActivity {

	public int index=0;
	public ImageView mImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playbg_preview);
		 // An absent extra gives index 0; an index outside 0 to 2 leaves the image as the layout
		 // set it.
		 index=getIntent().getIntExtra(PlayBGActivity.KEY_SELECTED_BG, 0);
		mImageView=(ImageView) findViewById(R.id.imageView);
		switch (index) {
		case 0:
			mImageView.setImageResource(R.drawable.icon_play_bg01);
			break;
		case 1:
			mImageView.setImageResource(R.drawable.icon_play_bg02);
			break;
		case 2:
			mImageView.setImageResource(R.drawable.icon_play_bg03);
			break;

		default:
			break;
		}
		initHeader();
	}

	public void initHeader(){
		Header mHeader = (Header) findViewById(R.id.header);
		if(mHeader!=null){
			mHeader.setTitle("预览", false);
			mHeader.setLeftBtn(R.drawable.back_selector,new BaseActivity.OnBackClickListener());
			// Only this button sets RESULT_OK and sends the index back before finishing.
			mHeader.setRightBtn(R.drawable.btn_blue_selector, "保存", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				Intent intent =	new Intent();
				intent.putExtra(PlayBGActivity.KEY_SELECTED_BG, index);
				setResult(RESULT_OK, intent );
					finish();
				}
			});
		}
	}
}
