package com.fennelin.music.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a new avatar from the gallery or the camera for an activity, and hands the picture back
 * from that activity's onActivityResult: cut to the middle square (when crop is on) and scaled to
 * outputX x outputY, also saved as a PNG file.
 */
public class Avatar {

	// Request codes of this class; other codes (the setting screens use 0) are not its own.
	public static final int REQUEST_PHOTO = 0x5a01;
	public static final int REQUEST_CAMERA = 0x5a02;

	private Activity mActivity;
	private int mOutputX;
	private int mOutputY;
	private boolean mIsCrop;

	public interface OnAvatarCallBack {
		public void avatarData(Bitmap bitmap, String filePath);
	}

	public Avatar(Activity activity, int outputX, int outputY, boolean isCrop) {
		mActivity = activity;
		mOutputX = outputX;
		mOutputY = outputY;
		mIsCrop = isCrop;
	}

	public void openPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		mActivity.startActivityForResult(intent, REQUEST_PHOTO);
	}

	public void openCamera() {
		// Without an output file the camera hands back its picture in the result's "data" extra.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mActivity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * Takes any activity result; only this class's requests with a picture call cb.
	 */
	public void onPhotoForResult(int requestCode, Intent data, OnAvatarCallBack cb) {
		if (data == null || cb == null) {
			return;
		}
		Bitmap picture = null;
		if (requestCode == REQUEST_PHOTO && data.getData() != null) {
			picture = decode(data.getData());
		} else if (requestCode == REQUEST_CAMERA) {
			Bundle extras = data.getExtras();
			Object thumbnail = extras == null ? null : extras.get("data");
			if (thumbnail instanceof Bitmap) {
				picture = (Bitmap) thumbnail;
			}
		}
		if (picture == null) {
			return;
		}
		Bitmap avatar = scale(picture);
		File file = new File(mActivity.getCacheDir(), "avatar.png");
		String path = BitmapUtil.saveBitmap(file.getAbsolutePath(), avatar, 100, Bitmap.CompressFormat.PNG)
				? file.getAbsolutePath() : null;
		cb.avatarData(avatar, path);
	}

	private Bitmap decode(Uri uri) {
		InputStream in = null;
		try {
			// First the size only, then the picture read at about twice the output size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = mActivity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			while (options.outWidth / (sample * 2) >= mOutputX * 2 && options.outHeight / (sample * 2) >= mOutputY * 2) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = mActivity.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private Bitmap scale(Bitmap picture) {
		Bitmap source = picture;
		if (mIsCrop) {
			int side = Math.min(picture.getWidth(), picture.getHeight());
			source = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2,
					side, side);
		}
		return Bitmap.createScaledBitmap(source, mOutputX, mOutputY, true);
	}
}
