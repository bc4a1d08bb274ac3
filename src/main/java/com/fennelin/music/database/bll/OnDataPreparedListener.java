package com.fennelin.music.database.bll;

/**
 * Receives data that was prepared off the main thread. It is called on the main thread.
 */
public interface OnDataPreparedListener<T> {
	void onDataPrepared(T data);
}
