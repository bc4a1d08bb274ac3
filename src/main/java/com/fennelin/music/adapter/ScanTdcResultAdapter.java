/*
 * Lists OlSongVO results, each row showing song and singer. The download button opens
 * DownloadSelectActivity and passes the whole OlSongVO under the extra "song_vo". Because putExtra
 * takes only Serializable or Parcelable objects here, OlSongVO must be one of them. setDatas
 * stores the list without calling notifyDataSetChanged, and a null list counts as zero rows. Each
 * new row keeps its holder in the plain tag.
 */
package com.fennelin.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.activity.DownloadSelectActivity;
import com.fennelin.music.bean.OlSongVO;

import java.util.List;

public class ScanTdcResultAdapter extends BaseAdapter {
	private List<OlSongVO> mMusicList;
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	public ScanTdcResultAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	public void setDatas(List<OlSongVO> olSongVOs) {
		this.mMusicList = olSongVOs;
	}

	@Override
	public int getCount() {
		return mMusicList == null? 0: mMusicList.size();
	}

	@Override
	public Object getItem(int index) {
		return mMusicList == null? null: mMusicList.get(index);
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
			view = mLayoutInflater.inflate(R.layout.tdc_result_item, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// getCount returns 0 for a null list, so this get is reached only when the list holds
		// rows.
		holder.setData(mMusicList.get(position), position);

		return view;
	}

	public class ViewHolder {
		private TextView mTvName, mTvDesc, mBtnDownload;
		public ViewHolder(View convertView) {
			mTvName = (TextView) convertView.findViewById(R.id.tvName);
			mTvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
			mBtnDownload = (TextView) convertView.findViewById(R.id.btnDownload);
		}

		public void setData(final OlSongVO olSongVO, int position) {
			mTvName.setText(olSongVO.getSong());
			mTvDesc.setText(olSongVO.getSinger());
			// The listener is rebuilt on each bind, so it captures this row's OlSongVO rather than
			// the one from the row's previous use.
			mBtnDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, DownloadSelectActivity.class);
					intent.putExtra("song_vo", olSongVO);
					mContext.startActivity(intent);
				}
			});
		}
	}
}
