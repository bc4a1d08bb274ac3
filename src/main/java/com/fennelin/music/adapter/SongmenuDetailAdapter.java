/*
 * Binds the rows of a song-menu detail screen, where each row is a posted group with its author,
 * time, text, like count, replies and first attached song. getView recycles rows through a tagged
 * ViewHolder, and setData rebinds everything, including click handlers that capture the current
 * group. A like click checks the signed-in user and refuses self-likes, then sends a request whose
 * response goes to OnGoodListener. That listener hops back through mHandler and increments the
 * count shown on the row. Reply, avatar and song taps open the reply screen, open the author's
 * card or start playback.
 */
package com.fennelin.music.adapter;

import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.activity.HisCardActivity;
import com.fennelin.music.activity.SendReplyActivity;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.bean.AppSongmenuGroup;
import com.fennelin.music.bean.AppSongmenuGroupComment;
import com.fennelin.music.bean.AppSongmenuSong;
import com.fennelin.music.bean.AppUser;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.fragment.dicover.SongMenuDetailFragment;
import com.fennelin.music.utils.UpdateDateUtil;
import com.fennelin.music.utils.UserUtils;
import com.encore.libs.http.OnRequestListener;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SongmenuDetailAdapter extends BaseAdapter {
	/**
	 * The list is null until setDatas is called, and getCount treats null as empty.
	 */
	public List<AppSongmenuGroup> mAppSongmenuGroups = null;
	public LayoutInflater mLayoutInflater;
	SongMenuDetailFragment mFragment;
	/**
	 * The handler is created with the adapter, so like responses are posted to the looper of the
	 * thread that built the adapter, normally the UI thread.
	 */
	private Handler mHandler = new Handler();

	public SongmenuDetailAdapter(SongMenuDetailFragment pFragment) {
		mFragment = pFragment;
		mLayoutInflater = LayoutInflater.from(pFragment.getActivity());
	}

	public void setDatas(List<AppSongmenuGroup> pAppSongmenuGroups) {
		this.mAppSongmenuGroups = pAppSongmenuGroups;
	}

	@Override
	public int getCount() {
		return mAppSongmenuGroups == null ? 0 : mAppSongmenuGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder mViewHolder;

		if (converView == null) {
			converView = mLayoutInflater.inflate(R.layout.song_menu_detail_item, null);
			mViewHolder = new ViewHolder(converView);
			converView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) converView.getTag();
		}

		// The adapter does no null check here, but getCount returns 0 for a null list, so getView
		// is not reached in that case.
		mViewHolder.setData(mAppSongmenuGroups.get(position));
		return converView;
	}

	/**
	 * 获得回复
	 */
	private void getAppSongmenuGroupComment(List<AppSongmenuGroupComment> pAppSongmenuGroupComments, LinearLayout pParentView) {
		// Null or empty input returns before clearing. setData hides the container in exactly that
		// case, so any leftover replies stay out of sight.
		if (pAppSongmenuGroupComments == null || pAppSongmenuGroupComments.size() == 0)
			return;

		// Clearing first keeps a recycled row from stacking its replies on top of those of the
		// previous group.
		pParentView.removeAllViews();

		for (AppSongmenuGroupComment pAppSongmenuGroupComment : pAppSongmenuGroupComments) {
			TextView tvReply = new TextView(mFragment.getActivity());
			// The spacing adds 1 pixel to each line and scales the line height by 0.9.
			tvReply.setLineSpacing(1, 0.9f); // 设置行间距

			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The top margin is 10 raw pixels and is not scaled for screen density.
			mLayoutParams.topMargin = 10;

			tvReply.setTextSize(14);
			// Builds "creator回复target：comment" with both nicknames coloured by font tags, which
			// Html.fromHtml turns into styled spans.
			tvReply.setText(Html.fromHtml("<font color='#1b6faf'>" + pAppSongmenuGroupComment.getCreatorNickname() + "</font>" + "回复" + "<font color='#1b6faf'>" + pAppSongmenuGroupComment.getTargetNickname() + "</font>"
					+ "：" + pAppSongmenuGroupComment.getComment() + "\n"));

			tvReply.setLayoutParams(mLayoutParams);

			pParentView.addView(tvReply);
		}
	}

	public class ViewHolder {
		private ImageView mImgAuth;
		private ImageView mImgSong;
		private TextView mTvSong;
		private TextView mTvAuth;
		private TextView mTvCreateTime;
		private TextView mTvContent;
		private TextView mTvSinger;
		private TextView mTvGood;
		private Button mBtnReply;
		private ImageButton mBtnPlay;
		private ImageButton mBtnGood;
		private RelativeLayout mRlInfo;
		private LinearLayout mLlReply;

		public ViewHolder(View pView) {
			mImgAuth = (ImageView) pView.findViewById(R.id.imgAuth);
			mImgSong = (ImageView) pView.findViewById(R.id.imgSong);
			mTvAuth = (TextView) pView.findViewById(R.id.tvAuth);
			mTvCreateTime = (TextView) pView.findViewById(R.id.tvCreateTime);
			mTvContent = (TextView) pView.findViewById(R.id.tvContent);
			mTvSong = (TextView) pView.findViewById(R.id.tvSong);
			mTvSinger = (TextView) pView.findViewById(R.id.tvSinger);
			mBtnPlay = (ImageButton) pView.findViewById(R.id.btnPlay);
			mBtnGood = (ImageButton) pView.findViewById(R.id.btnGood);
			mRlInfo = (RelativeLayout) pView.findViewById(R.id.rlInfo);
			mTvGood = (TextView) pView.findViewById(R.id.tvGood);
			mBtnReply = (Button) pView.findViewById(R.id.btnReply);
			mLlReply = (LinearLayout) pView.findViewById(R.id.llReply);
		}

		/**
		 * Every bind replaces all listeners, so each tap acts on the group bound last rather than
		 * on one from an earlier recycle.
		 */
		public void setData(final AppSongmenuGroup pAppSongmenuGroup) {
			mTvContent.setText(pAppSongmenuGroup.getComment());
			mTvGood.setText(pAppSongmenuGroup.getCommendCount() + "");

			// 添加回复内容
			if (pAppSongmenuGroup.getAppSongmenuGroupComments() == null || pAppSongmenuGroup.getAppSongmenuGroupComments().size() == 0) {
				mLlReply.setVisibility(View.GONE);
			} else {
				mLlReply.setVisibility(View.VISIBLE);
				getAppSongmenuGroupComment(pAppSongmenuGroup.getAppSongmenuGroupComments(), mLlReply);
			}

			// 点赞
			mBtnGood.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No request is made when this lookup returns null.
					UserInfo mUserInfo = UserUtils.getUserInfo(mFragment.getActivity(), true);
					if (mUserInfo != null) {
						// A like on one's own post is refused locally by comparing the author's
						// boxed id with the current user's id. The author check is skipped when
						// the group has no creator.
						if (pAppSongmenuGroup.getCreateUser() != null && pAppSongmenuGroup.getCreateUser().getUserId().intValue() == mUserInfo.getUserId()) {
							Toast.makeText(mFragment.getActivity(), "不能给自己点赞哦", Toast.LENGTH_SHORT).show();
						} else {
							// The response goes to a new OnGoodListener that holds this row's
							// count view, which is the view it later updates.
							MusicHttpApi.addSongComment(mFragment.getActivity(), new OnGoodListener(mTvGood), pAppSongmenuGroup.getSongGroupId(), pAppSongmenuGroup.getSongmenuId(), 1, UserUtils.getUserInfo(mFragment.getActivity(), false).getUserId());
						}
					}
				}
			});

			// 回复
			mBtnReply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SendReplyActivity.startActivity(mFragment.getActivity(), pAppSongmenuGroup);
				}
			});

			mTvCreateTime.setText(UpdateDateUtil.getTime(pAppSongmenuGroup.getCreateTime()));
			final AppUser mAppUser = pAppSongmenuGroup.getCreateUser();
			if (mAppUser != null) {
				mTvAuth.setText(mAppUser.getNickName());
				mFragment.getImageFetcher().loadImage(mAppUser.getPicUrl(), mImgAuth);
				// A null picture URL falls back to the default account background, drawn behind
				// whatever the fetcher may set.
				if (mAppUser.getPicUrl() == null) {
					mImgAuth.setBackgroundResource(R.drawable.icon_songmenu_acount);
				}

				// 响应图片点击事件
				mImgAuth.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HisCardActivity.startActivity(mFragment.getActivity(), mAppUser);
					}
				});
			} else {
				// A recycled row keeps no earlier author's name, picture or card.
				mTvAuth.setText("");
				mImgAuth.setImageDrawable(null);
				mImgAuth.setBackgroundResource(R.drawable.icon_songmenu_acount);
				mImgAuth.setOnClickListener(null);
			}

			// Only the first attached song is shown and played, even when the group carries
			// several.
			if (pAppSongmenuGroup.getAppSongmenuSongs() != null && pAppSongmenuGroup.getAppSongmenuSongs().size() > 0) {
				mRlInfo.setVisibility(View.VISIBLE);
				AppSongmenuSong mAppSongmenuSong = pAppSongmenuGroup.getAppSongmenuSongs().get(0);

				if (mAppSongmenuSong != null) {
					mTvSong.setText(mAppSongmenuSong.getSong());
					mTvSinger.setText(mAppSongmenuSong.getSinger());

					mFragment.getImageFetcher().loadImage(mAppSongmenuSong.getImgUrl(), mImgSong);
				}

				mRlInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The song is rechecked at tap time because the gid is unboxed into an int
						// below, and a null gid would throw.
						if (pAppSongmenuGroup.getAppSongmenuSongs() == null || pAppSongmenuGroup.getAppSongmenuSongs().get(0) == null || pAppSongmenuGroup.getAppSongmenuSongs().get(0).getGid() == null)
							return;
						int gid = pAppSongmenuGroup.getAppSongmenuSongs().get(0).getGid();

						// 歌曲播放
						BaseActivity activity = (BaseActivity) mFragment.getActivity();
						activity.playByGids(gid + "");
						MobclickAgent.onEvent(mFragment.getActivity(), KeyConstants.Umeng.umeng_play_discover_tab);
					}
				});

				// The panel and its play button both dim the panel's background, so pressing
				// either gives the same feedback. Returning false lets their click handlers run.
				mRlInfo.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							mRlInfo.getBackground().setAlpha(150);
						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							mRlInfo.getBackground().setAlpha(255);
						}
						return false;
					}
				});

				mBtnPlay.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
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
						if (pAppSongmenuGroup.getAppSongmenuSongs() == null || pAppSongmenuGroup.getAppSongmenuSongs().get(0) == null || pAppSongmenuGroup.getAppSongmenuSongs().get(0).getGid() == null)
							return;
						int gid = pAppSongmenuGroup.getAppSongmenuSongs().get(0).getGid();

						// 歌曲播放
						BaseActivity activity = (BaseActivity) mFragment.getActivity();
						activity.playByGids(gid + "");
						MobclickAgent.onEvent(mFragment.getActivity(), KeyConstants.Umeng.umeng_play_discover_tab);
					}
				});
			} else {
				// The panel is hidden for groups without songs, so a recycled row never shows the
				// previous group's song.
				mRlInfo.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 点赞请求监听
	 */
	private class OnGoodListener implements OnRequestListener {
		private TextView mTvGood;

		public OnGoodListener(TextView pTvGood) {
			mTvGood = pTvGood;
		}

		@Override
		public void onResponse(String url, final int state, final Object result, int transfered) {
			// The response is posted through mHandler so that the label and toast updates run on
			// the handler's thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Only state 1 with a result string equal to "true", ignoring case, counts as
					// success. Any other state, or a null result, shows nothing at all.
					if (state == 1) {
						if (result != null) {
							if (((String) result).equalsIgnoreCase("true")) {
								// The count is parsed from the label itself and raised by one, so
								// "12" becomes "13" without fetching the group again.
								mTvGood.setText((Integer.valueOf(mTvGood.getText() + "") + 1) + "");
								Toast.makeText(mFragment.getActivity(), "点赞成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mFragment.getActivity(), "点赞失败", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
	}
}
