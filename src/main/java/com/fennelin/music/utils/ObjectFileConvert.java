/*
 * Writes one object to a file and reads it back with Java object streams. Both methods print and
 * swallow every exception, so a caller learns of failure only through a null return from
 * file2Object.
 */
package com.fennelin.music.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 文件与对象之间的转换
 * 
 */
public class ObjectFileConvert {
	/**
	 * 通过路径获取对象
	 * 
	 * @param path
	 *            文件路径
	 * @return
	 */
	public static Object file2Object(String path) {
		FileInputStream fin = null;
		ObjectInputStream ois = null;
		try {
			fin = new FileInputStream(path);
			ois = new ObjectInputStream(fin);
			// A missing file, corrupt data or a class that cannot be found makes this throw, and
			// the method then returns null.
			Object object = ois.readObject();
			return object;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 将对象转化为文件
	 * 
	 * @param src
	 *            源对象
	 * @param path
	 *            保存的路径
	 */
	public static void object2File(Object src, String path) {
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try {
			// Creates the file or truncates an existing one, so a failed write can leave it empty
			// or partly written.
			fos = new FileOutputStream(new File(path));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(src);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing oos first flushes its buffered data into fos before the underlying stream is
			// closed.
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
