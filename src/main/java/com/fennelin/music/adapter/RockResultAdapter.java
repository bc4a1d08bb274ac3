/*
 * Lists AppSongPlaycount entries, each row showing song name, singer and how many times it was
 * played. The download button hands the entry's gid, as a string, to downByGids on the hosting
 * BaseActivity, so the adapter's context must be a BaseActivity. setDatas only stores the list and
 * does not call notifyDataSetChanged, so the caller must refresh the list. Each new row's holder
 * is stored as the row's plain tag and reused when the row is recycled.
 */
package com.fennelin.music.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.AppSongPlaycount;

import java.util.List;

public class RockResultAdapter extends BaseAdapter {
	private List<AppSongPlaycount> mSongPlaycounts;
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	public RockResultAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	public void setDatas(List<AppSongPlaycount> songPlaycounts) {
		this.mSongPlaycounts = songPlaycounts;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mSongPlaycounts == null ? 0 : mSongPlaycounts.size();
	}

	@Override
	public Object getItem(int index) {
		return mSongPlaycounts == null ? null : mSongPlaycounts.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.rock_result_item, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.setData(mSongPlaycounts.get(position), position);

		return view;
	}

	public class ViewHolder {
		private TextView mTvName, mTvDesc, mBtnDownload, mTvNum;

		public ViewHolder(View convertView) {
			mTvName = (TextView) convertView.findViewById(R.id.tvName);
			mTvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
			mBtnDownload = (TextView) convertView.findViewById(R.id.btnDownload);
			mTvNum = (TextView) convertView.findViewById(R.id.tvNum);
		}

		public void setData(final AppSongPlaycount appSongPlaycount, int position) {
			mTvName.setText(appSongPlaycount.getSong());
			// A null singer shows the fixed unknown-singer label instead.
			if (appSongPlaycount.getSinger() != null)
				mTvDesc.setText(appSongPlaycount.getSinger());
			else
				mTvDesc.setText("未知歌手");
			// Builds the play-count label around the count; for a count of 12 the middle reads 12.
			mTvNum.setText("播放" + appSongPlaycount.getCount() + "次");
			// The listener is replaced on every bind, so a recycled row downloads its current
			// entry; appending "" turns the gid into its string form.
			mBtnDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((BaseActivity) mContext).downByGids(appSongPlaycount.getGid() + "");
				}
			});
		}
	}
}
