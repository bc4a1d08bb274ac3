/*
 * Shows search hot keywords as rows of up to three colored tags in a ListView and passes a tapped
 * keyword to SearchFragment.search. hotKeysInit first shows keywords cached through SPHelper as
 * one underscore-joined string, then, while the fragment's mIsGetHotKeys is set, fetches a fresh
 * list over HTTP. The response is posted to mHandler, shown and written back to the cache.
 * HotKeyAdapter groups the flat list into rows of three and alternates two row layouts, and each
 * tag gets a random color kept in its view tag.
 */
package com.fennelin.music.fragment.online;

import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelin.music.R;
import com.fennelin.music.bean.HotKey;
import com.fennelin.music.para.SPHelper;
import com.fennelin.music.utils.CommonUtils;
import com.encore.libs.http.HttpConnectManager;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.http.Request;
import com.encore.libs.json.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class HotKeys {

	/**
	 * Each entry is an "r,g,b" string of decimal channels; setBg picks one at random and the touch
	 * listener parses the same string back from the view's tag.
	 */
	private String[] colors = {
			"234,162,58",
			"85,200,126",
			"67,157,223",
			"141,114,255",
			"235,146,95",
	};
	private View mView;
	private SearchFragment mSearchFragment;
	private ListView mViewSubLayout;
	private HotKeyAdapter mHotKeyAdapter;

	public HotKeys(SearchFragment searchFragment, View view) {
		mSearchFragment = searchFragment;
		mView = view;
		mViewSubLayout = (ListView) mView.findViewById(R.id.viewSubLayout);
		mViewSubLayout.setDividerHeight(0);
		if (mHotKeyAdapter == null) {
			mHotKeyAdapter = new HotKeyAdapter();
		}
		mViewSubLayout.setAdapter(mHotKeyAdapter);
	}

	/**
	 * 初始化热搜界面
	 */
	public void hotKeysInit() {
		// The cache holds keywords joined by "_", so splitting it restores the list; a keyword
		// that contains "_" would come back as two.
		String hk = getHotKeysFromCache();
		if(hk != null) {
			String[] hotKeys = hk.split("_");
			initHotKeyUI(Arrays.asList(hotKeys), true);
		}
		// The flag is cleared in onResponse, so after the first response later calls only redraw
		// from the cache.
		if (mSearchFragment.mIsGetHotKeys) { // 首次获取，默认读取本地缓存，然后请求
			if (hk == null) {
				// The loading view is shown only when there is no cached list to show meanwhile.
				mSearchFragment.setLoadingViewVisibility(true, mView, mViewSubLayout);
			}
			getHotKeys();
		}
	}

	/**
	 * 获取热搜关键字
	 */
	private void getHotKeys() {
		String url = CommonUtils.getOlHotKeyRequestURL(27);
		request(url);
	}

	/**
	 * 获取本地热搜关键字
	 */
	private String getHotKeysFromCache() {
		return SPHelper.newInstance().getHotKeys();
	}

	/**
	 * 热搜UI初始化
	 * @param hotkeys
	 */
	private void initHotKeyUI(List<String> hotkeys, boolean isSetBg) {
		if (hotkeys != null) {
			if (mHotKeyAdapter != null) {
				mHotKeyAdapter.setDatas(hotkeys, isSetBg);
				mHotKeyAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * http请求
	 *
	 * @param url
	 */
	private void request(String url) {
		Request request = new Request(url);
		request.setParser(new JsonParser(HotKey.class, true));
		request.setOnRequestListener(new OnRequestListener() {
			@Override
			public void onResponse(String url, final int state, final Object result, final int type) {
				// Cleared on any response, success or not, so no further network fetch is made
				// from hotKeysInit.
				mSearchFragment.mIsGetHotKeys = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// On any state other than 1, or an empty list, the cached keywords stay on
						// screen.
						if (state == 1) {
							if (result != null && result instanceof List) { // 判断返回数据类型
								List<HotKey> hotkeys = (List<HotKey>) result;
								if (hotkeys.size() > 0) { // 判断是否有数据返回
									List<String> hks = new ArrayList<String>();
									for (int i = 0; i < hotkeys.size(); i++) {
										hks.add(hotkeys.get(i).getKeyword());
									}
									boolean isSetBg = true;
									initHotKeyUI(hks, isSetBg);
									saveHotKeysTolocal(hks);
								}
							}
						}
						// Runs for every outcome, so the loading view never stays up after a
						// response.
						mSearchFragment.setLoadingViewVisibility(false, mView, mViewSubLayout);
					}
				});
			}
		});
		HttpConnectManager.getInstance(mSearchFragment.getActivity().getApplicationContext()).doGet(request);
	}

	public class HotKeyAdapter extends BaseAdapter {

		private static final int TYPE_ONE = 0;
		private static final int TYPE_TWO = 1;
		private static final int TYPE_TOTAL = 2;

		/**
		 * Rows of keywords, each inner list holding one to three entries, built by initData.
		 */
		public List<List<String>> mHotKeys;

		public LayoutInflater mLayoutInflater;
		public boolean mIsSetBg;

		public HotKeyAdapter() {
			mLayoutInflater = LayoutInflater.from(HotKeys.this.mSearchFragment.getActivity());
		}


		public void setDatas(List<String> hotKeys, boolean isSetBg) {
			mIsSetBg = isSetBg;
			if (mHotKeys == null) {
				mHotKeys = new ArrayList<List<String>>();
			}
			initData(hotKeys);
		}


		/**
		 * 初始化数据, 将所有数据每3个分成一组
		 *
		 * @param allDatas
		 */
		public void initData(List<String> allDatas) {
			// The rows are rebuilt from scratch each call, so a new list replaces the old one
			// rather than adding to it.
			if (allDatas != null && mHotKeys != null) {
				mHotKeys.clear();
				List<String> bs = null;
				// The counter starts at 1 so i % 3 == 1 opens a row and i % 3 == 0 closes it.
				// Example with 7 keywords: rows of keywords 1-3 and 4-6 close at i = 3 and 6, and
				// at i = 7 the last row holds one keyword and is added because i equals the size.
				for (int i = 1; i < allDatas.size() + 1; i++) {
					String obj = allDatas.get(i - 1);
					if (i % 3 == 1) {
						bs = new ArrayList<String>();
					}
					bs.add(obj);
					if (i % 3 == 0) {
						mHotKeys.add(bs);
					} else if (i == allDatas.size() && i % 3 != 0) {
						mHotKeys.add(bs);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return mHotKeys == null ? 0 : mHotKeys.size();
		}

		@Override
		public Object getItem(int position) {
			return mHotKeys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View converView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder viewHolder;
			if (converView == null) {
				if (type == TYPE_ONE) {
					converView = mLayoutInflater.inflate(R.layout.hot_key_item_01, null);
				} else {
					converView = mLayoutInflater.inflate(R.layout.hot_key_item_02, null);
				}
				viewHolder = new ViewHolder(converView);
				converView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) converView.getTag();
			}
			viewHolder.setData(position, mHotKeys.get(position));
			return converView;
		}

		@Override
		public int getItemViewType(int position) {
			// Even rows use hot_key_item_01 and odd rows hot_key_item_02; with two view types,
			// recycled views always come from a row of the same parity.
			return position % 2 == 0 ? TYPE_ONE : TYPE_TWO;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_TOTAL;
		}

		public class ViewHolder {

			public TextView mTextView01, mTextView02, mTextView03;

			public ViewHolder(View view) {
				mTextView01 = (TextView) view.findViewById(R.id.textView01);
				mTextView02 = (TextView) view.findViewById(R.id.textView02);
				mTextView03 = (TextView) view.findViewById(R.id.textView03);
			}

			public void setData(int position, List<String> hotList) {
				// A recycled view may show three tags from an earlier row; hiding all first leaves
				// a short last row with only its own tags visible.
				mTextView01.setVisibility(View.INVISIBLE);
				mTextView02.setVisibility(View.INVISIBLE);
				mTextView03.setVisibility(View.INVISIBLE);
				for (int i = 0; i < hotList.size(); i++) {
					String hotKey = hotList.get(i);
					switch (i) {
						case 0:
							mTextView01.setVisibility(View.VISIBLE);
							mTextView01.setText(hotKey);
							mTextView01.setOnClickListener(mOnClickListener);
							mTextView01.setOnTouchListener(mOnTouchListener);
							setBg(mTextView01);
							break;
						case 1:
							mTextView02.setVisibility(View.VISIBLE);
							mTextView02.setText(hotKey);
							mTextView02.setOnClickListener(mOnClickListener);
							mTextView02.setOnTouchListener(mOnTouchListener);
							setBg(mTextView02);

							break;
						case 2:
							mTextView03.setVisibility(View.VISIBLE);
							mTextView03.setText(hotKey);
							mTextView03.setOnClickListener(mOnClickListener);
							mTextView03.setOnTouchListener(mOnTouchListener);
							setBg(mTextView03);

							break;
					}
				}
			}

			/**
			 * 设置背景
			 *
			 * @param textView
			 */
			public void setBg(TextView textView) {
				if (mIsSetBg) {
					// The color is picked anew each time the row is bound, so a tag can change
					// color when scrolled back into view.
					int s = new Random().nextInt(colors.length);
					String[] colStrings = colors[s].split(",");
					// Alpha 0x7f is 127 of 255, so every color is drawn about half transparent.
					textView.setBackgroundColor(Color.argb(0x7f, Integer.parseInt(colStrings[0]), Integer.parseInt(colStrings[1]), Integer.parseInt(colStrings[2])));
					// Stores the chosen "r,g,b" string so the touch listener can restore this
					// exact color after a press.
					textView.setTag(colors[s]);
				}
			}
		}
	}

	/**
	 * 设置热搜关键词点击事件
	 */
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSearchFragment != null) {
				TextView textView = (TextView) view;
				mSearchFragment.search(textView.getText().toString().trim());
			}
		}
	};

	/**
	 * 设置热搜关键词触摸事件
	 */
	public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(Color.parseColor("#7a7b7c"));
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				String[] colStrings = ((String)v.getTag()).split(",");
				v.setBackgroundColor(Color.argb(0x7f, Integer.parseInt(colStrings[0]), Integer.parseInt(colStrings[1]), Integer.parseInt(colStrings[2])));
			}
			// Returning false leaves the event unconsumed, so the click listener still runs and
			// starts the search.
			return false;
		}
	};

	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}
	};


	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds
	 * HotKeys; the network callback uses it to update the list there.
	 */
	public Handler mHandler = new Handler() {
	};


	/**
	 * 保存热搜关键字
	 * @param keys
	 */
	private void saveHotKeysTolocal(List<String> keys) {
		StringBuffer sb = new StringBuffer();
		for (String s : keys) {
			sb.append(s).append("_");
		}
		// Drops the trailing "_": keywords a and b give "a_b_", which becomes "a_b". This relies
		// on a non-empty list, which the only caller ensures.
		sb.delete(sb.length()-1, sb.length());
		SPHelper.newInstance().setHotKeys(sb.toString());
	}

}
