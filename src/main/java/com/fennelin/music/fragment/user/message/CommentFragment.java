package com.fennelin.music.fragment.user.message;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fennelin.music.R;
import com.fennelin.music.activity.SendReplyActivity;
import com.fennelin.music.activity.SongMenuDetailActivity;
import com.fennelin.music.adapter.CommentAdapter;
import com.fennelin.music.api.MessageHttpApi;
import com.fennelin.music.bean.AppMessage;
import com.fennelin.music.bean.UserInfo;
import com.fennelin.music.fragment.BaseFragment;
import com.fennelin.music.net.NetCache;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.PopWindowUtil;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.listview.XListView;
import com.encore.libs.http.OnRequestListener;
import com.encore.libs.imagecache.ImageCache;
import com.encore.libs.imagecache.ImageFetcher;

import java.io.IOException;
import java.util.List;

public class CommentFragment extends BaseFragment {

	public static final String KEY_SINGER_ITEM = "singerItem";
	public static final int TAG_REFRESH_DATA = 0;

	private XListView mListView;
	private CommentAdapter mCommentAdapter;	
	private boolean isShowErrorView = true;
	private int mPageNum = 1, mPageSize = 8;
	private ImageFetcher mImageFetcher;
	private List<AppMessage> mAppMessages;

	public CommentFragment() {
		super();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_singer, null);
		initUI(view);
		initImageLoad();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mImageFetcher != null && mCommentAdapter != null){
			mImageFetcher.setExitTasksEarly(false);
			mCommentAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mImageFetcher != null){
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mImageFetcher != null){
			mImageFetcher.closeCache();
		}
	}
	
	/**
	 * 初始化图片下载器
	 */
	public void initImageLoad() {
		if (mImageFetcher == null) {
			int mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.singer_image_thumbnail_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),"images");
			cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
			cacheParams.setMemCacheSizePercent(0.25f);
			mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
			mImageFetcher.setLoadingImage(R.drawable.icon_online_default);
			mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),cacheParams);
		}
	}
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData(null);
	}
	
	public void initUI(View view){
		mListView = (XListView)view.findViewById(R.id.listView);
		mListView.setHeaderDividersEnabled(false);
		mListView.addFooterView(getFooterView());//设置底部加载页面
		mListView.setDividerHeight(0);
		mListView.setXListViewListener(mIXListViewListener);
		mListView.setPullLoadEnable(true);
		setOnRefreshClickListener(mOnRefreshClickListener);
	}
	
	/**
	 * 初始化评论消息数据
	 * 
	 * @param appMessages
	 */
	public void initData(List<AppMessage> appMessages) {
		if (mCommentAdapter == null) {
			mCommentAdapter = new CommentAdapter(this);
		}
		if(mListView.getAdapter() == null){
			mListView.setAdapter(mCommentAdapter);
		}
		if (appMessages != null && appMessages.size() != 0) { 
			refreshtDatas(appMessages);
		} else {
			UserInfo userInfo = UserUtils.getUserInfo(getActivity(),false);
			if(userInfo != null){
				String url = CommonUtils.getNewCommentMessagesUrl(getActivity(), userInfo.getUserId(), mPageNum, mPageSize);
				List<AppMessage> cacheAppMessages=(List<AppMessage>) NetCache.readCache(url);
				refreshtDatas(cacheAppMessages);
				if(cacheAppMessages == null || cacheAppMessages.size() == 0){
					if(setErrorVisibility(getView(), mListView, null)){
						setLoadingProgressAnimation(getView());
						setLoadingViewVisibility(true, getView(), mListView);
					}
				}else{
					isShowErrorView = false;
				}
				MessageHttpApi.requestsNewMessage(getActivity(), url, mOnRequestListener);
			}
		}
	}

	/**
	 * 刷新评论消息数据
	 * 
	 * @param appMessages
	 */
	public void refreshtDatas(List<AppMessage> appMessages) {
		Message msg = new Message();
		msg.what = TAG_REFRESH_DATA;
		msg.obj = appMessages;
		mHandler.sendMessage(msg);
	}

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TAG_REFRESH_DATA:
				if (msg.obj != null) {
					if (mPageNum == 1) {
						mAppMessages = (List<AppMessage>) msg.obj;
					} else {
						mAppMessages.addAll((List<AppMessage>) msg.obj);
					}
					mCommentAdapter.setDatas(mAppMessages);
					mCommentAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 滚动监听
	 */
	public AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 快速滚动的时候禁止加载图片
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				mImageFetcher.setPauseWork(true);
			} else {
				mImageFetcher.setPauseWork(false);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
	
	/**
	 * 将消息标记为已读
	 */
	public void updateMessageToAlreadyRead(List<AppMessage> appMessages){
		StringBuffer msgIds = new StringBuffer();
		for (AppMessage appMessage : appMessages) {
			msgIds.append(appMessage.getMessageId()).append(",");
		}
		if(msgIds.length() > 0){
			msgIds.deleteCharAt(msgIds.length()-1);
		}
		MessageHttpApi.requestsUpdateMessageToAlreadyRead(getActivity(), UserUtils.getUserInfo(getActivity(),false).getUserId(),
				msgIds.toString(), null);
	}
	
	
	private OnRefreshClickListener mOnRefreshClickListener =  new OnRefreshClickListener() {
		
		@Override
		public void onClick() {
			initData(null);
		}
	};
	
	public OnRequestListener mOnRequestListener = new OnRequestListener() {

		@Override
		public void onResponse(final String url, final int state, final Object result, int event) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (!isAdded())
						return;
					setLoadingViewVisibility(false, getView(), mListView);
					if (state == 1 && result != null) {
						List<AppMessage> appMessages =JSON.parseObject((String) result, new TypeReference<List<AppMessage>>() {}); 
						if (appMessages != null && appMessages.size() != 0) {
							refreshtDatas(appMessages);
							try {
								NetCache.saveCache(appMessages, url);
							} catch (IOException e) {
								e.printStackTrace();
							}
							updateMessageToAlreadyRead(appMessages);
							if(appMessages.size() < mPageSize){
								mListView.setPullLoadEnable(false);
							}
						} else {
							if(mPageNum == 1){
								setNotDataVisibility(getView(), mListView);
							}
							mListView.setPullLoadEnable(false);
						}
					} else if (state == 2 && isShowErrorView) {
						setErrorVisibility(getView(), mListView, getString(R.string.time_out));
						mListView.setPullLoadEnable(false);
					} else {
						if (isShowErrorView) {
							setErrorVisibility(getView(), mListView, getString(R.string.request_fail));
						}
						mListView.setPullLoadEnable(false);
					}
				}
			});
		}
	};

	public XListView.IXListViewListener mIXListViewListener = new XListView.IXListViewListener() {

		@Override
		public void onRefresh() {
			

		}

		@Override
		public void onLoadMore() {
			UserInfo userInfo = UserUtils.getUserInfo(getActivity(),false);
			if(userInfo != null){
				mPageNum++;
				String url = CommonUtils.getNewCommentMessagesUrl(getActivity(), userInfo.getUserId(), mPageNum, mPageSize);
				MessageHttpApi.requestsNewMessage(getActivity(), url, mOnRequestListener);
			}
		}
	};
	
	
	public void showOperateWindows(final AppMessage appMessage) {
		int yPos =getActivity().getWindow().getDecorView().getHeight();
		final PopWindowUtil mBottomPopWindowUtil = new PopWindowUtil();
		View mOperateView = mBottomPopWindowUtil.initView(getActivity(),
				R.layout.fragment_comment_bottom_operate);
		final PopupWindow mOperatePopupWindow = mBottomPopWindowUtil
				.showMenuPopupWindow(mOperateView, null, getActivity()
						.findViewById(R.id.liContent),
						R.style.PopupAnimationBottom, yPos);
		Button mBtnOK = (Button) mOperateView.findViewById(R.id.btnOk);
		Button mBtnCancel = (Button) mOperateView.findViewById(R.id.btnCancel);
		Button mBtnPeply = (Button) mOperateView.findViewById(R.id.btnPeply);
		mBtnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOperatePopupWindow.dismiss();
				SongMenuDetailActivity.startActivity(getActivity(),appMessage.getSongmenuId());
			}
		});
		mBtnPeply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOperatePopupWindow.dismiss();
				SendReplyActivity.startActivity(getActivity(),appMessage);
			}
		});
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOperatePopupWindow.dismiss();
			}
		});
	}
}
