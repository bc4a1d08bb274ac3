/*
 * Shows the download list and keeps its rows current as downloads change. initData merges the
 * engine's downloading files and then its downloaded files into mDownloadFiles and hands that list
 * to DownloadAdapter. Download callbacks from Fennelin come in through the OnDownLoadListener
 * methods. Each one goes to update, which posts a redraw of the one row whose view is tagged with
 * the file's ID. Tapping a row pauses, restarts or plays its file; playing needs mMusicInfos,
 * which a background thread fills from LocalMusicManager before the activity's thread uses it.
 * onDestroy undoes the listener links made in onCreate and initData.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.Fennelin;
import com.fennelin.music.R;
import com.fennelin.music.adapter.DownloadAdapter;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.component.service.DownloadFile;
import com.fennelin.music.component.service.DownloadService;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.database.bll.SqlString;
import com.fennelin.music.download.DownloadEngine;
import com.fennelin.music.download.IDownloadFileListener;
import com.fennelin.music.download.IDownloadListener;
import com.fennelin.music.para.UserData;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.widget.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the downloads in progress, followed by the finished ones, and redraws rows as download
 * events arrive. It registers with Fennelin in onCreate and unregisters in onDestroy.
 */
public class DownloadActivity extends BaseActivity implements Fennelin.OnDownLoadListener
{

	/**
	 * Rows in adapter order, downloading files first and downloaded files after them; rebuilt in
	 * place by initData.
	 */
	public List<DownloadFile>	mDownloadFiles	= null;

	private ListView			mListView;
	private DownloadAdapter		mDownloadAdapter;

	/**
	 * Handles no messages of its own; it only runs posted Runnables on the thread that created the
	 * activity, so list and view changes from download callbacks and from the lookup thread happen
	 * there.
	 */
	public Handler				mHandler		= new Handler()
												{

													@Override
													public void handleMessage(Message msg)
													{
														super.handleMessage(msg);
													}

												};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		// Paired with removeDownloadListener in onDestroy; until then every download event from
		// Fennelin calls back into this activity.
		Fennelin.newInstance().addDownloadListener(this);

