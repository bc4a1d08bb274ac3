/*
 * Binds app messages to a notice list. Each row shows a fixed sender label, the message time
 * formatted by UpdateDateUtil, the message text and, when the message carries a song menu, that
 * menu's description and a review status. setDatas only swaps the list reference, so the caller
 * has to call notifyDataSetChanged itself.
 */
package com.fennelin.music.adapter;

import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.bean.AppMessage;
import com.fennelin.music.bean.AppSongmenu;
import com.fennelin.music.fragment.user.message.NoticeFragment;
import com.fennelin.music.utils.UpdateDateUtil;

import java.util.List;

public class NoticeAdapter extends BaseAdapter{
	private NoticeFragment mNoticeFragment;
	private LayoutInflater mLayoutInflater;
	private List<AppMessage> mAppMessages;
	Handler mHandler = new Handler();
	
	public NoticeAdapter(NoticeFragment noticeFragment) {
		mNoticeFragment = noticeFragment;
		mLayoutInflater = LayoutInflater.from(mNoticeFragment.getActivity());
	}
	
	/**
	 * Keeps the caller's list without copying it and does not refresh the view.
	 */
	public void setDatas(List<AppMessage> appMessages){
		mAppMessages = appMessages;
	}

	@Override
	public int getCount() {
		return (mAppMessages == null)? 0 : mAppMessages.size();
	}

	@Override
	public Object getItem(int index) {
		return (mAppMessages == null) ? null : mAppMessages.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View converView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if(converView == null){
			// Inflates without a parent, so the list view supplies the row's layout params.
			converView = mLayoutInflater.inflate(R.layout.adapter_notice, null);
			viewHolder = new ViewHolder(converView);
			converView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) converView.getTag();
		}
		
		viewHolder.setData(mAppMessages.get(position));
		return converView;
	}
	
	public class ViewHolder{
		private ImageView mImgAuth;
		private ImageView mImgSong;
		private TextView mTvAuth;
		private TextView mTvCreateTime;
		private TextView mTvContent;
		private TextView mTvTheme;
		private TextView mTvStatus;
		private TextView mTvSinger;
		
		public ViewHolder(View view){
			mImgAuth = (ImageView) view.findViewById(R.id.imgAuth);
			mImgSong = (ImageView) view.findViewById(R.id.imgSong);
			mTvAuth = (TextView) view.findViewById(R.id.tvAuth);
			mTvCreateTime = (TextView) view.findViewById(R.id.tvCreateTime);
			mTvContent = (TextView) view.findViewById(R.id.tvContent);
			mTvTheme = (TextView) view.findViewById(R.id.tvTheme);
			mTvStatus = (TextView) view.findViewById(R.id.tvStatus);
		}
		
		public void setData(AppMessage appMessage){
			// A message without a song menu leaves the theme text as the recycled row had it and
			// the status text empty.
			AppSongmenu appSongmenu = appMessage.getSongmenu();
			if(appSongmenu != null){
				mTvTheme.setText(appSongmenu.getListDesc());
			}
			
			// UpdateDateUtil turns the raw create time into display text.
			mTvCreateTime.setText(UpdateDateUtil.getTime(appMessage.getCreateTime()));
			mTvAuth.setText("小秘书");
			
			// Maps the menu status to a label: 2 gives the pending-review label, 1 the approved
			// label in green and 0 the rejected label in red. Any other status leaves content
			// null, which clears the text. Only statuses 1 and 0 set a colour.
			String content = null;
			if(appSongmenu != null){
				if(appSongmenu.getStatus() == 2){
					content = "待审核";
				}else if(appSongmenu.getStatus() == 1){
					content = "审核通过";
					mTvStatus.setTextColor(Color.rgb(19, 165, 22));
				}else if(appSongmenu.getStatus() == 0){
					content = "未审核通过";
					mTvStatus.setTextColor(Color.rgb(245, 77, 50));
				}
			}
			
			mTvStatus.setText(content);
			mTvContent.setText(appMessage.getContent());
		}
	}
}
