/*
 * Compares a remote version descriptor with the running app's version and offers a differing build
 * in a confirm dialog. It downloads the package with a progress notification and hands it to the
 * system installer once its signature and package name match this app. checkUpdate and update
 * fetch the descriptor through OnlineMusicManager and call doUpdate, whose confirm button runs
 * install or downloadUpdateApk on a new thread. The static flags gate checkUpdate, and
 * fileTotalSize carries the expected size from the header probe to the download callbacks.
 */
package com.fennelin.music.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.fennelin.music.R;
import com.fennelin.music.bean.Update;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.database.bll.OnlineMusicManager;
import com.fennelin.music.notification.UpdateNotification;
import com.fennelin.music.para.Constant;
import com.fennelin.music.para.Env;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.widget.CustomDialog;
import com.encore.libs.http.download.DownloadBean;
import com.encore.libs.http.download.DownloadTaskManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateUtil {
	/**
	 * checkUpdate fetches only while this and mIsUpdate are both false; a missing descriptor, or
	 * one matching the running version, sets it back to false.
	 */
	public static boolean mIsCheckUpdate = false;
	/**
	 * True while downloadUpdateApk has a download running; reset on success, on error or on an
	 * exception while starting.
	 */
	public static boolean mIsUpdate = false;
	
	/**
	 * Offers each server version once: after doUpdate the version is stored in SPHelper, and a
	 * later descriptor with the same version is skipped. Example: running 2.0, server 2.1, stored
	 * 2.1 shows nothing; stored null or 2.0 shows the dialog. Any case-insensitive difference
	 * counts, not only a higher number. Without network only a toast appears.
	 */
	public static void checkUpdate(final Context context){
		boolean isNetworkAvailable = CommonUtils.isHasNetwork(context.getApplicationContext());
		if(!isNetworkAvailable){
			Toast.makeText(context, R.string.not_network, Toast.LENGTH_SHORT).show();
		} else {				
			if(!mIsCheckUpdate && !mIsUpdate){
				OnlineMusicManager.getInstence().getUpdate(context,new OnDataPreparedListener<Update>() {
					@Override
					public void onDataPrepared(Update data) {							
						if(data!=null){
							if(data.getVersion() != null && Env.getVersion() != null && !data.getVersion().equalsIgnoreCase(Env.getVersion())){
								String version=SPHelper.newInstance().getVersion();
								if(version == null || !version.equals(data.getVersion())){
									doUpdate(data, context);
									SPHelper.newInstance().setVersion(data.getVersion());
								}
							}else{	
								mIsCheckUpdate = false;
							}
						}else{
							mIsCheckUpdate = false;
						}
					}						
				}, "http://app.example/fanqie/version.xml");
			}
		}
	}
	
	/**
	 * Same comparison as checkUpdate, but it ignores both flags and the stored version, so an
	 * already offered version is shown again.
	 */
	public static void update(final Context context){		
		OnlineMusicManager.getInstence().getUpdate(context,new OnDataPreparedListener<Update>() {
			@Override
			public void onDataPrepared(Update data) {							
				if(data!=null){
					if(data.getVersion() != null && Env.getVersion() != null && !data.getVersion().equalsIgnoreCase(Env.getVersion())){
						doUpdate(data, context);
					}else{
						mIsCheckUpdate = false;
					}
				}else{
					mIsCheckUpdate = false;
				}
			}						
		}, "http://app.example/fanqie/version.xml");
		
	}
	
	 /**
	  * The confirm button runs the file check and then the download or install on a new thread,
	  * and dismisses the dialog at once; the other button only dismisses. A null or empty
	  * description falls back to a built-in prompt.
	  */
	 public static void doUpdate(final Update updateBean, final Context context) {
		 final CustomDialog customDialog = new CustomDialog(context, R.style.theme_dialog);
		 customDialog.setMessage(updateBean.getDescribe()!=null&&!updateBean.getDescribe().equals("")?updateBean.getDescribe():"检测到新版本,是否升级?");
		 customDialog.setLeftBtn("确定更新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				new Thread(){
				    public void run() {
				    
				    	if(isDownloadedUpdateAPK(updateBean.getVersion()))
				    		install(updateBean, context);
				    	else
				    		downloadUpdateApk(updateBean, context);
				    }
					
				}.start();
					
				customDialog.dismiss();
			}
		});
		
		 customDialog.setRightBtn("暂不更新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();				
			}
		});
		customDialog.showDialog();
	}
	
	
	public static boolean isDownloadedUpdateAPK(String version){
		boolean isExists = false;
		
		String apkPath=Constant.SdcardPath.UPDATE_APK_SAVEPATH+"/FennelinMusic"+version+".apk";
		
		File apkFile=new File(apkPath);
		
		return isExists;
		
	}
	
	/**
	 * Returns silently without a URL. The save path UPDATE_APK_SAVEPATH/FennelinMusic<version>.apk
	 * must stay identical to the one install() builds.
	 */
	public static void downloadUpdateApk(final Update updateBean, final Context context){
		 if (updateBean == null || updateBean.getUrl() == null || updateBean.getUrl().length() <= 0)
		        return;
				
		 // Set before any network work; reset by onDownloadSuccess, by onDownloadError and by the
		 // catch block.
		 mIsUpdate = true;
		 File temp = new File(Constant.SdcardPath.UPDATE_APK_SAVEPATH);
		 if (!temp.exists())
			 temp.mkdir();
		 
		 final File saveFile=new File(Constant.SdcardPath.UPDATE_APK_SAVEPATH+"/FennelinMusic"+updateBean.getVersion()+".apk");
		 		
		 UpdateNotification.getInstence().setup("HighMusic"+updateBean.getVersion()+".apk");
		 
		 try {  
	        URL url = new URL(updateBean.getUrl());  
	        // This connection only probes the headers for the size; the file itself is fetched by
	        // DownloadTaskManager from the same URL.
	        HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
	       
	        conn.setReadTimeout(10000);  
	        conn.connect();
	        int responseCode = conn.getResponseCode();
			// Only a 200 or 206 reply updates fileTotalSize; otherwise the value from an earlier
			// download, or 0 at first, stays and the size check below compares against it.
			if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL){
				String contentRange = conn.getHeaderField("Content-Range");
				String contentLength = conn.getHeaderField("Content-Length");
				
				fileTotalSize = CommonUtils.getFileTotalSize(contentRange, contentLength);
			}
	        
	        DownloadBean downloadBean = new DownloadBean();
	        downloadBean.downloadUrl = updateBean.getUrl();
	        downloadBean.savePath = saveFile.getAbsolutePath();
	        
	        DownloadTaskManager downloadManager = new DownloadTaskManager(); 
	        downloadManager.addDownload(downloadBean);
	        downloadManager.setOnDownloadListener(new DownloadTaskManager.OnDownloadListener() {
				
				@Override
				public void onDownloadSuccess(DownloadBean bean) {
					mIsUpdate = false;
					
					UpdateNotification.getInstence().cancel();
					
					// Installs only when the bytes received equal the probed size; on a mismatch
					// the notification is already cancelled and nothing else happens.
					if(bean.downloadSize == fileTotalSize){
						install(updateBean, context);
					}
				}
				
				@Override
				public void onDownloadStop(DownloadBean bean) {
				}
				
				@Override
				public void onDownloadStart(DownloadBean bean) {
				}
				
				@Override
				public void onDownloadProgress(int progress, DownloadBean downloadBean) {
					
					UpdateNotification.getInstence().update("番茄更新",
							CommonUtils.fileSizeFormate(fileTotalSize)+" , "+String.valueOf(progress)+"%", false);
				}
				
				@Override
				public void onDownloadPrepare(DownloadBean bean) {
				}
				
				@Override
				public void onDownloadError(int errorCode, DownloadBean bean) {
					mIsUpdate = false;
					UpdateNotification.getInstence().cancel();
				}
			});
	        downloadManager.startDownload(context, null);
	    } catch (Exception e) {    	  
	    	// No download runs, so later checks may offer the update again.
	    	mIsUpdate = false;
	    	UpdateNotification.getInstence().cancel();
	    } 
	}
	
	/**
	 * Expected package size in bytes, written by the header probe and read by the listener for the
	 * progress text and the completion check.
	 */
	static long fileTotalSize = 0L;
	
	/**
	 * Returns without action unless isSignedLikeThisApp accepts the file. NEW_TASK is set because
	 * the context may not be an Activity; the path matches the one downloadUpdateApk writes.
	 */
	public static void install(Update bean, final Context context){
			String apkPath = Constant.SdcardPath.UPDATE_APK_SAVEPATH+"/FennelinMusic"+bean.getVersion()+".apk";
			if(!isSignedLikeThisApp(context, apkPath)){
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			intent.setDataAndType(Uri.parse("file://" + apkPath),
						"application/vnd.android.package-archive");
			
			context.startActivity(intent);
	}	
	
	/**
	 * Accepts the archive only when it parses, has at least one signature, declares this app's
	 * package name, and has a signature array equal to the installed app's, element by element in
	 * order. Any other outcome, including this package not being found, gives false.
	 */
	private static boolean isSignedLikeThisApp(Context context, String apkPath){
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)){
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
