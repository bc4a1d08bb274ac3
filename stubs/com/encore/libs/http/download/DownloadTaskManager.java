/*
 * Stand-in for com.encore.libs.http.download.DownloadTaskManager (outside library served by no registry), written
 * for this project: downloads the added DownloadBeans one after another over java.net.HttpURLConnection on its own
 * worker thread, writing each to its savePath, and reports through OnDownloadListener (on that thread): prepare,
 * start, progress (percent, when the size is known), then success, or error with code 2 = timeout, 3 = any other
 * failure (HTTP status not 2xx, refused connection, write error); a failed download's partial file is deleted.
 */
package com.encore.libs.http.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadTaskManager {

	public interface OnDownloadListener {
		void onDownloadPrepare(DownloadBean bean);

		void onDownloadStart(DownloadBean bean);

		void onDownloadProgress(int percent, DownloadBean bean);

		void onDownloadSuccess(DownloadBean bean);

		void onDownloadStop(DownloadBean bean);

		void onDownloadError(int errorCode, DownloadBean bean);
	}

	private static final int ERROR_TIMEOUT = 2;
	private static final int ERROR_FAILED = 3;

	private final List<DownloadBean> mDownloads = new ArrayList<DownloadBean>();
	private OnDownloadListener mOnDownloadListener;

	public void addDownload(DownloadBean bean) {
		synchronized (mDownloads) {
			mDownloads.add(bean);
		}
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		mOnDownloadListener = listener;
	}

	/**
	 * Starts the downloads on a worker thread.
	 *
	 * @param bean the one download to run, or null for all that were added
	 */
	public void startDownload(Context context, DownloadBean bean) {
		final List<DownloadBean> beans = new ArrayList<DownloadBean>();
		if (bean != null) {
			beans.add(bean);
		} else {
			synchronized (mDownloads) {
				beans.addAll(mDownloads);
			}
		}
		Thread thread = new Thread("encore-download") {
			@Override
			public void run() {
				for (int i = 0; i < beans.size(); i++) {
					download(beans.get(i));
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void download(DownloadBean bean) {
		OnDownloadListener listener = mOnDownloadListener;
		if (listener != null) {
			listener.onDownloadPrepare(bean);
		}
		bean.downloadSize = 0;
		File file = new File(bean.savePath);
		HttpURLConnection conn = null;
		int error = 0;
		try {
			conn = (HttpURLConnection) new URL(bean.downloadUrl).openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(20 * 1000);
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				error = ERROR_FAILED;
			} else {
				long total = conn.getContentLength();
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				if (listener != null) {
					listener.onDownloadStart(bean);
				}
				InputStream in = conn.getInputStream();
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int len;
						int lastPercent = -1;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
							bean.downloadSize += len;
							if (total > 0 && listener != null) {
								int percent = (int) (bean.downloadSize * 100 / total);
								if (percent != lastPercent) {
									lastPercent = percent;
									listener.onDownloadProgress(percent, bean);
								}
							}
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		} catch (SocketTimeoutException e) {
			error = ERROR_TIMEOUT;
		} catch (Exception e) {
			error = ERROR_FAILED;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (error != 0) {
			file.delete();
			if (listener != null) {
				listener.onDownloadError(error, bean);
			}
		} else if (listener != null) {
			listener.onDownloadSuccess(bean);
		}
	}
}
