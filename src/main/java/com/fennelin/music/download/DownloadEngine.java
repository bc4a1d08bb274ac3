package com.fennelin.music.download;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fennelin.music.Fennelin;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.component.service.DownloadFile;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.fragment.local.LocalFragment;
import com.fennelin.music.para.Constant;
import com.fennelin.music.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads songs into the music folder (Constant.SdcardPath.MUSIC_SAVEPATH) and adds each
 * finished one to the local library. Queued files download one at a time, in the order they were
 * queued, each on its own worker thread over HttpURLConnection; a paused or failed file goes on
 * from where it stopped (a Range request, appended to the partial file). The lists and the
 * calls belong to the main thread; every event reaches the listeners on the main thread.
 */
public class DownloadEngine {

	/** How many files download at once; the others wait. */
	private static final int MAX_RUNNING = 1;
	private static final int TIMEOUT = 15000;
	/** Least time between two progress events of a file, ms. */
	private static final long PROGRESS_INTERVAL = 300;

	private static final List<DownloadFile> mDownloadingFiles = new ArrayList<DownloadFile>();
	private static final List<DownloadFile> mDownloadedFiles = new ArrayList<DownloadFile>();

	private static DownloadEngine mInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The tasks whose thread has not ended yet, stopped ones included. */
	private final Map<DownloadFile, DownloadTask> mTasks = new HashMap<DownloadFile, DownloadTask>();
	private IDownloadListener mDownloadListener;

	private DownloadEngine() {
	}

	public static synchronized DownloadEngine newInstance() {
		if (mInstance == null) {
			mInstance = new DownloadEngine();
		}
		return mInstance;
	}

	/**
	 * The files not done yet (waiting, downloading, paused or failed), in the order they were
	 * queued.
	 */
	public static List<DownloadFile> getDownloadingFiles() {
		return mDownloadingFiles;
	}

	/**
	 * The files done, in the order they finished.
	 */
	public static List<DownloadFile> getDownloadedFiles() {
		return mDownloadedFiles;
	}

	/**
	 * Who hears the changes of the downloading count; null for nobody.
	 */
	public void setDownloadListener(IDownloadListener listener) {
		mDownloadListener = listener;
	}

	/**
	 * Queues a file, or starts a listed one again.
	 * 
	 * @param isNew true for a new request: refused when a file with the same id is already
	 *            downloading or downloaded; otherwise the file joins the end of the downloading
	 *            list at once, saved under its name or, when that is taken, a free one. false to go
	 *            on with a paused or failed file of the downloading list.
	 * @return false when the request is refused
	 */
	public boolean startDownloadTask(DownloadFile file, boolean isNew) {
		if (isNew) {
			if (mDownloadingFiles.contains(file) || mDownloadedFiles.contains(file)) {
				return false;
			}
			chooseSavePath(file);
			file.setFileTotalSize(0);
			file.setFileCurrentSize(0);
			file.setState(IDownloadFileListener.DownloadState.STATE_WAITING);
			mDownloadingFiles.add(file);
			postStateChanged(file);
			postCountChanged();
		} else {
			int index = mDownloadingFiles.indexOf(file);
			if (index < 0) {
				return false;
			}
			file = mDownloadingFiles.get(index);
			if (file.getState() == IDownloadFileListener.DownloadState.STATE_WAITING
					|| (file.getState() == IDownloadFileListener.DownloadState.STATE_DOWNING && isRunning(file))) {
				return false;
			}
			file.setState(IDownloadFileListener.DownloadState.STATE_WAITING);
			postStateChanged(file);
		}
		schedule();
		return true;
	}

	/**
	 * Pauses a file of the downloading list; what it has saved stays for the resume.
	 */
	public void pauseDownloadTask(DownloadFile file) {
		int index = mDownloadingFiles.indexOf(file);
		if (index < 0) {
			return;
		}
		file = mDownloadingFiles.get(index);
		DownloadTask task = mTasks.get(file);
		if (task != null) {
			task.mStopped = true;
		}
		file.setState(IDownloadFileListener.DownloadState.STATE_PAUSED);
		postStateChanged(file);
		schedule();
	}

