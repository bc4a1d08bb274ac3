/*
 * Lists AppLocalSong entries, each row showing song name and singer with a download button. The
 * button passes the song's gid, as a string, to downByGids on the hosting BaseActivity, so the
 * adapter's context must be a BaseActivity. setDatas stores the list without calling
 * notifyDataSetChanged. A null list counts as zero rows, and each new row keeps its holder in the
 * plain tag.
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
import com.fennelin.music.bean.AppLocalSong;

import java.util.List;

public class SimilarAdapter extends BaseAdapter {
	private List<AppLocalSong> mSongPlaycounts;
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	public SimilarAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	public void setDatas(List<AppLocalSong> songPlaycounts) {
		this.mSongPlaycounts = songPlaycounts;
	}

	@Override
	public int getCount() {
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
			view = mLayoutInflater.inflate(R.layout.similar_item, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Binds the row's entry; the position is passed but setData does not use it.
		holder.setData(mSongPlaycounts.get(position), position);

		return view;
	}

	public class ViewHolder {
		private TextView mTvName, mTvDesc, mBtnDownload;

		public ViewHolder(View convertView) {
			mTvName = (TextView) convertView.findViewById(R.id.tvName);
			mTvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
			mBtnDownload = (TextView) convertView.findViewById(R.id.btnDownload);
		}

		public void setData(final AppLocalSong appSongPlaycount, int position) {
			mTvName.setText(appSongPlaycount.getSong());
			// An empty singer string gets the unknown-singer label; getSinger must return non-null
			// here, since length() is called on it.
			if (appSongPlaycount.getSinger().length() != 0)
				mTvDesc.setText(appSongPlaycount.getSinger());
			else
				mTvDesc.setText("未知歌手");
			// The listener is replaced on each bind so it downloads the entry now shown; appending
			// "" turns the gid into its string form.
			mBtnDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					((BaseActivity) mContext).downByGids(appSongPlaycount.getGid() + "");
				}
			});
		}
	}
}
