/*
 * Checks lyric and singer-picture lookups against a local MusicServer that is started before each
 * test and stopped after it. Lyric lookups report to Loaded, which records the first path or
 * error. Its await method polls on the test thread and drains the Robolectric main looper so that
 * callbacks posted there can run. One test answers a picture download from a raw socket that sends
 * part of a chunked reply and then closes, and checks that the cache file is gone afterwards.
 */
package com.fennelin.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.fennelin.music.Fennelin;
import com.fennelin.music.net.FennelinAsyncImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import musicserver.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class SearchPictureAndLrcManagerTest {

	/**
	 * Started fresh for each test; lyricComesIntoTheCache stops it midway, so its second lookup
	 * can succeed only from the cache.
	 */
	private MusicServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = MusicServer.startForApp();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** What the screen hears, on the main thread. */
	static class Loaded implements FennelinAsyncImageLoader.ILoadedImage {
		String lrcPath, songName;
		Exception error;
		/**
		 * Set by either callback; await waits on it.
		 */
		boolean done;

		public void onFinishLoaded(SoftReference<Drawable> imageDrawable, String imageName) {}
		public void onError(boolean isImage, Exception e) { error = e; done = true; }
		public void onFinishLoadedLRC(String lrcPath, String songName) {
			this.lrcPath = lrcPath;
			this.songName = songName;
			done = true;
		}

		void await() throws InterruptedException {
			// Up to 500 rounds of 20 ms, about 10 seconds; each round runs the main-looper tasks
			// queued so far, since results are delivered on the main thread and would otherwise
			// never arrive under Robolectric.
			for (int i = 0; i < 500 && !done; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(done);
		}
	}

	private static Loaded lyric(String title, String artist) throws InterruptedException {
		Loaded loaded = new Loaded();
		SearchPictureAndLrcManager.getInstance().getLrcUrlFromNet(Fennelin.newInstance(), loaded, title, artist, null);
		loaded.await();
		return loaded;
	}

	@Test
	public void lyricComesIntoTheCache() throws Exception {
		// The part after "_" is not the song's name.
		Loaded loaded = lyric("远方来信_Live", "林远舟");
		assertEquals("远方来信", loaded.songName);
		File lrc = new File(loaded.lrcPath);
		assertTrue(lrc.getPath().startsWith(Fennelin.newInstance().getCacheDir().getPath()));
		assertTrue(new String(Files.readAllBytes(lrc.toPath()), "UTF-8").contains("[00:05.00]信上写着海的颜色"));

		// Once cached, it is read from the cache without the service.
		mServer.stop();
		// With the server down, getting the same path back shows the cached file was used; this
		// title has no "_Live" suffix, so the trimmed name must find the same entry.
		assertEquals(loaded.lrcPath, lyric("远方来信", "林远舟").lrcPath);
	}

	/** A singer's picture searched without the cache first comes again once it is cached. */
	@Test
	public void pictureSearchedAgainComes() throws Exception {
		// Two identical rounds: the first one fetches, and the second must still deliver a bitmap
		// once the picture is cached.
		for (int i = 0; i < 2; i++) {
			final AtomicReference<Bitmap> picture = new AtomicReference<Bitmap>();
			new SearchImage().getSingerImageUrlFromNet(false, Fennelin.newInstance(), "林远舟", null,
					new SearchImage.onSearchPicCallBack() {
						public void onBitmap(Bitmap bitmap, String url) {
							picture.set(bitmap);
						}
					});
			// 250 rounds of 20 ms, about 5 seconds, draining the main looper as in Loaded.await.
			for (int t = 0; t < 250 && picture.get() == null; t++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertNotNull(picture.get());
		}
	}

	/** A picture whose download breaks off leaves no part of it in the cache. */
	@Test
	public void brokenPictureDownloadLeavesNothing() throws Exception {
		// The file downloadImage is expected to write, named by the MD5 of the name passed to it
		// below.
		final File file = new File(SearchImage.getFilePath(), CommonUtils.MD5("断线_400"));
		// Port 0 picks any free port; the socket listens on loopback only, with a backlog of 1.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept gives up after 5 seconds, so the thread ends even if no request arrives.
		server.setSoTimeout(5000);
		final AtomicReference<Long> written = new AtomicReference<Long>();
		Thread breaking = new Thread() {
			public void run() {
				try (Socket socket = server.accept()) {
					socket.getInputStream().read(new byte[4096]);
					OutputStream out = socket.getOutputStream();
					// Chunk size 64 is hexadecimal for 100, so exactly 100 zero bytes follow as
					// one chunk; no final zero-length chunk is sent, so closing the socket cuts
					// the body short.
					out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n".getBytes("US-ASCII"));
					out.write(new byte[100]);
					out.write("\r\n".getBytes("US-ASCII"));
					out.flush();
					// 100 bytes written to the file, then the connection breaks
					for (int t = 0; t < 250 && file.length() < 100; t++) {
						Thread.sleep(20);
					}
					written.set(file.length());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		breaking.start();
		new SearchImage().downloadImage("http://localhost:" + server.getLocalPort() + "/singer.png", "断线_400", null);
		breaking.join(6000);
		server.close();
		// Proves a partial file of 100 bytes reached the disk before it was removed.
		assertEquals(Long.valueOf(100), written.get());
		// The file is removed after the client sees the broken stream, so this polls for up to 2
		// seconds.
		for (int t = 0; t < 100 && file.exists(); t++) {
			Thread.sleep(20);
		}
		assertFalse(file.exists());
	}

	@Test
	public void songWithoutLyricIsAnError() throws Exception {
		// The server has no lyric for this title, so the listener must get onError and no path.
		Loaded loaded = lyric("没有这首歌", "无名");
		assertNotNull(loaded.error);
		assertNull(loaded.lrcPath);
	}
}
