/*
 * Shows a tips popup below the screen's header on one particular call, counted in stored
 * preferences. It closes the popup three seconds later through the caller's Handler.
 */
package com.fennelin.music.fragment.dicover;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fennelin.music.R;
import com.fennelin.music.para.SPHelper;

public class SongMenuDetailUtil {
	private static SongMenuDetailUtil mInstance;
	PopupWindow mMenuPopupWindow;
	
	/**
	 * Created lazily on the first call. The same instance is reused afterwards; its popup until it
	 * closes itself.
	 */
	public static SongMenuDetailUtil getInstance(){
        if (mInstance == null) {
            mInstance = new SongMenuDetailUtil();
        }
        return mInstance;
    }
	/**
	 * 歌曲详情提示二次判断是否再显示
	 * @param activity
	 * @param handler
	 */
	
	public void setting(Activity activity,Handler handler){
		// Calls are counted in SPHelper until the count passes 2. A stored 0 becomes 1, then 2; at
		// 2 the popup shows and 3 is stored, and from 3 on nothing is shown or stored.
		int num=SPHelper.newInstance().getIsSongDetailSecond();
		if(num<=2){
			if(num==2){
				showMenuPopupWindow(activity,handler);
			}
			SPHelper.newInstance().setIsSongDetailSecond(num+1);
		}
	}
	public void showMenuPopupWindow(final Activity activity,Handler handler) {
		// A popup is inflated only when the field is empty; the delayed task below dismisses it
		// and clears the field, so the next call builds a new one.
		if (mMenuPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View popView = inflater.inflate(R.layout.popup_song_detail_tips, null);
	        //slid down
			mMenuPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mMenuPopupWindow.dismiss();
				mMenuPopupWindow = null;
			}
		}, 3000L);

		mMenuPopupWindow.setFocusable(true);
		
		mMenuPopupWindow.setOutsideTouchable(true);
		mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mMenuPopupWindow.setAnimationStyle(R.style.PopupAnimation);
		// Anchored to the view with id header, which must exist in the calling activity's layout.
		mMenuPopupWindow.showAsDropDown(activity.findViewById(R.id.header),0,0);
		 mMenuPopupWindow.update();
		mMenuPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});
	}

}
