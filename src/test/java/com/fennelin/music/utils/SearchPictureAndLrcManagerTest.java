package com.fennelin.music.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import java.lang.ref.SoftReference;
import java.nio.file.Files;

import musicserver.MusicServer;

@RunWith(RobolectricTestRunner.class)
public class SearchPictureAndLrcManagerTest {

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
		boolean done;

		public void onFinishLoaded(SoftReference<Drawable> imageDrawable, String imageName) {}
		public void onError(boolean isImage, Exception e) { error = e; done = true; }
		public void onFinishLoadedLRC(String lrcPath, String songName) {
			this.lrcPath = lrcPath;
			this.songName = songName;
			done = true;
		}

		void await() throws InterruptedException {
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
		assertEquals(loaded.lrcPath, lyric("远方来信", "林远舟").lrcPath);
	}

	@Test
	public void songWithoutLyricIsAnError() throws Exception {
		Loaded loaded = lyric("没有这首歌", "无名");
		assertNotNull(loaded.error);
		assertNull(loaded.lrcPath);
	}
}