		// init must run before initData, which writes into mDownloadAdapter and reads mListView.
		init();
		initHeader();
		initData();
	}

	public void init()
	{
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mDownloadAdapter = new DownloadAdapter(this, mListView);
		mListView.setAdapter(mDownloadAdapter);
	}

	public void initData()
	{
		if (mDownloadFiles == null)
			mDownloadFiles = new ArrayList<DownloadFile>();
		// The list is cleared and refilled rather than replaced, so the adapter keeps working on
		// the same list object across refreshes.
		mDownloadFiles.clear();
		if (DownloadEngine.getDownloadingFiles() != null)
		{
			Iterator<DownloadFile> iterator = DownloadEngine.getDownloadingFiles().iterator();
			while (iterator.hasNext())
			{
				DownloadFile file = iterator.next();
				// Points each active download at the same Fennelin instance this activity registered
				// with in onCreate.
				file.setDownloadListener(Fennelin.newInstance());
			}
			mDownloadFiles.addAll(DownloadEngine.getDownloadingFiles());
		}

		if (DownloadEngine.getDownloadedFiles() != null)
		{
			mDownloadFiles.addAll(DownloadEngine.getDownloadedFiles());
		}
		// With no rows the base class's no-data view is shown, but the adapter still receives the
		// empty list below.
		if (mDownloadFiles.size() == 0)
		{
			setNotDataVisibility(this.getWindow().getDecorView(), mListView);
		}
		mDownloadAdapter.setDatas(mDownloadFiles);
		mDownloadAdapter.notifyDataSetChanged();
	}

	public void initHeader()
	{
		mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null)
		{
			mHeader.setTitle("我下载的歌曲", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new BaseActivity.OnBackClickListener());
			setRightBtn(mHeader.getRightBtn());
		}
	}

	public AdapterView.OnItemClickListener	mOnItemClickListener	= new AdapterView.OnItemClickListener()
														{

															@Override
															public void onItemClick(AdapterView<?> adapter, View parent,
																	int postion, long id)
															{
																if (mDownloadFiles == null
																		|| mDownloadFiles.size() < postion)
																	return;
																DownloadFile file = mDownloadFiles.get(postion);
																if (file != null)
																{
																	// Three-way choice by state: a running download is
																	// paused, a finished one is played, and a file in
																	// any other state is passed to startDownloadTask.
																	if (file.getState() == IDownloadFileListener.DownloadState.STATE_DOWNING)
																	{
																		// The state is set on the file directly, so the
																		// notifyDataSetChanged call below already draws it
																		// as paused.
																		file.setState(IDownloadFileListener.DownloadState.STATE_PAUSED);
																		DownloadService.newInstance().getBinder()
																				.pauseDownloadTask(file);
																		mDownloadAdapter.notifyDataSetChanged();
																	} else if (file.getState() == IDownloadFileListener.DownloadState.STATE_DOWNCOMPLETE)
																	{
																		onDownCompletePlayItemClick(postion);
																	} else
																	{
																		DownloadService.newInstance().getBinder()
																				.startDownloadTask(file, false);
																		// Only appointment-type files flag Fennelin that
																		// this start came from the user.
																		if (file.getFileType() == DownloadFile.DownloadType.DOWNLOAD_TYPE_MUSIC_APPOINTMENT)
																		{
																			Fennelin.newInstance()
																					.setDownloadFromeUserOperate(true);
																		}
																		mDownloadAdapter.notifyDataSetChanged();
																	}
																}
															}

														};

	public void onDownCompletePlayItemClick(final int position)
	{
		if (mDownloadAdapter != null && mDownloadFiles != null && mDownloadFiles.size() > 0)
		{
			// The cached infos are reused only when their count equals the row count; for example,
			// 5 rows with 4 cached infos trigger a fresh lookup.
			if (mMusicInfos != null && mMusicInfos.size() == mDownloadFiles.size())
			{
				playDownloadMusicFile(position);
			} else
			{
				if (mMusicInfos == null)
					mMusicInfos = new ArrayList<MusicInfo>();
				else
					mMusicInfos.clear();

				// The lookup reads a copy of the rows into a list of its own; the activity's lists
				// change only on its thread, where the tapped file is found again by its ID.
				final List<DownloadFile> downloadFiles = new ArrayList<DownloadFile>(mDownloadFiles);
				final List<MusicInfo> musicInfos = new ArrayList<MusicInfo>();
				new Thread()
				{
					@Override
					public void run()
					{
						// Files with no local music record add nothing, so musicInfos can end up
						// shorter than downloadFiles.
						for (int i = 0; i < downloadFiles.size(); i++)
						{
							DownloadFile df = downloadFiles.get(i);
							List<MusicInfo> list = LocalMusicManager.getInstence()
									.getMusicListByFileID(df.getFileID());
							if (list != null && list.size() > 0)
							{
								musicInfos.add(list.get(0));
							}
						}
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								int at = mDownloadFiles.indexOf(downloadFiles.get(position));
								// An index of -1 means the tapped file left the list while the
								// lookup ran, and then nothing plays and mMusicInfos stays as
								// cleared.
								if (at >= 0)
								{
									mMusicInfos = musicInfos;
									playDownloadMusicFile(at);
								}
							}
						});
					}
				}.start();
			}
		}
	}

	/**
	 * Finds the play-queue index by parsing the row's string file ID as a long and comparing it
	 * with each MusicInfo's file ID; the first match wins, and with no match index 0 plays.
	 * Example: row ID "42" against infos with file IDs 17 and 42 gives selectedPosition 1. Returns
	 * without playing when mMusicInfos is null or empty.
	 */
	public void playDownloadMusicFile(int position)
	{
		int selectedPosition = 0;
		if (mMusicInfos != null && mMusicInfos.size() > 0)
		{
			String fileID = mDownloadFiles.get(position).getFileID();
			for (int i = 0; i < mMusicInfos.size(); i++)
			{
				long iFileID = mMusicInfos.get(i).getFileID();
				// Long.parseLong throws NumberFormatException if the row's file ID is not a
				// decimal number.
				if (iFileID == Long.parseLong(fileID))
				{
					selectedPosition = i;
					break;
				}
			}
		} else
		{
			return;
		}

		// The selected info's id, as a string, is stored as the current list ID and passed again
		// to PlayLogicManager along with the whole list and a query for all music ordered by added
		// date.
		UserData.getInstence().setCurrentPlayingMusicListID(mMusicInfos.get(selectedPosition).getId() + "");
		PlayLogicManager.newInstance().setMusicInfoAndPlay(
				mMusicInfos,
				selectedPosition,
				SqlString.getSqlForSelectAllMusicOrderByAddedDate(),
				mMusicInfos.get(selectedPosition).getId() + "");

		Intent it = new Intent(this, PlayActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		// The refresh is posted to mHandler, which runs it on the activity's thread.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mDownloadAdapter != null)
					mDownloadAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Local music records for the rows, built by onDownCompletePlayItemClick and read by
	 * playDownloadMusicFile; assigned on the activity's thread.
	 */
	public List<MusicInfo>	mMusicInfos	= null;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Fennelin.newInstance().removeDownloadListener(this);
		// Clears the listener on every file still in the downloading list, whichever screen set
		// it.
		if (DownloadEngine.getDownloadingFiles() != null)
		{
			Iterator<DownloadFile> iterator = DownloadEngine.getDownloadingFiles().iterator();
			while (iterator.hasNext())
			{
				DownloadFile file = iterator.next();
				file.setDownloadListener(null);
			}
		}
	}

	@Override
	public void onDownloadStateChanged(DownloadFile file)
	{
		Log.d("download", "onDownloadStateChanged()");
		update(file);
	}

	/**
	 * Redraws only the row whose view carries the file ID as its tag; the ViewHolder is read from
	 * that view under DownloadAdapter.VIEW_TAG. A row not currently on screen has no such view, so
	 * nothing happens for it.
	 */
	public void update(final DownloadFile downloadFile)
	{
		if (downloadFile != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					View view = mListView.findViewWithTag(downloadFile.getFileID());
					if (view != null)
					{
						DownloadAdapter.ViewHolder item = (DownloadAdapter.ViewHolder) view
								.getTag(DownloadAdapter.VIEW_TAG);
						item.setData(downloadFile);
					}
				}
			});
		}
	}

	@Override
	public void onDownloadProgressChanged(DownloadFile file, long totalSize, long downloadedSize)
	{
		update(file);
	}

	@Override
	public void onDownloadFileNameChanged(DownloadFile file, String newFileName)
	{
		// Only logged; no row is redrawn.
		Log.d("download", "onDownloadFileNameChanged()");

	}

	@Override
	public void onDownloadFileCompleted(DownloadFile file)
	{
		Log.d("download", "onDownloadStateChanged()");
		update(file);
		// After the row redraw, the whole list is rebuilt so the finished file shows where the
		// engine's lists now place it.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				initData();
			}
		});

	}

	@Override
	public void onDownloadingFileCountChanged(int count)
	{
		// Only logged; the list is not rebuilt here.
		Log.d("download", "onDownloadingFileCountChanged() count= " + count);
	}

	@Override
	public void onDownloadError(DownloadFile file, IDownloadListener.DownloadErrorType errorType)
	{
		Log.d("download", "onDownloadError()");
		update(file);
	}
}
