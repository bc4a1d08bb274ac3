package com.fennelin.music.component.service;

/**
 * What the player tells the screens that observe it (PlayLogicManager.addObserver).
 */
interface IRemotePlayerListener {
	void onError(int what, int extra);
	void onPreparing();
	void onPrepared();
	void onStartBuffer();
	void onBufferingUpdate(int percent);
	void onStartPlay();
	void onMusicPause();
	void onProgressChanged(int currentMilliseconds);
	void onCompletion();
	void onMusicStop();
	void onBufferComplete();
	void onBuffer();
	void onCacheUpdate(long size);
	void onOnlineMusicBufferingUpdate(int percent);
}
