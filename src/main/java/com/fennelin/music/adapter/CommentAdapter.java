package com.fennelin.music.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.activity.HisCardActivity;
import com.fennelin.music.bean.AppMessage;
import com.fennelin.music.bean.AppSongmenuGroup;
import com.fennelin.music.bean.AppSongmenuSong;
import com.fennelin.music.bean.AppUser;
import com.fennelin.music.fragment.user.message.CommentFragment;
import com.fennelin.music.utils.UpdateDateUtil;

import java.util.List;

/**
 * List adapter for the user's comment and reply messages. getView reuses rows through a ViewHolder
 * kept in each view's tag, and setData fills them from an AppMessage. Type 3 messages show the
 * reply text with the song panel hidden. Every other type shows the song menu group's comment and,
 * when the group has songs, the first song in a playable panel. Taps go back to the hosting
 * CommentFragment: the avatar opens the producer's card, and the row opens its operation window.
 */
public class CommentAdapter extends BaseAdapter {

	private List<AppMessage> mAppMessages;
	Handler mHandler = new Handler();
	private LayoutInflater mLayoutInflater;
	private CommentFragment mCommentFragment;
	
	public CommentAdapter(CommentFragment fragment) {
		this.mCommentFragment = fragment;
		// The inflater comes from the fragment's activity, so the fragment must already be
		// attached.
		mLayoutInflater = LayoutInflater.from(mCommentFragment.getActivity());
	}
	
	public void setDatas(List<AppMessage> datas) {
		this.mAppMessages = datas;
	}
	
	@Override
	public int getCount() {
		
		// A null list counts as empty, so getView is never asked for a position.
		return mAppMessages == null ? 0 : mAppMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppMessages == null ? null : mAppMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder= null;
		// Inflates only when no recycled view is given; otherwise the tag holds the holder built
		// for it.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.adapter_comment, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.setData(mAppMessages.get(position));
		return convertView;
	}
	
	
	public class ViewHolder {
		
		private ImageView mImgAuth;
		private ImageView mImgSong;
		private TextView mTvAuth;
		private TextView mTvCreateTime;
		private TextView mTvContent;
		private TextView mTvSong;
		private TextView mTvSinger;
		private ImageView mBtnPlay;
		private RelativeLayout mRlInfo;
		private TextView mTvTheme;
		private LinearLayout mLlParent;
		private TextView mTvThemeTitle;
		
		public ViewHolder(View view) {
			
			mImgAuth = (ImageView) view.findViewById(R.id.imgAuth);
			mImgSong = (ImageView) view.findViewById(R.id.imgSong);
			mTvAuth = (TextView) view.findViewById(R.id.tvAuth);
			mTvCreateTime = (TextView) view.findViewById(R.id.tvCreateTime);
			mTvContent = (TextView) view.findViewById(R.id.tvContent);
			mTvSong = (TextView) view.findViewById(R.id.tvSong);
			mTvSinger = (TextView) view.findViewById(R.id.tvSinger);
			mBtnPlay = (ImageView) view.findViewById(R.id.btnPlay);
			mRlInfo = (RelativeLayout) view.findViewById(R.id.rlInfo);
			mTvTheme = (TextView) view.findViewById(R.id.tvTheme);
			mLlParent = (LinearLayout) view.findViewById(R.id.llParent);
			mTvThemeTitle = (TextView) view.findViewById(R.id.tvThemeTitle);
		}
		
		public void setData(final AppMessage message) {
			
			// The raw creation time is formatted by UpdateDateUtil before display.
			mTvCreateTime.setText(UpdateDateUtil.getTime(message.getCreateTime()));
			final AppUser user = message.getProducer();
			
			final AppSongmenuGroup appSongmenuGroup = message.getSongmenuGroup();
			// Rows are recycled, so the no-producer case resets the name and avatar rather than
			// leaving the last row's values.
			if (user != null) {
				mTvAuth.setText(user.getNickName());
				// Avatar loading goes through the fragment's shared image fetcher.
				mCommentFragment.getImageFetcher().loadImage(user.getPicUrl(), mImgAuth);
			} else {
				mTvAuth.setText("");
				mImgAuth.setImageResource(R.drawable.icon_user_default);
			}
			
			if (message.getType() == 3) {//别人回复我的评论。
				mTvContent.setText(message.getContent());
				mTvThemeTitle.setText("回复我的评论");
				mRlInfo.setVisibility(View.GONE);
				if (appSongmenuGroup != null) {
					mTvTheme.setText(appSongmenuGroup.getComment());
				}
			} else {
				if (appSongmenuGroup != null) {
					// For non-reply messages the main text is the group's comment rather than the
					// message content.
					mTvContent.setText(appSongmenuGroup.getComment());
				}
				
				mTvThemeTitle.setText("回复我的话题");
				// The song panel is shown only when the group has at least one song, so the
				// listeners below can safely read element 0.
				if (appSongmenuGroup != null && appSongmenuGroup.getAppSongmenuSongs() != null && appSongmenuGroup.getAppSongmenuSongs().size() > 0) {
					mRlInfo.setVisibility(View.VISIBLE);
					AppSongmenuSong appSongmenuSong = appSongmenuGroup.getAppSongmenuSongs().get(0);
					if (appSongmenuSong != null) {
						mTvSong.setText(appSongmenuSong.getSong());
						mTvSinger.setText(appSongmenuSong.getSinger());
						mCommentFragment.getImageFetcher().loadImage(appSongmenuSong.getImgUrl(),mImgSong);
					}
					
					mRlInfo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The gid is read again at click time and passed as a string, e.g. 42
							// becomes "42"; the cast assumes the host activity is a BaseActivity.
							int gid = appSongmenuGroup.getAppSongmenuSongs().get(0).getGid();
							((BaseActivity)mCommentFragment.getActivity()).playByGids(gid + "");
						}
					});
					
					mRlInfo.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Dims the panel background to alpha 150 while pressed and restores
							// 255 on release or cancel. Returning false lets the click listener
							// still fire.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								mRlInfo.getBackground().setAlpha(150);
							} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
								mRlInfo.getBackground().setAlpha(255);
							}
							return false;
						}
					});
					
					mBtnPlay.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int gid = appSongmenuGroup.getAppSongmenuSongs().get(0).getGid();
							((BaseActivity)mCommentFragment.getActivity()).playByGids(gid + "");
						}
					});
					
					mBtnPlay.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// The play button dims the panel's background, not its own, so the
							// whole panel gives press feedback.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								mRlInfo.getBackground().setAlpha(150);
							} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
								mRlInfo.getBackground().setAlpha(255);
							}
							return false;
						}
					});
					
				} else {
					mRlInfo.setVisibility(View.GONE);
				}
				// The theme text comes from the song menu's description and is left unchanged when
				// that description is null.
				if (message.getSongmenu().getListDesc() != null) {
					mTvTheme.setText(message.getSongmenu().getListDesc());
				}
			}
			
			mImgAuth.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the avatar opens the producer's card, when there is one.
					if (user != null)
						HisCardActivity.startActivity(mCommentFragment.getActivity(), user);
				}
			});
			
			// A tap on the row hands the whole message to the fragment, which decides what
			// operations to offer.
			mLlParent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCommentFragment.showOperateWindows(message);
				}
			});
		}
	}

}
