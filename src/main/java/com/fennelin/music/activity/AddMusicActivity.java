/*
 * Hosts an AddMusicFragment added in onCreate, and carries a song-picking flow. A click on the add
 * view opens SearchMusicActivity for a logged-in user, and a returned OlSongVO is appended to a
 * list and shown in up to four text views. Each addition also fires an image lookup for the song's
 * singer or album. Lookup URLs are built from a type code, the first name of a joined list, and
 * device and channel parameters. The click listener and disposeView use views found by initUI, so
 * initUI must have run first.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.fragment.online.AddMusicFragment;
import com.fennelin.music.para.Env;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.Lg;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AddMusicActivity extends BaseActivity {
	public View mViewAddMusic;
	public TextView mTvSong01;
	public TextView mTvSong02;
	public TextView mTvSong03;
	public TextView mTvSong04;
	public List<OlSongVO> mOlSongVOs = null;
	public boolean mIsRequesting = false;
	/**
	 * Type codes read by getImageRequestUrl: 4 selects a singer query and 5 an album query.
	 */
	public static final int SEARCH_SINGER_URL = 4;
	public static final int SEARCH_ALBUM_URL = 5;
	AddMusicFragment mAddMusicFragment = null;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		 mAddMusicFragment = new AddMusicFragment();
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.add(R.id.container, mAddMusicFragment);
	    ft.commit();
	    // Runs the commit at once, so the fragment is attached before onCreate returns rather than
	    // on a later pass of the main loop.
	    getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * 初始化抬头
	 */
	public void initHeader() {
		Header mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("添加歌曲", false);
			mHeader.setLeftBtn(R.drawable.back_selector,
					new OnBackClickListener());
			// The confirm button's listener is empty, so tapping it has no effect.
			mHeader.setRightBtn(R.drawable.btn_blue_selector, "确定", new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			
		}
	}

	/**
	 * 初始化UI
	 */
	public void initUI() {
		mViewAddMusic = findViewById(R.id.viewAddMusic);
		mTvSong01 = (TextView) findViewById(R.id.tvSong01);
		mTvSong02 = (TextView) findViewById(R.id.tvSong02);
		mTvSong03 = (TextView) findViewById(R.id.tvSong03);
		mTvSong04 = (TextView) findViewById(R.id.tvSong04);
		mViewAddMusic.setOnClickListener(mOnClickListener);
	}

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.viewAddMusic:
				UserInfo userInfo = UserUtils.getUserInfo(getApplicationContext(), true);
				if (userInfo != null) {
					Intent intent = new Intent(AddMusicActivity.this, SearchMusicActivity.class);
					startActivityForResult(intent,0);
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * The list has no cap. A fifth or later song is stored but matches no view in disposeView.
	 */
	public void addMusic(OlSongVO olSongVO) {
		if (mOlSongVOs == null) {
			mOlSongVOs = new ArrayList<OlSongVO>();
		}
		// 得到图片
		getSingerImageUrlFromNet(olSongVO.getSinger(), olSongVO.getSinger());
		mOlSongVOs.add(olSongVO);
		disposeView();
	}

	/**
	 * 处理显示控件，根据申请加入歌曲的条数，达到4个则添加歌曲按钮消失
	 */
	public void disposeView() {
		// Index i fills text view i+1. Filling index 3 also hides the add view, so the fourth song
		// removes the way to add more.
		if (mOlSongVOs != null) {
			for (int i = 0; i < mOlSongVOs.size(); i++) {
				OlSongVO olSongVO = mOlSongVOs.get(i);
				switch (i) {
				case 0:
					mTvSong01.setVisibility(View.VISIBLE);
					mTvSong01.setText(olSongVO.getSong());
					break;
				case 1:
					mTvSong02.setVisibility(View.VISIBLE);
					mTvSong02.setText(olSongVO.getSong());
					break;
				case 2:
					mTvSong03.setVisibility(View.VISIBLE);
					mTvSong03.setText(olSongVO.getSong());
					break;
				case 3:
					mTvSong04.setVisibility(View.VISIBLE);
					mTvSong04.setText(olSongVO.getSong());
					mViewAddMusic.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is read, and then data must be non-null and carry "result_online_song".
		switch (resultCode) {
		case RESULT_OK:
			//返回搜索歌曲列表
			OlSongVO olSongVO = (OlSongVO) data.getSerializableExtra("result_online_song");
			if (olSongVO != null) {
				addMusic(olSongVO);
			}
			
			break;
			
		}
	}
	
	/**
	 * 根据歌手或者专辑搜索相应的歌手图片
	 * 
	 * @param type
	 * @param singerName
	 */
	public void getImageUrlFromNet(int type, String singerName) {
		// The separators are checked in the order "/", ",", "_", and only the first one found
		// splits the name. "A/B,C" gives "A", and "A_B" gives "A". singerName must be non-null.
		String sName = singerName;
		if (sName.contains("/")) {
			sName = sName.split("/")[0];
		} else if (sName.contains(",")) {
			sName = sName.split(",")[0];
		} else if (sName.contains("_")) {
			sName = sName.split("_")[0];
		}

		// For a singer named exactly "<unknown>" this is null, and it is passed on unchanged.
		String requestUrl = getImageRequestUrl(type, sName);
		Request imageR = new Request(requestUrl);
		imageR.setOnRequestListener(new onImageRequestListener());
		HttpConnectManager.getInstance(getApplicationContext()).doGet(imageR);
	}

	/** 组装请求图片的URL **/
	private String getImageRequestUrl(int type, String singerName) {
		String buffer = "http://service.mp3.music.example:82/";

		StringBuffer params = new StringBuffer();
		// Any type other than 4 or 5 gets only the common parameters.
		if (type == SEARCH_ALBUM_URL) {
			params.append("type=cp");
			// The one-argument URLEncoder.encode uses the platform default charset. Appending ""
			// turns a null name into the text "null".
			params.append("&query=" + URLEncoder.encode(singerName + ""));

		} else if (type == SEARCH_SINGER_URL) {
			if (singerName.equals("<unknown>")) {
				return null;
			}
			params.append("type=sp");
			params.append("&singer=" + URLEncoder.encode(singerName));
		}
		params.append("&ver=4");
		params.append("&vs=2");
		params.append("&esid=");
		params.append("&encrypt=ENCRYPT_1_PARAMS_");
		params.append("&im=" + CommonUtils.getIMEI(getApplicationContext()));
		String cid = Env.getChannel();
		params.append("&cid=" + cid);

		buffer += "aai.e?" + params.toString();
		Lg.d(buffer);
		return buffer;
	}

	/** 歌手图片的网络 start **/
	public class onImageRequestListener implements OnRequestListener {
		@Override
		public void onResponse(String url, int state, Object data, int type) {

		}
	}

	/**
	 * The singer is preferred. The album is tried only when the singer is null or a placeholder,
	 * and if both are placeholders no request is made.
	 */
	public void getSingerImageUrlFromNet(String singer, String album) {
		String key = null;
		if (singer == null || singer.contains("<unknown>") || singer.contains("<未知歌手>")) {
			if (album != null && !album.contains("<unknown>") && !album.contains("<未知专辑>")) {
				key = album;
				getImageUrlFromNet(SEARCH_ALBUM_URL, key);
			}
		} else {
			key = singer;
			getImageUrlFromNet(SEARCH_SINGER_URL, key);
		}
	}
	/** 歌手图片的网络 end **/
}
