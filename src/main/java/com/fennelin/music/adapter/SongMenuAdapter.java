/*
 * Supplies the rows of a song-menu list on the discover screen. Each row shows a menu's
 * description, its creator, two counts and a nested grid of up to four of its songs, backed by
 * SongMenuItemAdapter. setDatas only swaps the list reference, so the caller must refresh the list
 * view afterwards. getView recycles row views through a tagged ViewHolder and rebinds every field
 * on each call. Tapping a row opens the menu's detail screen, and tapping a grid cell plays that
 * song and logs an analytics event.
 */
package com.fennelin.music.adapter;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.activity.SongMenuDetailActivity;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.AppSongmenu;
import com.fennelin.music.bean.AppSongmenuSong;
import com.fennelin.music.bean.AppUser;
import com.fennelin.music.fragment.dicover.DiscoverFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SongMenuAdapter extends BaseAdapter {
	public List<AppSongmenu> mAppSongmenus;
	public DiscoverFragment mDiscoverFragment;
	private LayoutInflater mLayoutInflater;
	int screenWidthPx;

	Handler mHandler = new Handler();

	public SongMenuAdapter(DiscoverFragment mDiscoverFragment) {
		this.mDiscoverFragment = mDiscoverFragment;
		mLayoutInflater = LayoutInflater.from(mDiscoverFragment.getActivity());
		DisplayMetrics dm = new DisplayMetrics();
		mDiscoverFragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm); // 获取分辨率
		// The usable width is the display width less 20 pixels, so a 1080-pixel display gives
		// 1060. It is measured once here and does not change if the display is later rotated.
		screenWidthPx = dm.widthPixels - 20;
	}

	public void setDatas(List<AppSongmenu> mAppSongmenus) {
		this.mAppSongmenus = mAppSongmenus;
	}

	@Override
	public int getCount() {
		// A null list reads as empty, so the adapter can be attached before setDatas is first
		// called.
		return mAppSongmenus == null ? 0 : mAppSongmenus.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppSongmenus == null ? null : mAppSongmenus.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id only stays tied to the same menu while the list
		// is unchanged.
		return position;
	}

	@Override
	public View getView(final int position, View converView, ViewGroup viewGroup) {
		ViewHolder mViewHolder;

		// A row is inflated only when there is nothing to recycle. A recycled row already carries
		// its ViewHolder as the tag, which skips the findViewById lookups.
		if (converView == null) {
			converView = mLayoutInflater.inflate(R.layout.songmenu_item, null);
			mViewHolder = new ViewHolder(converView);
			converView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) converView.getTag();
		}

		// The listener is replaced on every bind so that a recycled row opens the menu at its
		// current position. The list is read when the row is tapped, not when it is bound.
		converView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SongMenuDetailActivity.startActivity(mDiscoverFragment.getActivity(), mAppSongmenus.get(position));
			}
		});

		mViewHolder.setData(mAppSongmenus.get(position));
		return converView;
	}

	public class ViewHolder {
		private TextView mTvTitle;
		private TextView mTvAuth;
		private TextView mTvMessageNum;
		private TextView mTvMusicNum;
		private ImageButton mBtnMessageNum;
		private ImageButton mBtnMusicNum;
		private GridView mGridView;
		private LinearLayout mLlContent;
		private int mLlContentWidth;

		public ViewHolder(View view) {
			mTvTitle = (TextView) view.findViewById(R.id.tvTitle);
			mTvAuth = (TextView) view.findViewById(R.id.tvAuth);
			mTvMessageNum = (TextView) view.findViewById(R.id.tvMessageNum);
			mTvMusicNum = (TextView) view.findViewById(R.id.tvMusicNum);
			mBtnMessageNum = (ImageButton) view.findViewById(R.id.btnMessageNum);
			mBtnMusicNum = (ImageButton) view.findViewById(R.id.btnMusicNum);
			mGridView = (GridView) view.findViewById(R.id.gridView);
			mLlContent = (LinearLayout) view.findViewById(R.id.llContent);

			// 或得内容宽度
			mLlContentWidth = mLlContent.getWidth();
		}

		/**
		 * Every field is overwritten and the grid is shown or hidden, so nothing from the row's
		 * previous menu stays on screen.
		 */
		public void setData(final AppSongmenu mAppSongmenu) {
			// 设置标题
			mTvTitle.setText(mAppSongmenu.getListDesc());

			// 设置创建人
			AppUser mAppUser = mAppSongmenu.getCreatorUser();
			// With no creator or no nickname the label is cleared rather than left over from a
			// recycled row.
			if (mAppUser != null && mAppUser.getNickName() != null) {
				mTvAuth.setText(mAppUser.getNickName() + "创建");
			} else {
				mTvAuth.setText("");
			}

			// Appending "" turns each count into text, because a number passed straight to setText
			// would be taken as a string resource id.
			mTvMessageNum.setText(mAppSongmenu.getCreatorsCount() + "");
			mTvMusicNum.setText(mAppSongmenu.getSongsCount() + "");

			// 歌单歌曲详情
			final List<AppSongmenuSong> appSongmenuSongs = mAppSongmenu.getAppSongmenuSongs();
			if (appSongmenuSongs != null && appSongmenuSongs.size() > 0) {
				mGridView.setVisibility(View.VISIBLE);
				SongMenuItemAdapter mAdapter = new SongMenuItemAdapter(appSongmenuSongs, mDiscoverFragment);
				// Each song column gets a quarter of the usable width, so four songs span the row.
				// With 1060 and three songs this is (1060 / 4) * 3 = 265 * 3 = 795 pixels; integer
				// division drops any remainder. The columns are the songs the grid shows, four at most.
				mGridView.getLayoutParams().width = (screenWidthPx / 4) * mAdapter.getCount();
				
				// There is one column per shown song, which matches the width set above, so each
				// cell gets about a quarter of the usable width.
				mGridView.setNumColumns(mAdapter.getCount());
				mGridView.setAdapter(mAdapter);
				
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> v, View view, int position, long id) {
						// 歌曲播放
						BaseActivity activity = (BaseActivity) mDiscoverFragment.getActivity();
						// The position indexes the menu's full song list. This lines up with the
						// grid because the grid shows the first entries of that same list. The gid
						// is passed to playByGids as text.
						activity.playByGids(mAppSongmenu.getAppSongmenuSongs().get(position).getGid() + "");
						MobclickAgent.onEvent(mDiscoverFragment.getActivity(), KeyConstants.Umeng.umeng_play_discover_tab);
					}
				});
			} else {
				// The grid is hidden rather than left as it was, so a recycled row never shows
				// another menu's songs.
				mGridView.setVisibility(View.GONE);
			}
		}
	}
}
