/*
 * Stand-in for com.encore.libs.http.download.DownloadBean (outside library served by no registry), written for
 * this project: one file download for DownloadTaskManager: where from, where to, and the bytes written so far.
 */
package com.encore.libs.http.download;

public class DownloadBean {

	public String downloadUrl;
	public String savePath;
	/** Bytes written to savePath so far; the whole file once the download succeeded. */
	public long downloadSize;
}
