/*
 * Base class for the app's fragments with shared helpers. Child fragments are placed in
 * R.id.container through the child FragmentManager. Error, loading and no-data states are toggled
 * inside a given layout. A popup menu and a "load more" footer are built lazily. Online playback
 * is started from a song list. The refresh button in the error layout forwards clicks to the
 * listener set by setOnRefreshClickListener. Header access goes through the host MainActivity.
 */
package com.fennelin.music.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.activity.PlayActivity;
import com.fennelin.music.adapter.PopupWindowAdapter;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.bean.OlSongVO;
import com.fennelin.music.para.Env;
import com.fennelin.music.play.PlayLogicManager;
import com.fennelin.music.utils.CommonUtils;
import com.fennelin.music.utils.SearchImage;
import com.fennelin.music.widget.Header;
import com.encore.libs.utils.Log;
import com.encore.libs.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmnet基类,处理公共模块
 * 
 */
public class BaseFragment extends Fragment {
	public static final String IMAGE_CACHE_DIR = "images";
	// 第一次进入activity，初始化数据
	public static final int TAG_INIT_DATA = 0;

	/**
	 * Cached by getHeaderView; stays null if the host is not a MainActivity.
	 */
	public Header mHeader = null;

	/**
	 * Bound to the Looper of the thread that constructs the fragment, for subclasses to post work
	 * on.
	 */
	protected Handler mHandler = new Handler();

	// 刷新回调
	private OnRefreshClickListener mOnRefreshClickListener;

	private PopupWindow mPopupWindow;
	// 菜单点击事件
	private AdapterView.OnItemClickListener mOnItemClickListener;

