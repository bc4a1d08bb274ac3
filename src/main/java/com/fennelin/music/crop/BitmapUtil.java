package com.fennelin.music.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for avatars and singer pictures: the round cut and saving to a file.
 */
public class BitmapUtil {

	/**
	 * The middle square of src cut to a circle (transparent outside), as large as the view when
	 * the view is laid out, else as large as the square.
	 */
	public static Bitmap ovalBitmap(Bitmap src, ImageView imageView) {
		if (src == null) {
			return null;
		}
		int side = Math.min(src.getWidth(), src.getHeight());
		int size = side;
		if (imageView != null && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
			size = Math.min(imageView.getWidth(), imageView.getHeight());
		}
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF dst = new RectF(0, 0, size, size);
		canvas.drawOval(dst, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (src.getWidth() - side) / 2;
		int top = (src.getHeight() - side) / 2;
		canvas.drawBitmap(src, new Rect(left, top, left + side, top + side), dst, paint);
		return output;
	}

	/**
	 * Writes bitmap to path; false when it could not be written.
	 */
	public static boolean saveBitmap(String path, Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
		if (bitmap == null || path == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(format, quality, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
