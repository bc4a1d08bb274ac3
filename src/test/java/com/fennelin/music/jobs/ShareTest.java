/*
 * Robolectric tests for the share screens, the screen that shows this phone's songs as a QR code,
 * and the scan screen that reads another phone's code, all against a MusicServer started per test.
 * install registers a package with the shadow package manager, so an app counts as present. tapRow
 * and sentText tap a row of the share list and read back the ACTION_SEND intent it started. read
 * decodes a QR bitmap with ZXing, and frame builds an NV21 camera frame around a QR code. tearDown
 * stops the server and empties DownloadEngine's downloading and downloaded lists.
 */
package com.fennelin.music.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelin.music.Fennelin;
import com.fennelin.music.R;
import com.fennelin.music.Screens;
import com.fennelin.music.activity.CaptureActivity;
import com.fennelin.music.activity.DownloadSelectActivity;
import com.fennelin.music.activity.ScanMusicActivity;
import com.fennelin.music.activity.ScanResultActivity;
import com.fennelin.music.activity.ShareActivity;
import com.fennelin.music.activity.ShareSongActivity;
import com.fennelin.music.activity.TwoDcShare;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.download.DownloadEngine;
import com.fennelin.music.para.Env;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.UploadMusic;
import com.fennelin.music.widget.Header;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import musicserver.MusicServer;