	// 进度条动画
	private Animation mProgressAnimation;
	// 点击刷新按钮
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		// Shared by setErrorVisibility and setNotDataVisibility; only the refresh button id is
		// acted on, and a missing refresh listener makes the click a no-op.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnRefresh:
				if (null != mOnRefreshClickListener) {
					mOnRefreshClickListener.onClick();
				}
				break;
			}
		}
	};

	/**
	 * Fragment入栈之后的返回回调
	 */
	private OnBackStatckListener mOnBackStatckListener = null;

	// 在线歌曲加载footer项
	private View mFooterView = null;
	// 加载更多的itemView
	private View mMoreItemView = null;

	public interface OnBackStatckListener {
		public void onBack();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	};

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	};

	/**
	 * When there is no MainActivity host, the previously cached header (possibly null) is returned
	 * unchanged.
	 */
	public Header getHeaderView() {
		MainActivity activity = getMainActivity();
		if (null != activity) {
			mHeader = activity.getHeadView();
		}
		return mHeader;
	}

	/**
	 * 获取Activity对象
	 * 
	 * @return
	 */
	public MainActivity getMainActivity() {
		// Null when the host activity is not a MainActivity (SearchActivity hosts SearchFragment).
		return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
	}

	// {{将Fragment加到栈当中

	/**
	 * 获取fragment的容器id
	 * 
	 * @return
	 */
	public int getContainerViewID() {
		// Subclasses override this to place child fragments in a different container view.
		return R.id.container;
	}

	/**
	 * 添加Fragment到容器中，不入栈
	 * 
	 * @param fragment
	 * @param tag
	 */
	public void addFragmentToContainer(BaseFragment fragment, String tag, boolean isEnbaleAnimtion) {
		// Delegates with isAddTobackStack = false, so the child is never put on the back stack.
		addFragmentToContainer(fragment, tag, false, isEnbaleAnimtion);
	}

	/**
	 * 添加Fragment到容器中，可以设置是否入栈
	 * 
	 * @param fragment
	 * @param tag
	 * @param isAddTobackStack
	 */
	public void addFragmentToContainer(BaseFragment fragment, String tag, boolean isAddTobackStack,
			boolean isEnbaleAnimtion) {
		// When a fragment already carries this tag, it is reattached and the fragment argument is
		// ignored; only an unknown tag adds the given instance.
		Fragment f = getChildFragmentManager().findFragmentByTag(tag);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if (isAddTobackStack) {
			ft.addToBackStack(null);
		}
		if (f != null) {
			ft.attach(f);
		} else {
			ft.add(getContainerViewID(), fragment, tag);
		}

		// commit throws IllegalStateException after the host's state is saved.
		// executePendingTransactions makes the child present before this method returns, so a
		// following getStackFragment finds it.
		ft.commit();
		getChildFragmentManager().executePendingTransactions();
	}

	/**
	 * 替换Fragment
	 * 
	 * @param fragment
	 * @param isEnbaleAnimtion
	 */
	public void switchFragment(Fragment fragment, boolean isEnbaleAnimtion) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		// The animation flag only selects the standard open transition.
		if (isEnbaleAnimtion)
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		// A null fragment still commits an empty transaction.
		if (fragment != null)
			ft.replace(getContainerViewID(), fragment);
		ft.commitAllowingStateLoss();
		getChildFragmentManager().executePendingTransactions();
	}

	/**
	 * 分离Fragment
	 * 
	 * @param tag
	 */
	public void detachFragment(String tag) {
		// An unknown tag makes this a no-op. A detached fragment keeps its tag, so
		// addFragmentToContainer later reattaches it.
		Fragment f = getChildFragmentManager().findFragmentByTag(tag);

		if (f != null) {
			FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
			ft.detach(f);
			ft.commitAllowingStateLoss();
			getChildFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * 返回栈中的某一个Fragment
	 * 
	 * @param tag
	 * @return
	 */
	public Fragment getStackFragment(String tag) {
		return getChildFragmentManager().findFragmentByTag(tag);
	}

	// }}将Fragment加到栈当中

	/**
	 * 显示菜单
	 */
	public void showPopupWindow(View targetView, ArrayList<String> datas,int[] icons) {
		// The popup is built only once. The datas, icons and item listener from the first call
		// stay in use, and later arguments or listeners set afterwards are ignored.
		if (mPopupWindow == null) {
			// 获取布局文件
			View popuView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			            .inflate(R.layout.popupwindow_layout, null);
			ListView listView = (ListView) popuView.findViewById(R.id.listView);
			PopupWindowAdapter popupWindowAdapter = new PopupWindowAdapter(getActivity(), datas,icons);
			listView.setAdapter(popupWindowAdapter);
			// 创建一个PopuWidow对象
			mPopupWindow = new PopupWindow(popuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (null != mOnItemClickListener) {
				listView.setOnItemClickListener(mOnItemClickListener);
			}
		}
		// 使其聚集
		mPopupWindow.setFocusable(true);
		// 设置允许在外点击消失
		mPopupWindow.setOutsideTouchable(true);
		// A background drawable is set so the outside-touch setting can dismiss the popup.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 显示的位置为:屏幕宽度的一半-PopupWindow宽度的一半-PopupWindow的宽度
		int xPos = Env.getScreenWidth() / 2 - mPopupWindow.getWidth() / 2 - mPopupWindow.getWidth();
		// 开始显示
		mPopupWindow.showAsDropDown(targetView, xPos, 0);
	}

	public PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	/**
	 * 设置PopupWindow菜单项点击事件
	 * 
	 * @param onItemClickListener
	 */
	public void setPopupWindowItemClick(AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}
	
	/**
	 * 设置视图显示状态
	 * 
	 * @param view
	 *            包含错误提示视图的父视图
	 * @param containerView
	 *            显示内容的视图
	 * @param errorMsg
	 *            错误信息
	 * @return 是否显示的内容视图
	 */
	public boolean setErrorVisibility(View view, View containerView, String errorMsg) {
		View notNetWorkView = view.findViewById(R.id.notNetWork);
		Button btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		TextView textView = (TextView) view.findViewById(R.id.textView);
		// A null or empty message falls back to the not_network string.
		textView.setText((errorMsg != null && !errorMsg.equals("")) ? errorMsg : getString(R.string.not_network));
		btnRefresh.setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(mOnClickListener);
		boolean isShow = false;
		// Content is shown only when the network is up and errorMsg is null. An empty errorMsg ""
		// still hides the content, showing the default text as the error.
		if (NetWorkUtils.isNetworkAvailable(getActivity()) && errorMsg == null) {
			containerView.setVisibility(View.VISIBLE);
			notNetWorkView.setVisibility(View.GONE);
			isShow = true;
		} else {
			containerView.setVisibility(View.GONE);
			notNetWorkView.setVisibility(View.VISIBLE);
		}
		return isShow;
	}
	
	public void setLoadingViewVisibility(boolean isShowLoadView,View view,View containerView){
		// Does nothing unless both views are given.
		if (containerView!=null&&view!=null) {
			View loadingView = view.findViewById(R.id.loadingView);
			if (isShowLoadView) {
				Log.e("Search", "显示loadingView");
				loadingView.setVisibility(View.VISIBLE);
				containerView.setVisibility(View.GONE);
			}else {
				Log.e("Search", "隐藏loadingView");
				loadingView.setVisibility(View.GONE);
				containerView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setNotDataVisibility(View view,View containerView){
		if (view!=null&&containerView!=null) {
			View notNetWorkView = view.findViewById(R.id.notNetWork);
			Button btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
			TextView textView = (TextView) view.findViewById(R.id.textView);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			// The refresh button is hidden here, but it still carries the shared click listener.
			textView.setText("没有数据");
			imageView.setImageResource(R.drawable.icon_not_data);
			btnRefresh.setVisibility(View.GONE);
			btnRefresh.setOnClickListener(mOnClickListener);
			containerView.setVisibility(View.GONE);
			notNetWorkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 
	 * 点击刷新按钮后刷新数据回调接口
	 * 
	 */
	public interface OnRefreshClickListener {
		public void onClick();
	}

	public void setOnRefreshClickListener(OnRefreshClickListener onRefreshClickListener) {
		this.mOnRefreshClickListener = onRefreshClickListener;
	}

	/**
	 * Lets subclasses bind a back button that closes the whole host activity.
	 */
	public class OnBackClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
	}

	/**
	 * 按tag查找Activity中的容器fragment
	 * 
	 * @param fragTag
	 * @return
	 */
	public BaseFragment findContaninerFragment(final String fragTag) {
		// Searches the activity's fragment manager, not this fragment's child manager. Returns
		// null for an unknown tag, and the cast fails if the tagged fragment is not a
		// BaseFragment.
		return (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag(fragTag);
	}

	public Animation getProgressAnimation() {
		// One animation instance is loaded once and shared by every progress image this fragment
		// animates.
		if (mProgressAnimation == null) {
			mProgressAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_progress);
			mProgressAnimation.setInterpolator(new LinearInterpolator());
		}
		return mProgressAnimation;
	}

	/**
	 * 设置加载动画
	 */
	public void setLoadingProgressAnimation(View view) {
		if (view != null) {
			ImageView progress = (ImageView) view.findViewById(R.id.imgProgress);
			progress.startAnimation(getProgressAnimation());
		}
	}

	/**
	 * 设置当前Fragment入栈之后的回调函数
	 * 
	 * @param onBackStatckListener
	 */
	public void setOnBackStackListener(OnBackStatckListener onBackStatckListener) {
		mOnBackStatckListener = onBackStatckListener;
	}

	/**
	 * 当前Fragment入栈之后的回调函数
	 * 
	 * @return
	 */
	public OnBackStatckListener getOnBackStatckListener() {
		return mOnBackStatckListener;
	}

	/**
	 * 获取加载更多底部视图
	 * 
	 * @return
	 */
	public View getFooterView() {
		// The footer is inflated once without a parent. Every call disables and hides the "more"
		// item again, so fetching the footer resets it to GONE.
		if (mFooterView == null) {
			mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.more_item, null);
		}
		mMoreItemView = mFooterView.findViewById(R.id.lin_more);
		// 当前加载更多的itemView不可点击
		mMoreItemView.setEnabled(false);
		setFooterViewVisibility(View.GONE);
		return mFooterView;
	}

	/**
	 * 设置底部视图隐藏或显示
	 */
	public void setFooterViewVisibility(int visibility) {
		// Has no effect until getFooterView has run.
		if (mMoreItemView != null) {
			mMoreItemView.setVisibility(visibility);
		}
	}

	// 播放在线歌曲
	public void onOnlineMusicItemClick(List<OlSongVO> datas, int position) {
		// Without network only a toast appears, and the play queue is left untouched.
		boolean isHaveNet = CommonUtils.isHasNetwork(getActivity().getApplicationContext());
		if (!isHaveNet) {
			Toast.makeText(getActivity(), R.string.not_network, Toast.LENGTH_SHORT).show();
		} else {
			// startActivity throws IllegalStateException when the fragment is detached; that case
			// is swallowed.
			try {
				// With null datas the current queue is kept, and PlayActivity is still opened.
				if (null != datas) {
					PlayLogicManager.newInstance().setOnlineMusicInfo(datas, position);
					PlayLogicManager.newInstance().play();
				}
				Intent intent = new Intent(getActivity(), PlayActivity.class);
				// SINGLE_TOP reuses a PlayActivity already at the top of the task instead of
				// stacking another.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

				MobclickAgent.onEvent(getActivity(), KeyConstants.Umeng.umeng_play_online);

			} catch (IllegalStateException e) {
			}
		}
	}
	
	/**
	 * Shared by every call of the singer overload below; the URL overload creates its own
	 * instance.
	 */
	SearchImage searchImage = new SearchImage();
	/**
	 * The singer name is passed for both name arguments of the lookup; a null bitmap leaves the
	 * image unchanged.
	 */
	public void searchMusicLogo(String mSinger,final ImageView img) {
		searchImage.getSingerImageUrlFromNet(true, getActivity(), mSinger, mSinger, new SearchImage.onSearchPicCallBack() {
			@Override
			public void onBitmap(Bitmap bitmap, String url) {
				if (bitmap != null) {
					img.setImageBitmap(bitmap);
				}
			}
		});
	}
	
	/**
	 * A null bitmap from the callback leaves the existing image in place.
	 */
	public void searchMusicLogo(String url,String name,final ImageView imgeView) {
		SearchImage searchImage = new SearchImage();
		searchImage.getImageByUrl(name, url, new SearchImage.onSearchPicCallBack() {
			
			@Override
			public void onBitmap(Bitmap bitmap, String url) {
				if (bitmap!=null) {
					imgeView.setImageBitmap(bitmap);
				}
			}
		});
	}
	
	
}
