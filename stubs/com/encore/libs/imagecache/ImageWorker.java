/*
 * Stand-in for com.encore.libs.imagecache.ImageWorker (outside library served by no registry), written for this
 * project: the loading side of ImageFetcher. loadImage shows a memory-cached bitmap at once; otherwise it shows the
 * loading image and, on a worker thread, takes the bitmap from the disk cache or from processBitmap (ImageFetcher:
 * the network), caches it, and sets it on the main thread if the view still waits for that URL.
 */
package com.encore.libs.imagecache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public abstract class ImageWorker {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "encore-image");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** The load each view waits for; a view drops out when it is set, cancelled or collected. */
	private static final Map<ImageView, LoadTask> sPending = new WeakHashMap<ImageView, LoadTask>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Object mPauseWorkLock = new Object();
	private ImageCache mImageCache;
	private int mLoadingImage;
	private boolean mPauseWork;
	private volatile boolean mExitTasksEarly;

	/** Makes the bitmap of url, scaled for this worker; null when it cannot. Runs on a worker thread. */
	protected abstract Bitmap processBitmap(String url);

	public void loadImage(String url, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		synchronized (sPending) {
			LoadTask pending = sPending.get(imageView);
			if (pending != null && pending.mUrl.equals(url)) {
				return;
			}
		}
		cancelWork(imageView);
		Bitmap bitmap = null;
		if (url != null && mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(url);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (mLoadingImage != 0) {
			imageView.setImageResource(mLoadingImage);
		} else {
			imageView.setImageDrawable(null);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		LoadTask task = new LoadTask(url, imageView);
		synchronized (sPending) {
			sPending.put(imageView, task);
			task.mFuture = EXECUTOR.submit(task);
		}
	}

	/** The image shown while a bitmap loads (and when it cannot be had). */
	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	/**
	 * Gives this worker its memory and disk cache. The cache belongs to this worker; the FragmentManager (which the
	 * original library used to keep the cache over configuration changes) is not needed.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/** While true, loads wait before they start (e.g. while a list flings). */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/** While true, waiting loads end without fetching and finished ones set nothing (the screen is paused). */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/** Disk cache files are written whole as each bitmap arrives, so nothing is left buffered to write. */
	public void flushCache() {
	}

	/** Drops the memory cache; the disk files stay for the next worker of the same folder. */
	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.clearMemCache();
			mImageCache = null;
		}
	}

	/** Stops the pending load of imageView, if any, so it sets nothing. */
	public static void cancelWork(ImageView imageView) {
		LoadTask task;
		synchronized (sPending) {
			task = sPending.remove(imageView);
		}
		if (task != null) {
			task.mCancelled = true;
			if (task.mFuture != null) {
				task.mFuture.cancel(true);
			}
		}
	}

	private class LoadTask implements Runnable {
		final String mUrl;
		final WeakReference<ImageView> mImageViewRef;
		volatile boolean mCancelled;
		Future<?> mFuture;

		LoadTask(String url, ImageView imageView) {
			mUrl = url;
			mImageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		public void run() {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !mCancelled) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			if (mCancelled) {
				return;
			}
			if (mExitTasksEarly) {
				// Leaves the view free for a new load of the same URL once the screen is back.
				ImageView imageView = mImageViewRef.get();
				synchronized (sPending) {
					if (imageView != null && sPending.get(imageView) == this) {
						sPending.remove(imageView);
					}
				}
				return;
			}
			ImageCache cache = mImageCache;
			Bitmap bitmap = null;
			if (cache != null) {
				bitmap = cache.getBitmapFromDiskCache(mUrl);
			}
			if (bitmap == null && !mCancelled && !mExitTasksEarly) {
				bitmap = processBitmap(mUrl);
			}
			if (bitmap != null && cache != null) {
				cache.addBitmapToCache(mUrl, bitmap);
			}
			final Bitmap result = bitmap;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ImageView imageView = mImageViewRef.get();
					if (imageView == null) {
						return;
					}
					synchronized (sPending) {
						if (sPending.get(imageView) != LoadTask.this) {
							return;
						}
						sPending.remove(imageView);
					}
					if (result != null && !mExitTasksEarly) {
						imageView.setImageBitmap(result);
					}
				}
			});
		}
	}
}
