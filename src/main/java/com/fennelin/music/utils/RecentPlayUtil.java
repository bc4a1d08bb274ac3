/*
 * Keeps a list of recently played songs, local (MusicInfo) or online (OlSongVO), in a static list
 * mirrored to a serialized file named recenPlay.cache under the model_cache disk cache directory.
 * getRecenPlays loads the list from the file when needed. addPlay wraps the song, and addToList
 * moves a repeated song to the end, numbers entries from 1 and rewrites the file. removeRecentPlay
 * also renumbers and rewrites, so the file is always rewritten as a whole.
 */
package com.fennelin.music.utils;

import com.fennelin.music.Fennelin;
import com.fennelin.music.bean.MusicInfo;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.RecentPlay;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RecentPlayUtil {

	/**
	 * Shared in-memory copy; index 0 holds the oldest entry and the last index the most recent,
	 * with sortNum equal to index plus one.
	 */
	private static List<RecentPlay> mRecenPlays;
	public static final String MODEL_CHACHE = "model_cache";

	/**
	 * An empty list is treated like a missing one and read from the file again; if the file cannot
	 * be read the result is null.
	 */
	public static List<RecentPlay> getRecenPlays() {
		if (mRecenPlays == null || mRecenPlays.size()==0) {
			try {
				mRecenPlays=readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		return mRecenPlays;
	}

	/**
	 * Anything that is not a MusicInfo is cast to OlSongVO, so callers must pass one of these two
	 * types or the cast fails.
	 */
	public static void addPlay(Object o) {
		mRecenPlays = getRecenPlays();
		if (mRecenPlays == null) {
			mRecenPlays = new ArrayList<RecentPlay>();
		}
		RecentPlay recentPlay=null;
		if(o instanceof MusicInfo){
			recentPlay=new RecentPlay((MusicInfo)o, 0, false);
			Log.e("recent", "addPlay :"+recentPlay.getMusicInfo().getTitle());
		}else{
			recentPlay=new RecentPlay((OlSongVO)o, 0, true);
			Log.e("recent", "addPlay :"+recentPlay.getOlSongVO().getSong());
		}

		addToList(recentPlay,o instanceof OlSongVO);
	}

	/**
	 * The loop keeps the last matching index. A match is removed and the new entry appended, e.g.
	 * three entries with a match at index 0 become two, then three, numbered 1, 2 and 3.
	 */
	private static void addToList(RecentPlay recentPlay,boolean isNetData) {
		if (mRecenPlays != null) {
			boolean flag = false;
			int postion = -1;
			for (int i = 0; i < mRecenPlays.size(); i++) {
				RecentPlay r = mRecenPlays.get(i);
				if (isNetData) {
					// Online entries match by gid with equals, so the new entry's gid must not be
					// null; local entries below match by id.
					if (r.getOlSongVO()!=null && r.getOlSongVO().getGid().equals(recentPlay.getOlSongVO().getGid())) {
						flag = true;
						postion = i;
					}
				} else {
					if (r.getMusicInfo()!=null && r.getMusicInfo().getId() == recentPlay.getMusicInfo().getId()) {
						flag = true;
						postion = i;
					}
				}
			}
			if (flag) {
				mRecenPlays.remove(postion);
				mRecenPlays.add(recentPlay);
				for (int i = 0; i < mRecenPlays.size(); i++) {
					RecentPlay r = mRecenPlays.get(i);
					r.setSortNum(i+1);
				}
			} else {
				// With no match the entry simply goes last, e.g. five entries give it sortNum 6.
				recentPlay.setSortNum(mRecenPlays.size()+1);
				mRecenPlays.add(recentPlay);
			}
			// Only the oldest entry at index 0 is dropped, which keeps the size at 20; the rest
			// are numbered again from 1.
			if (mRecenPlays!=null&&mRecenPlays.size() > 20) {
				mRecenPlays.remove(0);
				for (int i = 0; i < mRecenPlays.size(); i++) {
					mRecenPlays.get(i).setSortNum(i+1);
				}
			}
			try {
				writeObject(mRecenPlays);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The old file is deleted before writing, so a failure while serializing leaves no cache file;
	 * errors are only printed.
	 */
	public static void writeObject(Object b) {
		File cacheFile = new File(getFilePath() + File.separator
				+ "recenPlay.cache");
		if (cacheFile.exists()) {
			cacheFile.delete();
		} else {
			cacheFile.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		ObjectOutputStream objOut = null;

		try {
			out = new FileOutputStream(cacheFile);
			objOut = new ObjectOutputStream(out);
			objOut.writeObject(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (objOut != null) {
					objOut.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns null when the file is missing, unreadable or not a serialized list; all exceptions
	 * are printed and swallowed.
	 */
	public static List<RecentPlay> readObject() {
		InputStream in = null;
		ObjectInputStream objIn = null;
		List<RecentPlay> b = null;

		try {
			in = new FileInputStream(new File(getFilePath() + File.separator
					+ "recenPlay.cache"));
			objIn = new ObjectInputStream(in);
			b = (List<RecentPlay>)objIn.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (objIn != null) {
					objIn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return b;
	}
	
	public static String getFilePath() {
		String filePath = ImageCache.getDiskCacheDir(Fennelin.newInstance(), MODEL_CHACHE).getAbsolutePath();
		return filePath;
	}

	/**
	 * Does nothing until the list has been loaded or added to; removal uses RecentPlay's equals,
	 * then entries are renumbered from 1 and the file rewritten.
	 */
	public static void removeRecentPlay(RecentPlay recentPlay) {
		if(mRecenPlays==null||recentPlay==null){
			return;
		}
		mRecenPlays.remove(recentPlay);
		for (int i = 0; i < mRecenPlays.size(); i++) {
			RecentPlay r = mRecenPlays.get(i);
			r.setSortNum(i+1);
		}
		writeObject(mRecenPlays);
		
	}

}
