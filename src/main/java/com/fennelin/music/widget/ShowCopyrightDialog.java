/*
 * Top-anchored, full-width dialog that names the playing song and shows its source link, with one
 * button that dismisses it. Both dispose methods fill the views through setData, relabel and
 * rewire the button, and apply the window layout again. After that, showDialog displays it.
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
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.fragment.BaseFragment;

import java.util.List;

/**
 * 提示版权对话框
 */
public class ShowCopyrightDialog extends Dialog{
	
	private TextView tvContent,tvMusic,tvLink;
	private Button btnPlay;
	
	public ShowCopyrightDialog(Context context, int theme) {
		super(context, theme);
		initUI();
	}
	
	public void showDialog(){
		setCanceledOnTouchOutside(true);
		show();
	}
	
	public void initUI(){
		setContentView(R.layout.copyrigh);
		tvMusic = (TextView) findViewById(R.id.tvMusic);
		tvLink = (TextView) findViewById(R.id.tvLink);
		btnPlay = (Button) findViewById(R.id.btnPlay);
		initWindow();
	}
	
	/**
	 * data must be non-null, since setData dereferences it.
	 */
	public void disposeFromPlayActivity(OlSongVO data){
		setData(data);
		
		btnPlay.setText("知道了");
		btnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		initWindow();
	}
	
	private void setData(OlSongVO data){
		tvMusic.setText("正在播放 '"+data.getSong()+"',歌曲来源:");
		
		// The high and low checks test the ids, but the text shown is the matching URL; the high
		// one wins when both ids are present.
		if(isHaveHigh(data)){
			tvLink.setText(data.getHighPrtUrl());
		}else if(isHaveLow(data)){
			tvLink.setText(data.getLowPrtUrl());
		}else{
			tvLink.setText("没找到源地址");
		}
	}
	
	/**
	 * Does nothing when datas is null; otherwise position must be a valid index, or List.get
	 * throws.
	 */
	public void disposeFromMusic(BaseFragment baseFragment,int module,int categoryId,List<OlSongVO> datas,int position){
		if(datas!=null){
			setData(datas.get(position));
			btnPlay.setText("知道了,继续播放");
			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			initWindow();
		}
	}
	
	public void initWindow(){
		Window dialogWindow  = getWindow();
		dialogWindow.setWindowAnimations(R.style.PopupAnimationTop);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Top, horizontally centred gravity with zero offsets and full width pins the window
		// across the top edge.
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		lp.x=0;//中心点X轴偏移量
		lp.y=0;//中心点Y轴偏移量
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
	}
	
	public boolean isHaveHigh(OlSongVO mOlSongVO) {
		// Blank or whitespace-only ids count as absent.
		return mOlSongVO.getHighId() != null && mOlSongVO.getHighId().trim().length() > 0;
	}

	public boolean isHaveLow(OlSongVO mOlSongVO) {
		return mOlSongVO.getLowId() != null && mOlSongVO.getLowId().trim().length() > 0;
	}
	
	public void clear(){
		
	}
}
