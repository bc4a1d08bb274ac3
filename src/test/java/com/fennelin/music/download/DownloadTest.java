/*
 * Robolectric tests drive DownloadService's binder against a local MusicServer. Each test looks a
 * song up through MusicHttpApi, builds a high or low quality DownloadFile from it, starts it and
 * waits until it completes or fails. It then compares the saved bytes with the bytes the server
 * serves and checks DownloadEngine's downloading and downloaded lists, the local library, and the
 * events Fennelin passed on to a registered listener. setUp starts the server and registers the
 * listener; tearDown stops the server and empties DownloadEngine's static lists so the next test
 * starts with none.
 */
package com.fennelin.music.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennelin.music.Fennelin;
import com.fennelin.music.api.MusicHttpApi;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.component.service.DownloadFile;
import com.fennelin.music.component.service.DownloadService;
import com.fennelin.music.database.bll.LocalMusicManager;
import com.fennelin.music.utils.CommonUtils;
import com.encore.libs.http.OnRequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import musicserver.MusicServer;

/** Song downloads through the download service, against the local music server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private MusicServer mServer;
	/**
	 * Every start, pause and delete in these tests goes through this binder.
	 */
	private DownloadService.DownloadBinder mBinder;
	/** What Fennelin handed on to a screen's listener. */
	private final List<String> mEvents = new ArrayList<String>();
	/** The first progress each file reported, by file id. */
	private final Map<String, Long> mFirstProgress = new HashMap<String, Long>();

	@Before
	public void setUp() throws Exception {
		mServer = MusicServer.startForApp();
		mBinder = DownloadService.newInstance().getBinder();
		// Files point at Fennelin through setDownloadListener in file(), so this listener gets
		// every event of the downloads started here.
		Fennelin.newInstance().addDownloadListener(new Fennelin.OnDownLoadListener() {
			public void onDownloadStateChanged(DownloadFile file) {
			}

			public void onDownloadProgressChanged(DownloadFile file, long totalSize, long downloadedSize) {
				// Only the first report per file id is kept; later progress does not overwrite it.
				if (!mFirstProgress.containsKey(file.getFileID())) {
					mFirstProgress.put(file.getFileID(), downloadedSize);
				}
			}

			public void onDownloadFileNameChanged(DownloadFile file, String newFileName) {
			}

			public void onDownloadFileCompleted(DownloadFile file) {
				// Completion must arrive on the main thread, so it only comes when the main looper
				// is idled, as waitUntilDone does.
				assertTrue(Looper.getMainLooper().isCurrentThread());
				mEvents.add("completed " + file.getFileID());
			}

			public void onDownloadingFileCountChanged(int count) {
				mEvents.add("count " + count);
			}

			public void onDownloadError(DownloadFile file, IDownloadListener.DownloadErrorType errorType) {
				mEvents.add("error " + file.getFileID() + " " + errorType);
			}
		});
	}

	@After
	public void tearDown() {
		mServer.stop();
		// These lists are static and would otherwise carry files into the next test.
		DownloadEngine.getDownloadingFiles().clear();
		DownloadEngine.getDownloadedFiles().clear();
	}

	/** The song as the music service lists it. */
	private static OlSongVO song(String gid) throws Exception {
		// The request answers on its own; the latch waits at most 10 s, and get(0) throws if the
		// service listed no song.
		final CountDownLatch done = new CountDownLatch(1);
		final List<OlSongVO> songs = new ArrayList<OlSongVO>();
		MusicHttpApi.requestsOnlineMuiscByGIDS(Fennelin.newInstance(), gid, new OnRequestListener() {
			@SuppressWarnings("unchecked")
			public void onResponse(String url, int state, Object result, int requestCode) {
				songs.addAll((List<OlSongVO>) result);
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return songs.get(0);
	}

	/** A download as the quality screen makes it. */
	private static DownloadFile file(OlSongVO vo, boolean high) {
		// The quality picks the file id and URL together; the saved file name is derived from the
		// URL.
		String id = high ? vo.getHighId() : vo.getLowId();
		String url = high ? vo.getHighUrl() : vo.getLowUrl();
		DownloadFile file = new DownloadFile(id, vo.getGid(), url, CommonUtils.getFileNameByUrl(url), vo.getSong(),
				vo.getSinger());
		file.setDownloadListener(Fennelin.newInstance());
		return file;
	}

	/**
	 * Reads the whole body the server serves for a URL, which is the reference for the saved file.
	 */
	private static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int len; (len = in.read(buffer)) != -1;) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Up to 1000 rounds of 10 ms, about 10 s; on timeout it returns quietly and the assertions
	 * that follow fail.
	 */
	private static void waitUntilDone(DownloadFile... files) throws Exception {
		for (int i = 0; i < 1000; i++) {
			// Idling first runs callbacks posted to the main looper, including the completion
			// events.
			shadowOf(Looper.getMainLooper()).idle();
			boolean done = true;
			for (DownloadFile file : files) {
				// One file that is neither complete nor failed makes done false through &=.
				done &= file.getState() == IDownloadFileListener.DownloadState.STATE_DOWNCOMPLETE
						|| file.getState() == IDownloadFileListener.DownloadState.STATE_FAILED;
			}
			if (done) {
				return;
			}
			Thread.sleep(10);
		}
	}

	private static void assertWhole(DownloadFile file) throws Exception {
		assertEquals(IDownloadFileListener.DownloadState.STATE_DOWNCOMPLETE, file.getState());
		// The saved file must equal the served bytes exactly, not just in length.
		assertArrayEquals(fetch(file.getUrl()), Files.readAllBytes(new File(file.getSavePath()).toPath()));
	}

	@Test
	public void aSongDownloadsIntoTheLibraryAndIsListedAsDone() throws Exception {
		OlSongVO vo = song("1001");
		DownloadFile file = file(vo, true);
		assertTrue(mBinder.startDownloadTask(file, true));
		waitUntilDone(file);

		assertWhole(file);
		// A finished file moves from the downloading list to the downloaded list.
		assertFalse(DownloadEngine.getDownloadingFiles().contains(file));
		assertTrue(DownloadEngine.getDownloadedFiles().contains(file));
		List<MusicInfo> songs = LocalMusicManager.getInstence().getMusicListByFileID(vo.getHighId());
		assertEquals(1, songs.size());
		assertEquals(file.getSavePath(), songs.get(0).getPath());
		assertEquals(vo.getSong(), songs.get(0).getTitle());
		assertEquals(vo.getSinger(), songs.get(0).getArtist());
		// The group id arrives as a string and is stored in the library as a number.
		assertEquals(Long.parseLong(vo.getGid()), songs.get(0).getGid());
		// Expected order: the count goes to 1 when the task starts, then completion, then the
		// count goes back to 0.
		assertEquals("[count 1, completed " + vo.getHighId() + ", count 0]", mEvents.toString());
	}

	@Test
	public void aPausedDownloadGoesOnFromWhereItStoppedAndTheFileIsWhole() throws Exception {
		OlSongVO vo = song("1002");
		DownloadFile high = file(vo, true);
		DownloadFile low = file(vo, false);
		// high runs and is paused at once; low waits behind it (one at a time) and is paused too
		mBinder.startDownloadTask(high, true);
		mBinder.startDownloadTask(low, true);
		mBinder.pauseDownloadTask(high);
		mBinder.pauseDownloadTask(low);
		// Low is paused while it is still waiting behind high.
		assertEquals(IDownloadFileListener.DownloadState.STATE_PAUSED, low.getState());
		// low stopped halfway: its first half is saved
		byte[] bytes = fetch(low.getUrl());
		FileOutputStream out = new FileOutputStream(low.getSavePath());
		out.write(bytes, 0, bytes.length / 2);
		out.close();

		// Both tasks start again with false as the second argument.
		assertTrue(mBinder.startDownloadTask(high, false));
		assertTrue(mBinder.startDownloadTask(low, false));
		waitUntilDone(high, low);
		assertWhole(high);
		assertWhole(low);
		// low's first progress already counts the saved half
		assertTrue(mFirstProgress.get(low.getFileID()) > bytes.length / 2);
		assertEquals(2, DownloadEngine.getDownloadedFiles().size());
	}

	@Test
	public void aSecondRequestForAQueuedOrDownloadedFileIsRefused() throws Exception {
		OlSongVO vo = song("1004");
		DownloadFile file = file(vo, false);
		assertTrue(mBinder.startDownloadTask(file, true));
		// A separate DownloadFile built for the same song and quality is refused, so the check
		// does not depend on object identity; the list still holds one task.
		assertFalse(mBinder.startDownloadTask(file(vo, false), true));
		assertEquals(1, DownloadEngine.getDownloadingFiles().size());
		waitUntilDone(file);
		// Refused once it has finished too, while the downloaded list keeps its single entry.
		assertFalse(mBinder.startDownloadTask(file(vo, false), true));
		assertEquals(0, DownloadEngine.getDownloadingFiles().size());
		assertEquals(1, DownloadEngine.getDownloadedFiles().size());
	}

	@Test
	public void aFailedDownloadIsReportedAndDeletingItsTaskOrItsSongRemovesTheFile() throws Exception {
		OlSongVO vo = song("1001");
		// A download that ends FAILED with ERROR_SERVER, as the assertions below expect.
		DownloadFile missing = new DownloadFile("99991", "9999", "http://service.mp3.music.example:82/file/99991.wav",
				"99991.wav", "无", "无");
		missing.setDownloadListener(Fennelin.newInstance());
		mBinder.startDownloadTask(missing, true);
		waitUntilDone(missing);
		assertEquals(IDownloadFileListener.DownloadState.STATE_FAILED, missing.getState());
		assertTrue(mEvents.contains("error 99991 ERROR_SERVER"));
		// A failed task stays in the downloading list.
		assertTrue(DownloadEngine.getDownloadingFiles().contains(missing));

		// deleting the task takes it off the list with what it had saved
		FileOutputStream out = new FileOutputStream(missing.getSavePath());
		out.write(new byte[100]);
		out.close();
		mBinder.deleteDownloadTask(missing);
		assertTrue(DownloadEngine.getDownloadingFiles().isEmpty());
		assertFalse(new File(missing.getSavePath()).exists());

		// a downloaded song is deleted from the folder and the library
		DownloadFile high = file(vo, true);
		mBinder.startDownloadTask(high, true);
		waitUntilDone(high);
		// deleteLocalFile removes both the saved file and the library entry found by its file id.
		DownloadService.newInstance().deleteLocalFile(high);
		assertFalse(new File(high.getSavePath()).exists());
		assertFalse(LocalMusicManager.getInstence().existMusicByFileId(vo.getHighId()));
	}
}
