/*
 * Positioned tip dialog whose layout is chosen at run time; initUI(x, y, layout) must run before
 * showDialog, since the constructor sets no content.
 */
package com.fennelin.music.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fennelin.music.R;

/**
 * 提示对话框
 */
public class ShowTipsDialog extends Dialog{
	
	private ImageView mImageView;
	
	public ShowTipsDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public void showDialog(){
		setCanceledOnTouchOutside(true);
		show();
	}
	
	public void initUI(int x,int y,int layout){
		setContentView(layout);
		
		mImageView = (ImageView) findViewById(R.id.imageView);
		
		Window dialogWindow  = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// With LEFT | TOP gravity, x and y are offsets from the screen's left and top edges.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x=x;//中心点X轴偏移量
		lp.y=y;//中心点Y轴偏移量
		dialogWindow.setAttributes(lp);

		// Layouts without an imageView id get no tap-to-dismiss handler, though outside taps still
		// cancel.
		if(mImageView!=null){
			mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(isShowing())	dismiss();
				}
			});
		}
	}
	
}