	/**
	 * Takes a file off the downloading list, stops it and deletes its partial file. Files of the
	 * downloaded list are not touched.
	 */
	public void deleteDownloadTask(DownloadFile file) {
		int index = mDownloadingFiles.indexOf(file);
		if (index < 0) {
			return;
		}
		file = mDownloadingFiles.remove(index);
		DownloadTask task = mTasks.get(file);
		if (task != null) {
			// The thread deletes the file once it has closed it.
			task.mDeleted = true;
			task.mStopped = true;
		} else {
			new File(file.getSavePath()).delete();
		}
		postCountChanged();
		schedule();
	}

	private boolean isRunning(DownloadFile file) {
		DownloadTask task = mTasks.get(file);
		return task != null && !task.mStopped;
	}

	/**
	 * Starts the first waiting files while fewer than MAX_RUNNING threads run.
	 */
	private void schedule() {
		for (int i = 0; i < mDownloadingFiles.size() && mTasks.size() < MAX_RUNNING; i++) {
			DownloadFile file = mDownloadingFiles.get(i);
			// A file whose stopped thread has not ended yet waits for that end.
			if (file.getState() == IDownloadFileListener.DownloadState.STATE_WAITING && !mTasks.containsKey(file)) {
				DownloadTask task = new DownloadTask(file);
				mTasks.put(file, task);
				file.setState(IDownloadFileListener.DownloadState.STATE_DOWNING);
				postStateChanged(file);
				task.start();
			}
		}
	}

