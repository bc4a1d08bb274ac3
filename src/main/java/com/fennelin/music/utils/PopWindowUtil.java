/*
 * Inflates a menu layout and shows it in a single PopupWindow kept by each PopWindowUtil instance.
 * The popup is full width and sits just above a given y coordinate. Dismissing it also dismisses
 * an optional companion window.
 */
package com.fennelin.music.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

/**
 * 获取PopWindow的View.
 * 
 */
public class PopWindowUtil {

	private PopupWindow mMenuPopupWindow = null;

	/**
	 * 生成菜单项
	 */
	public View initView(Context context, int menu_Layout) {
		View view = null;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(menu_Layout, null);
		return view;
	}

	public PopupWindow showMenuPopupWindow(View menuLayoutView,
			final PopupWindow myWindow, View parentView, int animStyle,
			int yPos) {
		// The window is only built on the first call. A different menuLayoutView passed on a later
		// call is ignored.
		if (mMenuPopupWindow == null) {
			mMenuPopupWindow = new PopupWindow(menuLayoutView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mMenuPopupWindow.setFocusable(true);
		mMenuPopupWindow.setOutsideTouchable(true);
		mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mMenuPopupWindow.setAnimationStyle(animStyle);
		
		// Puts the popup's bottom at yPos. For example, yPos 800 with a 200 px view shows it at y
		// 600. An unmeasured view reports height 0.
		int myYPos = yPos - menuLayoutView.getHeight();
		
		if (parentView != null) {
			mMenuPopupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0,
					myYPos);
		}
		mMenuPopupWindow.update();
		mMenuPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (myWindow != null) {
					myWindow.dismiss();
				}
			}
		});

		return mMenuPopupWindow;
	}

}
