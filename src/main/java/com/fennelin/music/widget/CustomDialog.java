/*
 * Bottom-anchored, full-width dialog with a message and two buttons. The constructor has already
 * inflated the layout and looked up the views, so callers fill it through the setters and then
 * call showDialog.
 */
package com.fennelin.music.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fennelin.music.R;

/**
 * 自定义对话框
 */
public class CustomDialog extends Dialog {

	private TextView mTvMessage;
	private Button mBtnLeft;
	private Button mBtnRight;

	public CustomDialog(Context context, int resid) {
		super(context, resid);
		setContentView(R.layout.custom_dialog);
		initUI();
	}

	public void showDialog(){
		setCanceledOnTouchOutside(true);
		show();
	}
	
	/**
	 * Width MATCH_PARENT plus bottom gravity make the window span the screen width along its
	 * bottom edge.
	 */
	private void initUI() {
		mTvMessage = (TextView) findViewById(R.id.tvMessage);
		mBtnLeft = (Button) findViewById(R.id.btnLeft);
		mBtnRight = (Button) findViewById(R.id.btnRight);

		Window dialogWindow  = getWindow();
		dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setGravity(Gravity.BOTTOM); 
		dialogWindow.setAttributes(lp);
	}

	public void setLeftBtn(String buttonContent,
			View.OnClickListener onClickListener) {
		// A null label leaves the button untouched, so its visibility stays as the layout defines
		// it.
		if (mBtnLeft==null||buttonContent==null) 	return;
		mBtnLeft.setVisibility(View.VISIBLE);
		mBtnLeft.setText(buttonContent);
		mBtnLeft.setOnClickListener(onClickListener);
	}

	public void setRightBtn(String buttonContent,
			android.view.View.OnClickListener onClickListener) {
		if (mBtnRight==null||buttonContent==null)	return;
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setText(buttonContent);
		// Without a listener, the right button falls back to dismissing the dialog.
		if (onClickListener==null) {
			mBtnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}else {
			mBtnRight.setOnClickListener(onClickListener);
		}
	}

	public void setMessage(String content) {
		// Null content keeps the current text.
		if (mTvMessage==null||content==null) return;
		mTvMessage.setText(content);
	}
}