/** Sharing a song, a topic line and this phone's songs (QR code), and scanning another phone's code. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Per-test server that the upload, share and scan screens talk to.
	 */
	private MusicServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = MusicServer.startForApp();
	}

	@After
	public void tearDown() {
		mServer.stop();
		// These lists are static and would otherwise still hold the scan test's download when
		// later tests run.
		DownloadEngine.getDownloadingFiles().clear();
		DownloadEngine.getDownloadedFiles().clear();
	}

	private static void tapRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.share_list);
		// performItemClick needs a row view, so the adapter builds one for the position; the
		// position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Makes another app "installed" on the phone. */
	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Once the shadow package manager holds this package, the app finds it installed.
		shadowOf(Fennelin.newInstance().getPackageManager()).installPackage(info);
	}

	/** The text that the row sends to the installed app (ACTION_SEND to its package). */
	private static String sentText(Activity share, int row, String packageName) {
		tapRow(share, row);
		// A row that starts nothing leaves this null, and the test then fails on getAction.
		Intent sent = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(packageName, sent.getPackage());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * A song (with its singer's picture), a music card and a topic line go to an installed app as
	 * text; an app that is not installed is asked for; WeChat's stand-in answers that it is not
	 * installed.
	 */
	@Test
	public void aSongACardAndATopicLineGoToAnInstalledApp() throws Exception {
		// Only this package is installed, so row 0 sends text while rows 1 and 2 answer with
		// toasts.
		install("com.sina.weibo");
		Activity opener = Robolectric.buildActivity(Activity.class).setup().get();

		ShareActivity.startActivity(opener, "远方来信", "林远舟");
		Activity share = Screens.next(opener, 2000);
		assertTrue(Screens.texts(share).containsAll(Arrays.asList("远方来信", "林远舟")));
		// The singer's picture is loaded as a bitmap into the share image.
		assertTrue(((ImageView) share.findViewById(R.id.share_img)).getDrawable() instanceof BitmapDrawable);
		assertTrue(sentText(share, 0, "com.sina.weibo").startsWith("在番茄音乐里发现一首好歌“远方来信”"));
		tapRow(share, 1);
		assertEquals("请先安装腾讯微博客户端", ShadowToast.getTextOfLatestToast());
		tapRow(share, 2);
		assertEquals("未找到您的微信", ShadowToast.getTextOfLatestToast());

		// The one-string form has no song info, so the info layout is hidden and the text opens
		// differently.
		ShareActivity.startActivity(opener, "'远方来信-林远舟'");
		share = Screens.next(opener, 2000);
		assertEquals(View.GONE, share.findViewById(R.id.share_layout_info).getVisibility());
		assertTrue(sentText(share, 0, "com.sina.weibo").startsWith("我最近单曲循环'远方来信-林远舟'，"));

		// The topic-line screen orders its rows differently: here row 3 gives the toast that row 2
		// gave above.
		ShareSongActivity.startActivity(opener, "雨天听的歌");
		Activity line = Screens.next(opener, 2000);
		assertTrue(sentText(line, 0, "com.sina.weibo").startsWith("雨天听的歌来番茄音乐"));
		tapRow(line, 3);
		assertEquals("未找到您的微信", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * This phone's songs go up to the server; the screen shows their count and size (past 2 GiB
	 * too) and the phone's code, and shares the code naming the songs.
	 */
	@Test
	public void thisPhonesSongsGoUpAndTheirCodeIsShownAndShared() throws Exception {
		String[][] songs = { { "1001", "远方来信" }, { "1002", "旧街灯" } };
		for (String[] s : songs) {
			MusicInfo info = new MusicInfo();
			info.setPath("/sdcard/music/" + s[0] + ".wav");
			info.setTitle(s[1]);
			info.setArtist("林远舟");
			info.setGid(Long.parseLong(s[0]));
			// Each song is 1500 MiB, so the two total 2 × 1500 × 1 048 576 = 3 145 728 000 bytes,
			// more than an int's 2 147 483 647; the 3000MB label shows the sum survives.
			info.setSize(1500L * 1024 * 1024);
			LocalMusicManager.getInstence().insertMusic(info);
		}

		Activity twoDc = Robolectric.buildActivity(TwoDcShare.class).setup().visible().get();
		Screens.settle(1000);
		// The settle above leaves time for the count, the upload and the code image to arrive.
		assertEquals("歌曲2首 , 3000MB", ((TextView) twoDc.findViewById(R.id.textView01)).getText().toString());
		String imei = CommonUtils.getIMEI(twoDc);
		// Reads back from the server what the screen uploaded under this phone's id; the \A
		// delimiter makes the whole body one token.
		String uploaded = new Scanner(new URL(CommonUtils.getMobileSongsUrl(imei)).openStream(), "UTF-8")
				.useDelimiter("\\A").next();
		assertTrue(uploaded, uploaded.contains("\"gid\":1001") && uploaded.contains("\"gid\":1002"));
		Bitmap code = ((BitmapDrawable) ((ImageView) twoDc.findViewById(R.id.imgTwoDc)).getDrawable()).getBitmap();
		// The code holds the model and the phone's id joined by an underscore.
		assertEquals(Env.getModel() + "_" + imei, read(code));

		install("com.tencent.WBlog");
		((Header) twoDc.findViewById(R.id.header)).getRightBtn().performClick();
		Activity share = Screens.next(twoDc, 2000);
		// The shared text names the songs, with the song whose gid is 1002 listed first.
		assertTrue(sentText(share, 1, "com.tencent.WBlog")
				.startsWith("我手机共下载了2首歌曲，包括'旧街灯-林远舟','远方来信-林远舟'，"));

		// A new song goes up next time; the phone remembers all three as sent.
		MusicInfo info = new MusicInfo();
		info.setPath("/sdcard/music/1003.wav");
		info.setTitle("雨季");
		info.setArtist("林远舟");
		info.setGid(1003);
		LocalMusicManager.getInstence().insertMusic(info);
		// The third song was inserted without a size, so the count goes up to 3 while the total
		// stays at 3000MB.
		LocalMusicJobsTest.waitForText(Robolectric.buildActivity(TwoDcShare.class).setup().visible().get(), "歌曲3首 , 3000MB");
		// The upload cache now holds all three songs as sent.
		assertEquals(3, UploadMusic.getAllMusicsByCache(twoDc).size());
	}

	private static String read(Bitmap bitmap) throws Exception {
		// getPixels fills the array row by row, one ARGB int per pixel, with a stride of the
		// bitmap width.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// The code is drawn, not photographed: the finder search misses about 1 in 150 codes of a
		// random device id; read as a pure barcode, every one decodes.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
		// decode throws if it finds no code, which fails the test instead of returning a wrong
		// text.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
	}

	/**
	 * The camera sees another phone's code (a preview frame handed in); that phone's songs are
	 * listed, and one of them downloads into the library.
	 */
	@Test
	public void anotherPhonesCodeListsItsSongsAndOneDownloads() throws Exception {
		Activity scan = Robolectric.buildActivity(ScanMusicActivity.class).setup().get();
		// The camera permission is granted before the tap that opens the capture screen.
		shadowOf(Fennelin.newInstance()).grantPermissions(android.Manifest.permission.CAMERA);
		scan.findViewById(R.id.btnScanOrderPhone).performClick();
		Activity capture = Screens.next(scan, 2000);
		SurfaceView surface = (SurfaceView) capture.findViewById(R.id.surfaceView);
		// The fake surface holder never calls its callbacks itself; calling surfaceCreated runs
		// the activity's surface code, which opens the camera read below.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		// mCamera is private, so reflection reads it.
		Field field = CaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		// The frame is built at the preview size the activity set, so its byte length fits what
		// the preview callback expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is handed to the preview callback as if the camera had delivered it.
		shadowOf(camera).invokePreviewCallback(frame("Pixel 7_seed-2", size.width, size.height));

		// Up to 5 s for the code to decode and for that phone's song list to load.
		Activity result = Screens.next(capture, 5000);
		assertTrue(result instanceof ScanResultActivity);
		ListView list = (ListView) result.findViewById(R.id.listView);
		// The server lists six songs for the scanned code.
		assertEquals(6, list.getAdapter().getCount());
		List<String> texts = Screens.texts(result);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("歌曲6首 , 0.3MB", "雨季", "苏小雨")));
		assertTrue(texts.toString().contains("Pixel 7 , 总容量"));
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnDownload).performClick();
		Activity select = Screens.next(result, 2000);
		assertTrue(select instanceof DownloadSelectActivity);
		select.findViewById(R.id.viewLow).performClick();
		// Polls up to 100 × 50 ms until the downloaded file's id appears in the library.
		for (int i = 0; i < 100 && !LocalMusicManager.getInstence().existMusicByFileId("10202"); i++) {
			Screens.settle(50);
		}
		assertTrue(LocalMusicManager.getInstence().existMusicByFileId("10202"));
	}

	/** A camera preview frame (NV21) showing a QR code of text in its middle. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// Leaves a white margin of at least 10 px on each side of the shorter edge; a 640×480
		// preview gives side 460, left 90 and top 10.
		int side = Math.min(width, height) - 20;
		BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 stores width × height luminance bytes, then interleaved V and U at half resolution
		// in each axis, which adds width × height / 2 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// Luminance 255 makes the whole picture white.
		Arrays.fill(frame, (byte) 255);
		// Chroma 128 is neutral, so the frame carries no colour.
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (matrix.get(x, y)) {
					// Each dark module sets the luminance at row top + y, column left + x to 0,
					// which is black.
					frame[(top + y) * width + left + x] = 0;
				}
			}
		}
		return frame;
	}
}
