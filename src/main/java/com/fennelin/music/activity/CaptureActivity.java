/*
 * Reads a QR code from the camera preview and turns it into another phone's shared song list. Once
 * the camera permission and the preview surface are both there, openCamera starts a preview whose
 * frames go one at a time to a background thread for decoding. The decoded text comes back through
 * mHandler to onDecoded, which closes the camera and fetches the phone's AppUserMobile, then its
 * songs by gid. It hands all three to ScanResultActivity and finishes. After a good scan,
 * mIsDecoded stops every later frame and keeps a resumed screen from reopening the camera.
 */
package com.fennelin.music.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.AppUserMobile;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.RequestsSong;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Scans another phone's QR code (TwoDcShare shows it): camera preview frames are decoded with
 * zxing until one holds "<model>_<IMEI>"; then that phone's uploaded songs are asked for and shown
 * in ScanResultActivity.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Request code that onRequestPermissionsResult matches to know the answer is for the camera.
	 */
	private static final int REQUEST_CAMERA = 1;

	private SurfaceView mSurfaceView;
	private View mTvTips;
	private View mLoadingView;
	private Camera mCamera;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
	 * opening the camera at once and waiting for the surface callback.
	 */
	private boolean mHasSurface = false;
	// True while a frame is being decoded, so frames that come meanwhile are skipped.
	private boolean mIsDecoding = false;
	// True once a code was read; no frame is decoded after that.
	private boolean mIsDecoded = false;
	/**
	 * One reader is shared by every decode; mIsDecoding keeps a second thread from using it at the
	 * same time.
	 */
	private final MultiFormatReader mMultiFormatReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		mHeader = (Header) findViewById(R.id.header);
		mHeader.setTitle("扫描二维码", false);
		mHeader.setLeftBtn(R.drawable.back_selector, new BaseActivity.OnBackClickListener());
		mHeader.removeRightBtn();
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		mTvTips = findViewById(R.id.tvTips);
		mLoadingView = findViewById(R.id.loadingView);

		// Only QR codes are looked for in each frame, and their bytes are read as UTF-8.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		mMultiFormatReader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a successful scan the camera stays closed while the two requests run, and the
		// loading view stays up.
		if (mIsDecoded) {
			return;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Returns without a camera; a grant brings the activity back through onResume, which
			// then gets past this check.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
			return;
		}
		SurfaceHolder holder = mSurfaceView.getHolder();
		if (mHasSurface) {
			openCamera(holder);
		} else {
			// The camera opens when the preview surface is there.
			holder.addCallback(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a refusal or an empty answer acts here: the screen finishes with a toast, while a
		// grant is handled by the onResume that follows.
		if (requestCode == REQUEST_CAMERA
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			Toast.makeText(this, "没有使用相机的权限", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Repeated create callbacks open the camera only once.
		if (!mHasSurface) {
			mHasSurface = true;
			if (!mIsDecoded) {
				openCamera(holder);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	/**
	 * Does nothing while a camera is open; any failure to open it or start the preview releases
	 * what was opened, shows a toast and finishes the screen.
	 */
	public void openCamera(SurfaceHolder holder) {
		if (mCamera != null) {
			return;
		}
		try {
			// Camera.open() opens the first back-facing camera and gives null when the phone has
			// none, which is turned into the failure path below.
			mCamera = Camera.open();
			if (mCamera == null) {
				throw new RuntimeException("no back camera");
			}
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	public void closeCamera() {
		if (mCamera != null) {
			// The frame callback is removed before stopping, so no frame reaches onPreviewFrame
			// after release.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (mIsDecoding || mIsDecoded || data == null) {
			return;
		}
		// decode needs the preview size to know how many bytes of the frame are the luminance
		// plane.
		Camera.Size size = camera.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		// Set before the thread starts and cleared on the main thread only after the result is
		// posted, so at most one frame is decoded at a time.
		mIsDecoding = true;
		new Thread() {
			public void run() {
				final String text = decode(data, width, height);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mIsDecoding = false;
						// A result that arrives after an earlier frame was already decoded, or
						// while the screen finishes, is dropped.
						if (text != null && !mIsDecoded && !isFinishing()) {
							onDecoded(text);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The text of the QR code in a preview frame (NV21, its luminance first), or null.
	 */
	public String decode(byte[] data, int width, int height) {
		try {
			// The crop is the whole frame (left 0, top 0, full width and height), not mirrored; a
			// 640x480 preview reads its first 307200 bytes as luminance.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
					false);
			Result result = mMultiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// A frame smaller than the preview size said.
			return null;
		} finally {
			// reset clears what decodeWithState kept, so each frame is decoded on its own.
			mMultiFormatReader.reset();
		}
	}

	/**
	 * text is "<model>_<IMEI>"; the IMEI has no "_", the model may.
	 */
	public void onDecoded(String text) {
		// With "A_B_123" the last "_" is at 3, giving model "A_B" and id "123"; "_123" (index 0),
		// "A_" (last char) and text with no "_" (index -1) are all rejected.
		int index = text.lastIndexOf('_');
		if (index <= 0 || index == text.length() - 1) {
			Toast.makeText(this, "不是可以识别的二维码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Scanning stops only for text that passed the check; a wrong code leaves the preview
		// running for the next frame.
		mIsDecoded = true;
		closeCamera();
		final String phoneModel = text.substring(0, index);
		String mobileId = text.substring(index + 1);
		mSurfaceView.setVisibility(View.GONE);
		mTvTips.setVisibility(View.GONE);
		setLoadingProgressAnimation(mLoadingView);
		mLoadingView.setVisibility(View.VISIBLE);
		// The phone's uploaded library (TwoDcShare uploads it before it shows the code).
		Request request = new Request(CommonUtils.getMobileSongsUrl(mobileId));
		request.setParser(new JsonParser(AppUserMobile.class, false));
		request.setOnRequestListener(new OnRequestListener() {

			@Override
			public void onResponse(String url, final int state, final Object result, int type) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The response may arrive after the user has left the screen.
						if (isFinishing()) {
							return;
						}
						// State 1 with an AppUserMobile is the only success; any other answer goes
						// to showFail, which treats state 2 as a time-out.
						if (state == 1 && result instanceof AppUserMobile) {
							requestSongs((AppUserMobile) result, phoneModel);
						} else {
							showFail(state);
						}
					}
				});
			}
		});
		HttpConnectManager.getInstance(getApplicationContext()).doGet(request);
	}

	/**
	 * Asks for the songs (by gid) that the scanned phone uploaded, then opens ScanResultActivity.
	 */
	public void requestSongs(final AppUserMobile appUserMobile, final String phoneModel) {
		// When the phone uploaded no gids, the result screen opens with an empty list and no
		// second request is made.
		String gids = RequestsSong.createGidsString(appUserMobile.getLocalSongs());
		if (gids == null || gids.length() == 0) {
			openResult(new ArrayList<OlSongVO>(), appUserMobile, phoneModel);
			return;
		}
		RequestsSong.requestsOnlineMuiscByGIDS(this, gids, 0, new RequestsSong.OnOnlineMusicCallBack() {

			@Override
			public void onRequestResult(final ArrayList<OlSongVO> result, int cid) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (!isFinishing()) {
							openResult(result, appUserMobile, phoneModel);
						}
					}
				});
			}

			@Override
			public void onError(final int errorCode) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (!isFinishing()) {
							showFail(errorCode);
						}
					}
				});
			}
		});
	}

	/**
	 * Finishing here removes the scanner, so Back from the result screen does not return to it.
	 */
	public void openResult(ArrayList<OlSongVO> songs, AppUserMobile appUserMobile, String phoneModel) {
		Intent intent = new Intent(this, ScanResultActivity.class);
		intent.putExtra("songs", songs);
		intent.putExtra("appUserMobile", appUserMobile);
		intent.putExtra("phoneModel", phoneModel);
		startActivity(intent);
		finish();
	}

	public void showFail(int state) {
		mLoadingView.setVisibility(View.GONE);
		// Both the time-out and other failures end the screen.
		Toast.makeText(this, state == 2 ? R.string.time_out : R.string.request_fail, Toast.LENGTH_SHORT).show();
		finish();
	}
}
