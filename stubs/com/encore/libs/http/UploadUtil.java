/*
 * Stand-in for com.encore.libs.http.UploadUtil (outside library served by no registry), written for this project:
 * sends the file of an UploadRequest as a multipart/form-data POST (one part, field name "file", the file's own
 * name) on a worker thread and answers through the request's listener with the reply body as a String. States as
 * in HttpConnectManager: 1 done (HTTP 2xx), 2 timeout, 3 other failure (also a missing file).
 */
package com.encore.libs.http;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class UploadUtil {

	public static void startUploadFile(Context context, final UploadRequest request) {
		HttpConnectManager.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				int state;
				String result = null;
				HttpURLConnection conn = null;
				try {
					File file = new File(request.mUploadFilePath);
					String boundary = "----encore" + System.currentTimeMillis();
					String type = URLConnection.guessContentTypeFromName(file.getName());
					if (type == null) {
						type = "application/octet-stream";
					}
					InputStream in = new FileInputStream(file);
					try {
						conn = HttpConnectManager.open(request.mUrl);
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
						OutputStream out = conn.getOutputStream();
						try {
							out.write(("--" + boundary + "\r\n"
									+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
									+ "Content-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
							byte[] buffer = new byte[8192];
							int len;
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
							out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					result = HttpConnectManager.readBody(conn);
					state = result != null ? HttpConnectManager.STATE_DONE : HttpConnectManager.STATE_FAILED;
				} catch (Exception e) {
					state = HttpConnectManager.stateOf(e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				HttpConnectManager.respond(request, state, result);
			}
		});
	}
}
