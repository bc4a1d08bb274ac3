/*
 * Shows an about screen whose entries open a guide, a splash page, feedback, two web pages, or an
 * update check. The check asks OnlineMusicManager for an Update. A version string that differs
 * from Env.getVersion() opens a dialog, and its confirm button starts a background thread that
 * installs a package already saved or downloads it first. download writes to a ".part" file and
 * renames it only when the byte count matches the reported total, then hands the package to the
 * installer. While a download runs, the static mIsUpdate flag blocks new checks.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.Update;
import com.fennelin.music.database.bll.OnDataPreparedListener;
import com.fennelin.music.database.bll.OnlineMusicManager;
import com.fennelin.music.notification.UpdateNotification;
import com.fennelin.music.para.Constant;
import com.fennelin.music.para.Env;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.Lg;
import com.fennelin.music.widget.CustomDialog;
import com.fennelin.music.widget.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AboutActivity extends BaseActivity {
	public View mViewIntroduce;
	public View mViewSplash;
	public View mViewSuggest;
	public View mViewUpdate;
	public TextView mTvAgreement;
	public TextView mTvGuide;
	public boolean mIsCheckUpdate = false; //是否正在检测更新,防止重复点击
	/**
	 * It is static, so it spans every instance of this activity. Only download sets and clears it.
	 */
	public static boolean mIsUpdate = false; //是否在软件更新,防止启动新线程更新
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initUI();
		initHeader();
	}
	
	/**
	 * 初始化抬头
	 */
	public void initHeader() {
		Header mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("关于我们", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
			mHeader.removeRightBtn();
		}

	}

	/**
	 * 初始化UI
	 */
	public void initUI() {
		mViewIntroduce = findViewById(R.id.viewIntroduce);
		mViewSplash = findViewById(R.id.viewSplash);
		mViewSuggest = findViewById(R.id.viewSuggest);
		mViewUpdate = findViewById(R.id.viewUpdate);
		mTvAgreement = (TextView) findViewById(R.id.tvAgreement);
		mTvGuide = (TextView) findViewById(R.id.tvGuide);
		mViewIntroduce.setOnClickListener(mOnClickListener);
		mViewSplash.setOnClickListener(mOnClickListener);
		mViewSuggest.setOnClickListener(mOnClickListener);
		mViewUpdate.setOnClickListener(mOnClickListener);
		mTvAgreement.setOnClickListener(mOnClickListener);
		mTvGuide.setOnClickListener(mOnClickListener);
	}

	/**
	 * Shared by all six views wired in initUI, so initUI must run before any click can reach it.
	 * Cases are chosen by view id.
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.viewIntroduce:
				//产品介绍
				Intent intent = new Intent(AboutActivity.this, GuideActivity.class);
				intent.putExtra("is_from_about", true);
				startActivity(intent);
				
				
				break;
			case R.id.viewSplash:
				//启动页
				startActivity(AboutSplashActivity.class);

				break;
			case R.id.viewSuggest:
				//意见反馈
				startActivity(SuggestActivity.class);
				break;
			case R.id.viewUpdate:
				//软件更新
				checkUpdate();
				break;
			case R.id.tvAgreement:
				//版权声明
				toWap("http://mp3.music.example/st.e?tk=license&wver=c");
				
				break;
			case R.id.tvGuide:
				//安全指南
				toWap("http://z.music.example/announce.m?seq=guard&wver=c");
				break;
			default:
				break;
			}

		}
	};
	
	public void toWap(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * Overload taking a class: it opens that activity with an explicit intent from this screen.
	 */
	public void startActivity(Class c) {
		Intent intent = new Intent(AboutActivity.this, c);
		startActivity(intent);

	}
	
	private void checkUpdate() {
		// A check is skipped while either flag is true, so repeated taps during a download show
		// nothing.
		if (!mIsCheckUpdate && !mIsUpdate) {
			Toast.makeText(this, "检测新版本,请稍后", Toast.LENGTH_SHORT).show();

			OnlineMusicManager.getInstence().getUpdate(this,
					new OnDataPreparedListener<Update>() {

						@Override
						public void onDataPrepared(Update data) {
							if (data != null) {
								// Any difference in the version text counts as an update, ignoring
								// case, and both strings must be non-null. "2.1" against "2.1"
								// shows the up-to-date toast, while "2.2" against "2.1" opens the
								// dialog.
								if (data.getVersion() != null && Env.getVersion() != null
										&& !data.getVersion().equalsIgnoreCase(Env.getVersion())) {
									doUpdate(data);
								} else {
									Toast.makeText(AboutActivity.this, "您的版本已经是最新版本", Toast.LENGTH_SHORT)
											.show();
									mIsCheckUpdate = false;
								}

							} else {
								Lg.d("getSingerListData() == null");
								Toast.makeText(AboutActivity.this, "已经是最新版本，无需升级<", Toast.LENGTH_SHORT).show();
								mIsCheckUpdate = false;
							}
						}

					}, "http://mapp.music.example/fanqie/version.xml");
		}
	}
	
	public void doUpdate(final Update updateBean) {
		final CustomDialog customDialog = new CustomDialog(this,
				R.style.theme_dialog);
		customDialog.setMessage("检测到新版本,是否升级?");
		customDialog.setLeftBtn("确定更新", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs off the UI thread because download does blocking network and file work.
				new Thread() {
					public void run() {
						// A package already saved for this exact version is installed without
						// downloading again.
						if (isDownloadedUpdateAPK(updateBean.getVersion())) {
							install(updateBean);
						} else {
							// 尚未下载过
							download(updateBean);
						}
					};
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
	
	/**
	 * The path is the save folder + "/SamplePlayer" + version + ".apk". download and install build
	 * the same path, so all three must change together.
	 */
	public static boolean isDownloadedUpdateAPK(String version) {
		File file = new File(Constant.SdcardPath.UPDATE_APK_SAVEPATH
				+ "/SamplePlayer" + version + ".apk");
		return file.exists();
	}
	
	public void download(Update updateBean) {
		InputStream inputStream;
		FileOutputStream fos;
		long totalSize = 0;
		// Without a URL it returns before mIsUpdate is set, so nothing needs resetting.
		if (updateBean == null || updateBean.getUrl() == null
				|| updateBean.getUrl().length() <= 0) {
			return;
		} else {
			try {
				mIsUpdate = true;
				URL url = new URL(updateBean.getUrl());
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.connect();
				int response = conn.getResponseCode();
				// A 206 partial response is accepted as well. The expected size comes from
				// Content-Range or Content-Length through CommonUtils.getFileTotalSize.
				if (response == 200 || response == 206) {
					String resHeader = conn.getHeaderField("Content-Range");
					String contentRanghe = conn
							.getHeaderField("Content-Length");
					totalSize = CommonUtils.getFileTotalSize(resHeader,
							contentRanghe);

					File folder = new File(Constant.SdcardPath.UPDATE_APK_SAVEPATH);
					// mkdir creates only the last folder level, so the parent must already exist.
					if (!folder.exists()) {
						folder.mkdir();
					}
					File file = new File(Constant.SdcardPath.UPDATE_APK_SAVEPATH
							+ "/SamplePlayer" + updateBean.getVersion() + ".apk");
					// Written under another name, which becomes the package's only when it is whole,
					// so a download broken off is never taken for a downloaded package.
					File part = new File(file.getPath() + ".part");

					UpdateNotification.getInstence().setup(
							"Music" + updateBean.getVersion() + ".apk");

					// Any earlier package for this version is removed before writing, so a failed
					// download leaves no old package behind.
					if (file.exists()){
						file.delete();
					}

					fos = new FileOutputStream(part);
					inputStream = conn.getInputStream();
					long progress = 0;
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = inputStream.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						progress = progress + len;
					}
					// Install happens only when the bytes read equal totalSize and the rename
					// succeeds. Otherwise only the ".part" file remains, and isDownloadedUpdateAPK
					// still reports false.
					if (progress == totalSize && part.renameTo(file)) {
						install(updateBean);
					}
				}
			}

			catch (Exception e) {
				// 下载失败,状态在finally中复位
			} finally {
				// Runs on success, early exit inside try, and exception alike, so the flag and the
				// notification are always reset.
				mIsUpdate = false;
				UpdateNotification.getInstence().cancel();
			}
		}
	}
	
	/**
	 * Forwards msg.arg1 and msg.arg2 to the update notification. It must be created on a thread
	 * with a Looper.
	 */
	public Handler mUPdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			UpdateNotification.getInstence().updateNotify(msg.arg1, msg.arg2);
		};
	};
	
	public void install(Update bean) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(
				Uri.parse("file://" + Constant.SdcardPath.UPDATE_APK_SAVEPATH
						+ "/SamplePlayer" + bean.getVersion() + ".apk"),
				"application/vnd.android.package-archive");
		AboutActivity.this.startActivity(intent);
	}
	
	
}
