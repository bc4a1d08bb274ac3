/*
 * Lets the user pick a quality for one online song and queues its download. The song arrives in
 * the intent as an OlSongVO under KEY_SONG_VO, and without it the activity closes at once.
 * Otherwise the header and views are set up, and a high row and a low row are shown for each
 * version whose ID is non-blank, with a divider only when both exist. Tapping a row calls
 * download, which checks the network and the local database, builds a DownloadFile and starts it
 * through DownloadService. Tapping a link icon opens that version's source URL with ACTION_VIEW.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.Fennelin;
import com.fennelin.music.R;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.component.service.DownloadFile;
import com.fennelin.music.component.service.DownloadService;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.download.DownloadEngine;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.widget.Header;
import com.umeng.analytics.MobclickAgent;

public class DownloadSelectActivity extends BaseActivity
{

	/**
	 * Intent extra key under which callers pass the Serializable OlSongVO.
	 */
	public static final String	KEY_SONG_VO	= "song_vo";

	private OlSongVO			mOlSongVO;
	private ImageView			mImgLogo;
	private TextView			mTvMusicName;
	private TextView			mTvAuthor;

	private View				mViewHigh;
	private TextView			mTvHigh;
	private TextView			mTvHighFrom;
	private ImageView			mImgHighLink;

	private ImageView			mImgLine;

	private View				mViewLow;
	private TextView			mTvLow;
	private TextView			mTvLowFrom;
	private ImageView			mImgLowLink;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_selected);
		mOlSongVO = (OlSongVO) getIntent().getSerializableExtra(KEY_SONG_VO);
		// Without the extra the activity closes before any view is set up, so the init methods
		// never run with a null song.
		if (mOlSongVO == null)
		{
			finish();
		} else
		{
			initHeader();
			initUI();
			// initUI must run before initData, which writes into the views it looks up.
			initData();
		}
	}

	public void initData()
	{
		if (mOlSongVO != null)
		{
			mTvMusicName.setText(mOlSongVO.getSong());
			mTvAuthor.setText(mOlSongVO.getSinger());
			updateDownloadUrl();
			initContentView();
		}
	}

	public void updateDownloadUrl()
	{

	}

	/**
	 * A version counts only if its ID is non-null and non-blank after trim; an ID of "  " counts
	 * as absent. isHaveLow applies the same rule to the low ID.
	 */
	public boolean isHaveHigh()
	{
		return mOlSongVO.getHighId() == null || mOlSongVO.getHighId().trim().length() <= 0 ? false : true;
	}

	public boolean isHaveLow()
	{
		return mOlSongVO.getLowId() == null || mOlSongVO.getLowId().trim().length() <= 0 ? false : true;
	}

	public void initContentView()
	{
		if (mOlSongVO != null)
		{
			if (isHaveHigh())
			{
				mViewHigh.setVisibility(View.VISIBLE);
				mTvHigh.setText("高质量版　" + mOlSongVO.getHighSize());
				mTvHighFrom.setText(mOlSongVO.getHighPrtUrl());
				// The link icon is wired only when its version exists, while the row itself is
				// wired in initUI either way.
				mImgHighLink.setOnClickListener(mOnClickListener);
			}

			if (isHaveLow())
			{
				mViewLow.setVisibility(View.VISIBLE);
				mTvLow.setText("流畅版　" + mOlSongVO.getLowSize());
				mTvLowFrom.setText(mOlSongVO.getLowPrtUrl());
				mImgLowLink.setOnClickListener(mOnClickListener);
			}

			// The divider between the two rows is shown only when both versions exist.
			if (isHaveHigh() && isHaveLow())
				mImgLine.setVisibility(View.VISIBLE);

		}

	}

	public View.OnClickListener	mOnClickListener	= new View.OnClickListener()
												{
													@Override
													public void onClick(View v)
													{
														// Every tap, link taps included, is recorded as an
														// analytics event before it is handled.
														MobclickAgent.onEvent(DownloadSelectActivity.this,
																KeyConstants.Umeng.umeng_down_song);
														switch (v.getId())
														{
														case R.id.viewHigh:
															download(true);
															break;
														case R.id.imgHighLink:
														{
															Uri uri = Uri.parse(mOlSongVO.getHighPrtUrl());
															Intent it = new Intent(Intent.ACTION_VIEW, uri);
															startActivity(it);
															break;
														}
														case R.id.viewLow:
															download(false);
															break;
														case R.id.imgLowLink:
														{
															Uri uri = Uri.parse(mOlSongVO.getLowPrtUrl());
															Intent it = new Intent(Intent.ACTION_VIEW, uri);
															startActivity(it);
															break;
														}
														}
													}
												};

	/**
	 * isHigth picks the ID and URL of either the high or the low version; all other fields come
	 * from the same song. With no network only a toast is shown.
	 */
	public void download(boolean isHigth)
	{
		if (mOlSongVO != null)
		{
			if (CommonUtils.isHasNetwork(this))
			{
				String id = null;
				String downLoadUrl = null;
				if (isHigth)
				{
					id = mOlSongVO.getHighId();
					downLoadUrl = mOlSongVO.getHighUrl();
				} else
				{
					id = mOlSongVO.getLowId();
					downLoadUrl = mOlSongVO.getLowUrl();
				}

				String song = mOlSongVO.getSong();
				String singer = mOlSongVO.getSinger();
				String gid = mOlSongVO.getGid();
				// A file ID already in the local database only shows a toast, and nothing is
				// queued.
				if (hasSongInLocal(id))
				{
					Toast.makeText(this, "该歌曲已下载", Toast.LENGTH_SHORT).show();
				} else
				{
					String fileName = CommonUtils.getFileNameByUrl(downLoadUrl);
					final DownloadFile file = new DownloadFile(id, gid, downLoadUrl, fileName, song, singer);
					file.setCreateTime(System.currentTimeMillis());
					file.setFileType(DownloadFile.DownloadType.DOWNLOAD_TYPE_MUSIC);
					// Fennelin as listener routes this file's events to whatever screen is
					// registered with it, such as DownloadActivity.
					file.setDownloadListener(Fennelin.newInstance());
					// If the engine's downloading list is null, nothing is started and no message
					// is shown.
					if (DownloadEngine.getDownloadingFiles() != null)
					{

						// Uses DownloadFile's equals to tell whether this file is already queued.
						boolean ishaveall = DownloadEngine.getDownloadingFiles().contains(file);
						// Checked before the start, which puts the file in the downloading list.
						// The task starts only when the service binder exists.
						if (DownloadService.newInstance().getBinder() != null)
							DownloadService.newInstance().getBinder().startDownloadTask(file, true);

						if (!ishaveall)
						{
							// Only a file not already queued raises the new-download count by one
							// and closes the screen; otherwise the screen stays open with a
							// message.
							Fennelin.setNewDownLoadCount(Fennelin.getNewDownLoadCount() + 1);
							Toast.makeText(this, "已加入下载队列", Toast.LENGTH_SHORT).show();
							finish();
						} else
						{
							Toast.makeText(this, "您要下载的资源已存在或正在下载", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else
			{
				Toast.makeText(this, R.string.not_network, Toast.LENGTH_SHORT).show();
			}
		}

	}

	private boolean hasSongInLocal(String fileId)
	{
		return LocalMusicManager.getInstence().existMusicByFileId(fileId);
	}

	public void initUI()
	{
		mImgLogo = (ImageView) findViewById(R.id.imgLogo);
		mTvMusicName = (TextView) findViewById(R.id.tvMusicName);
		mTvAuthor = (TextView) findViewById(R.id.tvAuthor);
		mViewHigh = findViewById(R.id.viewHigh);
		mTvHigh = (TextView) findViewById(R.id.tvHigh);
		mTvHighFrom = (TextView) findViewById(R.id.tvHighFrom);
		mImgHighLink = (ImageView) findViewById(R.id.imgHighLink);
		mImgLine = (ImageView) findViewById(R.id.imgLine);
		mViewLow = findViewById(R.id.viewLow);
		mTvLow = (TextView) findViewById(R.id.tvLow);
		mTvLowFrom = (TextView) findViewById(R.id.tvLowFrom);
		mImgLowLink = (ImageView) findViewById(R.id.imgLowLink);
		// The rows are wired here, and the link icons are wired later in initContentView only for
		// versions that exist.
		mViewHigh.setOnClickListener(mOnClickListener);
		mViewLow.setOnClickListener(mOnClickListener);
	}

	public void initHeader()
	{
		mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null)
		{
			mHeader.setTitle("下载歌曲", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new BaseActivity.OnBackClickListener());
		}
	}
}
