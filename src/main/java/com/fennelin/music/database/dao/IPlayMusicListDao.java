/*
 * Declares the data-access operations for stored per-song play counts: insert, update, list all,
 * look up by song name, and delete everything.
 */
package com.fennelin.music.database.dao;

import com.fennelin.music.bean.AppSongPlaycount;

import java.util.List;

public interface IPlayMusicListDao {
	/**
	 * 更新数据
	 * @param appSongPlaycount
	 * @return
	 */
	public boolean updateAppSongPlaycountData(AppSongPlaycount appSongPlaycount);
	/**
	 *  查询列表
	 * @return
	 */
	public List<AppSongPlaycount> selectAppSongPlaycountDatas();
	
	//按歌曲名查询
	public List<AppSongPlaycount> selectAppSongPlaycountBySong(String song);
	
	/**
	 * Returns whether a row was stored.
	 */
	public boolean insertAppSongPlaycount(AppSongPlaycount appSongPlaycount);
	
	/**
	 * 删除表中所有数据
	 */
	public boolean deleteAllData();
}