	/**
	 * Saves the file under its name in the music folder, or under "name(n).ext" when a file there
	 * or another download already has that name.
	 */
	private void chooseSavePath(DownloadFile file) {
		String name = file.getFileName();
		if (name == null || name.length() == 0) {
			name = file.getFileID();
		}
		String base = name;
		String ext = "";
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}
		File saveFile = new File(Constant.SdcardPath.MUSIC_SAVEPATH, name);
		for (int n = 1; isTaken(saveFile); n++) {
			saveFile = new File(Constant.SdcardPath.MUSIC_SAVEPATH, base + "(" + n + ")" + ext);
		}
		file.setSavePath(saveFile.getPath());
		if (!saveFile.getName().equals(file.getFileName())) {
			file.setFileName(saveFile.getName());
			postFileNameChanged(file, saveFile.getName());
		}
	}

	private boolean isTaken(File saveFile) {
		if (saveFile.exists()) {
			return true;
		}
		for (int i = 0; i < mDownloadingFiles.size(); i++) {
			if (saveFile.getPath().equals(mDownloadingFiles.get(i).getSavePath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On the main thread, when a task's thread has ended: a whole file goes into the library and
	 * moves to the downloaded list; an error marks the file failed; a stopped task only frees its
	 * place. Then the next waiting file starts.
	 */
	private void onTaskEnded(DownloadTask task, boolean complete, IDownloadListener.DownloadErrorType error) {
		DownloadFile file = task.mFile;
		if (mTasks.get(file) == task) {
			mTasks.remove(file);
		}
		// A deleted file is no longer listed.
		if (!task.mDeleted && mDownloadingFiles.contains(file)) {
			if (complete) {
				addToLibrary(file);
				mDownloadingFiles.remove(file);
				mDownloadedFiles.add(file);
				file.setState(IDownloadFileListener.DownloadState.STATE_DOWNCOMPLETE);
				postStateChanged(file);
				postCompleted(file);
				postCountChanged();
			} else if (error != null && !task.mStopped) {
				file.setState(IDownloadFileListener.DownloadState.STATE_FAILED);
				postStateChanged(file);
				postError(file, error);
			}
		}
		schedule();
	}

	private void addToLibrary(DownloadFile file) {
		MusicInfo musicInfo = new MusicInfo();
		musicInfo.setPath(file.getSavePath());
		musicInfo.setTitle(file.getSongName());
		musicInfo.setArtist(file.getSingerName());
		musicInfo.setSize(file.getFileCurrentSize());
		musicInfo.setFileID(toLong(file.getFileID()));
		musicInfo.setGid(toLong(file.getGid()));
		if (LocalMusicManager.getInstence().insertMusic(musicInfo)) {
			Fennelin.newInstance().sendBroadcast(new Intent(LocalFragment.RECEVICE_REFRESH));
		}
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private class DownloadTask extends Thread {
		final DownloadFile mFile;
		volatile boolean mStopped;
		volatile boolean mDeleted;

		DownloadTask(DownloadFile file) {
			super("download-" + file.getFileID());
			mFile = file;
		}

		@Override
		public void run() {
			File saveFile = new File(mFile.getSavePath());
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			boolean complete = false;
			IDownloadListener.DownloadErrorType error = null;
			try {
				long start = saveFile.length();
				conn = (HttpURLConnection) new URL(mFile.getUrl()).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				if (start > 0) {
					conn.setRequestProperty("Range", "bytes=" + start + "-");
				}
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					// The server sends the whole file again.
					start = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					error = IDownloadListener.DownloadErrorType.ERROR_SERVER;
				}
				if (error == null) {
					// 0 when the server does not tell it
					long total = CommonUtils.getFileTotalSize(conn.getHeaderField("Content-Range"),
							conn.getHeaderField("Content-Length"));
					mFile.setFileTotalSize(total);
					mFile.setFileCurrentSize(start);
					in = conn.getInputStream();
					try {
						saveFile.getParentFile().mkdirs();
						out = new FileOutputStream(saveFile, start > 0);
					} catch (IOException e) {
						error = IDownloadListener.DownloadErrorType.ERROR_FILE;
					}
					long current = start;
					long lastProgress = 0;
					byte[] buffer = new byte[8192];
					while (error == null && !mStopped) {
						int len = in.read(buffer);
						if (len == -1) {
							// Ended early when the server told a bigger size.
							if (current < total) {
								error = IDownloadListener.DownloadErrorType.ERROR_NETWORK;
							} else {
								complete = true;
							}
							break;
						}
						try {
							out.write(buffer, 0, len);
						} catch (IOException e) {
							error = IDownloadListener.DownloadErrorType.ERROR_FILE;
							break;
						}
						current += len;
						mFile.setFileCurrentSize(current);
						long now = System.currentTimeMillis();
						if (now - lastProgress >= PROGRESS_INTERVAL || current == total) {
							lastProgress = now;
							postProgress(mFile);
						}
						if (current == total) {
							complete = true;
							break;
						}
					}
				}
			} catch (SocketTimeoutException e) {
				error = IDownloadListener.DownloadErrorType.ERROR_TIMEOUT;
			} catch (IOException e) {
				error = IDownloadListener.DownloadErrorType.ERROR_NETWORK;
			} finally {
				close(out);
				close(in);
				if (conn != null) {
					conn.disconnect();
				}
			}
			if (mDeleted) {
				saveFile.delete();
			}
			final boolean completeResult = complete;
			final IDownloadListener.DownloadErrorType errorResult = error;
			mHandler.post(new Runnable() {
				public void run() {
					onTaskEnded(DownloadTask.this, completeResult, errorResult);
				}
			});
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	// Events, each delivered on the main thread to the listener set at that time.

	private void postStateChanged(final DownloadFile file) {
		mHandler.post(new Runnable() {
			public void run() {
				IDownloadFileListener l = file.getDownloadListener();
				if (l != null)
					l.onDownloadStateChanged(file);
			}
		});
	}

	private void postProgress(final DownloadFile file) {
		final long total = file.getFileTotalSize();
		final long current = file.getFileCurrentSize();
		mHandler.post(new Runnable() {
			public void run() {
				IDownloadFileListener l = file.getDownloadListener();
				if (l != null)
					l.onDownloadProgressChanged(file, total, current);
			}
		});
	}

	private void postFileNameChanged(final DownloadFile file, final String newFileName) {
		mHandler.post(new Runnable() {
			public void run() {
				IDownloadFileListener l = file.getDownloadListener();
				if (l != null)
					l.onDownloadFileNameChanged(file, newFileName);
			}
		});
	}

	private void postCompleted(final DownloadFile file) {
		mHandler.post(new Runnable() {
			public void run() {
				IDownloadFileListener l = file.getDownloadListener();
				if (l != null)
					l.onDownloadFileCompleted(file);
			}
		});
	}

	private void postError(final DownloadFile file, final IDownloadListener.DownloadErrorType error) {
		mHandler.post(new Runnable() {
			public void run() {
				IDownloadFileListener l = file.getDownloadListener();
				if (l != null)
					l.onDownloadError(file, error);
			}
		});
	}

	private void postCountChanged() {
		final int count = mDownloadingFiles.size();
		mHandler.post(new Runnable() {
			public void run() {
				if (mDownloadListener != null)
					mDownloadListener.onDownloadingFileCountChanged(count);
			}
		});
	}
}
