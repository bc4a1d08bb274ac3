/*
 * Shows a launch image for at least two seconds while startup work runs, then opens either the
 * guide screen or the main screen and finishes. onCreate starts a worker thread that records
 * screen metrics and schedules the switch. It starts a second thread that restores the last play
 * queue into PlayLogicManager, and it shows the splash image from the disk cache or the bundled
 * icon. Every start also asks the server for the next splash image. The reply's URL and status are
 * saved in SPHelper and the image is downloaded into the cache, so a new image appears only on a
 * later launch.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.Fennelin;
import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.AppInitImages;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.database.bll.SqlString;
import com.fennelin.music.para.Env;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.para.UserData;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UpdatePlayUtil;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.json.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class SplashActivity extends BaseActivity {
    /**
     * Minimum time in milliseconds the splash stays on screen, counted from mStartTime.
     */
    private final long MIN_DELATE=2000;
    private long mStartTime = 0;
    public ImageView mImageView;
    private Handler mHandler;
    public Bitmap mBitmap;
    public static final String SPLASH_CHACHE = "splash_cache";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        mHandler = new Handler();
        mImageView = (ImageView)findViewById(R.id.imageView);
        // Marks the welcome screen as shown before any other startup work begins.
        UserData.getInstence().setShowedWelcomActivity(true);
        mStartTime = System.currentTimeMillis();

        // initData must finish before toMainActivity measures elapsed time, so slow metric setup
        // eats into the two-second wait instead of adding to it.
        new Thread() {
            public void run() {
                initData();
                toMainActivity();
            }
        }.start();
        //加载播放列表
    	loadMusicList();
        // 设置splash的背景图片
        setSplashBG();
        
        final UpdatePlayUtil updatePlayUtil = new UpdatePlayUtil();
        updatePlayUtil.updateDate(getApplicationContext(), false);
    }

    public void setSplashBG(){
        boolean isShowDefaultLogo = true;
        String imageUrl = SPHelper.newInstance().getSplashImageUrl();
        int state = SPHelper.newInstance().getSplashState();
        // A cached image is used only when the last server reply had status 1 and a non-empty URL;
        // otherwise the bundled icon is shown.
        if(imageUrl != null && !imageUrl.equals("") && state == 1){
            String key = ImageCache.hashKeyForDisk(imageUrl);
            // The file name is hashKeyForDisk of the URL inside the SPLASH_CHACHE cache directory,
            // the same naming downloadSplashImage uses when it writes the file.
            File file = new File(ImageCache.getDiskCacheDir(SplashActivity.this, SPLASH_CHACHE) + File.separator + key);
            if (file.exists()) {
                try {
                    // If decoding runs out of memory, mBitmap stays null and the default logo is
                    // shown.
                    mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                } catch (OutOfMemoryError e) {
                }
            }
            if(mBitmap != null){
                isShowDefaultLogo = false;
                mImageView.setImageBitmap(mBitmap);
            }
        }
        if(isShowDefaultLogo){
            mImageView.setImageResource(R.drawable.icon_splash);
        }
        // Runs on every launch regardless of which image was shown; its result only affects the
        // next launch.
        requestSplashLogo();
    }

    public void requestSplashLogo() {
        String url = CommonUtils.getSplashLogoUrl(getApplicationContext());
        Request request = new Request(url);
        request.setOnRequestListener(mOnRequestListener);
        JsonParser parser = new JsonParser(AppInitImages.class, false);
        request.setParser(parser);
        HttpConnectManager connectManager =  HttpConnectManager.getInstance(getApplicationContext());
        connectManager.doGet(request);
    }

    public OnRequestListener mOnRequestListener = new OnRequestListener() {
        @Override
        public void onResponse(String url, int state, Object result, int flag) {
            // State 1 is treated as a successful request; other states leave the saved splash
            // settings unchanged.
            if (state == 1) {
                if (result != null && result instanceof AppInitImages) {
                    AppInitImages appInitImages = (AppInitImages)result;
                    // The download starts only for status 1 with a URL, but the lines after it
                    // save URL and status whatever their values, so a reply with status 0 turns
                    // the cached image off next time.
                    if(appInitImages.getStatus() == 1 && appInitImages.getImageUrl() != null) {
                    	//记录业务数据
                    	SPHelper.newInstance().setSplashHistoryImage(appInitImages.getImageUrl());
                    	//下载闪屏图片
                    	downloadSplashImage(appInitImages.getImageUrl());
                    }
                    SPHelper.newInstance().setSplashImageUrl(appInitImages.getImageUrl());
                    SPHelper.newInstance().setSplashState(appInitImages.getStatus());
                }
            }
        }
    };

    // 初始化均需要用到的数据
    public void initData() {
    	//记录首次运行时间
    	long time=System.currentTimeMillis()/1000;
    	UserData.getInstence().setFirstStartTime(time);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 获得屏宽
        int screen_W = dm.widthPixels;
        // 获得屏高
        int screen_H = dm.heightPixels;
        // 获得屏幕密度
        int screen_densityDpi = dm.densityDpi;
        // 将屏宽、屏高保存
        Env.setScreenDensity(screen_densityDpi);
        Env.setScreenHeight(screen_H);
        Env.setScreenWidth(screen_W);
        
    }
    public void toMainActivity() {
        // Example: if initData finishes 300 ms after start, the remaining wait is 2000 - 300 =
        // 1700 ms; if it took 2500 ms, the switch is posted with no delay.
        long delay = System.currentTimeMillis() - mStartTime;
        if(delay < MIN_DELATE)
        {
            delay = MIN_DELATE - delay;
        }else{
            delay = 0l;
        }

        // Called from the worker thread, but mHandler was created on the main thread in onCreate,
        // so the runnable and startActivity run on the UI thread.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 启动引导页或MainActivity，结束SplashActivity
                if (!UserData.getInstence().isShowedNewUserGuide()) {
                    Intent intent = new Intent(SplashActivity.this,
                            GuideActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SplashActivity.this,
                            MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        }, delay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A switch still pending is dropped, so closing the splash opens no screen.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        // The ImageView is cleared before recycling so it never draws a recycled bitmap. The
        // bundled-icon case sets no bitmap here and skips this block.
        if (mBitmap != null) {
            mImageView.setImageBitmap(null);
            mImageView = null;
            if (!mBitmap.isRecycled())
                mBitmap.recycle();
            mBitmap = null;
        }
    }
    
    /**
     * Restores the play queue on a background thread. The last playing list is restored with its
     * position, play type and list id, or, when no last query was saved, every local song is
     * loaded in added-date order starting at position 0. Any exception leaves the queue unset.
     */
    private void loadMusicList() {
		new Thread(){
			public void run() {
				try {
					// 加载上次的播放列表
					String last_sql = UserData.getInstence().getCurrentPlayingMusicListSql();
					 String id = UserData.getInstence().getCurrentPlayingMusicListID();

					if (last_sql != null) {
						int last_PlayType = UserData.getInstence()
								.getCurrentPlayingType();
						int last_PlayPosition = UserData.getInstence()
								.getCurrentPlayingPosition();
						List<MusicInfo> musicInfos = LocalMusicManager
								.getInstence().getCurrentPlayingMusicList();
						// An empty or null list leaves PlayLogicManager untouched rather than
						// setting an empty queue.
						if (musicInfos != null && musicInfos.size() > 0) {
							PlayLogicManager.newInstance().setMusicInfo(
									musicInfos, last_PlayPosition, last_sql, id);
							PlayLogicManager.newInstance().setPlayType(
									last_PlayType);
						}
					} else {
						List<MusicInfo> musicInfos = LocalMusicManager
								.getInstence().getAllMusic();

						if (musicInfos != null && musicInfos.size() > 0) {
							PlayLogicManager.newInstance().setMusicInfo(musicInfos, 0,
									SqlString.getSqlForSelectAllMusicOrderByAddedDate(), id);
						}
					}
				} catch (Exception e) {
				}
			};
		}.start();
    }
    

    /**
     * Downloads the image on its own thread into the splash cache under the hashed URL name. An
     * existing file is kept and nothing is fetched. Only HTTP 200 or 206 writes a file; any other
     * code leaves no file, so a later launch tries again.
     */
    public void downloadSplashImage(final String imageUrl){
        if(imageUrl != null && imageUrl.length() > 0){
            new Thread(){
                public void run() {
                    FileOutputStream fos = null;
                    InputStream inputStream = null;
                    File file = null;
                    try{
                        // mkdir creates only the last directory level; it relies on the parent
                        // cache directory already existing.
                        File dir = new File(getFilePath());
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
    
                        String key = ImageCache.hashKeyForDisk(imageUrl);
                        file = new File(dir.getAbsolutePath() + File.separator + key);
                        if (file.exists()) {
                            return;
                        }
                        URL url = new URL(imageUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(10 * 1000);
                        conn.setReadTimeout(10 * 1000);
                        conn.connect();
                        int responseCode = conn.getResponseCode();
                        if (responseCode == 200 || responseCode == 206) {
                            long total = 0;
                            fos = new FileOutputStream(file);// 创建本地文件
                            inputStream = conn.getInputStream();// 获取流
                            byte[] buff = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buff)) != -1) {
                                fos.write(buff, 0, len);
                                total += len;
                            }
                        }
                    }catch(Exception e){
                        // A download broken off leaves no file, so a later start fetches it again.
                        if (file != null) {
                            file.delete();
                        }
                    }finally{
                        try{
                            if(fos != null){
                                fos.close();
                            }
                            if(inputStream != null){
                                inputStream.close();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    public static String getFilePath() {
        // Uses the application instance instead of an activity, which lets this method be static.
        String filePath = ImageCache.getDiskCacheDir(Fennelin.newInstance(),
                SPLASH_CHACHE).getAbsolutePath();
        return filePath;
    }
}
