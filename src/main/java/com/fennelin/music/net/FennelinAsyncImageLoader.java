package com.fennelin.music.net;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

/**
 * Loads pictures and lyrics off the main thread; the screen that asked hears of them through
 * ILoadedImage.
 */
public class FennelinAsyncImageLoader {

	public interface ILoadedImage {
		/** A picture is loaded. */
		public void onFinishLoaded(SoftReference<Drawable> imageDrawable, String imageName);

		/** Loading a picture (isImage) or a lyric failed. */
		public void onError(boolean isImage, Exception e);

		/** A lyric is saved at lrcPath for the song of that name. */
		public void onFinishLoadedLRC(String lrcPath, String songName);
	}
}
