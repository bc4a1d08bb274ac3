/*
 * Shows a full-screen, title-less pager of four guide images with a start button that appears only
 * on the last page. On a normal launch, start marks the guide as seen in UserData and opens
 * MainActivity, and Back is not passed on. When launched with KEY_IS_FROM_ABOUT true, start only
 * closes the screen and Back works normally. The pager's adapter serves the ImageViews built once
 * in onCreate from mGuideResouce.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.para.UserData;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity
{
	/**
	 * Array order is page order, and its length sets both the page count and which page is last.
	 */
	private final int[]			mGuideResouce		= { R.drawable.icon_guide01, R.drawable.icon_guide02,
															R.drawable.icon_guide03, R.drawable.icon_guide04 };
	public ViewPager			mViewPager;
	private List<View>			mViews;
	private Button				mBtnStart;

	public static final String	KEY_IS_FROM_ABOUT	= "is_from_about";
	public boolean				mIsFromAboutSplash	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, which is why the window is set
		// up first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.guide);
		// Defaults to false, so a launch without the extra is treated as the first-run guide.
		mIsFromAboutSplash = getIntent().getBooleanExtra(KEY_IS_FROM_ABOUT, false);
		mBtnStart = (Button) findViewById(R.id.btnStart);
		mViewPager = (ViewPager) findViewById(R.id.guide_viewpager);

		mViews = new ArrayList<View>();
		for (int i = 0; i < mGuideResouce.length; i++)
		{
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setBackgroundResource(mGuideResouce[i]);
			mViews.add(imageView);
		}
		mViewPager.setAdapter(new ViewPagerAdapter());
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mBtnStart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the first-run guide records that the guide was shown and opens the main
				// screen; from the about screen it just closes.
				if (!mIsFromAboutSplash)
				{
					UserData.getInstence().setShowedNewUserGuide(true);
					Intent it = new Intent(GuideActivity.this, MainActivity.class);
					startActivity(it);
				}
				finish();
			}
		});
	}

	public ViewPager.OnPageChangeListener	mOnPageChangeListener	= new ViewPager.OnPageChangeListener()
														{
															@Override
															public void onPageSelected(int position)
															{
																// With four images, position 3 shows the start
																// button and positions 0 to 2 hide it.
																if (position == mGuideResouce.length - 1)
																{
																	mBtnStart.setVisibility(View.VISIBLE);
																} else
																{
																	mBtnStart.setVisibility(View.GONE);
																}
															}

															@Override
															public void onPageScrolled(int arg0, float arg1, int arg2)
															{

															}

															@Override
															public void onPageScrollStateChanged(int arg0)
															{

															}

														};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mIsFromAboutSplash)
			{
				return super.onKeyDown(keyCode, event);
			} else
			{
				// Back is not passed to super on a normal launch, so the default back handling is
				// skipped and the start button is the way out.
				return false;
			}
		} else
		{
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Pages are the prebuilt views in mViews; each is added to the pager when instantiated and
	 * removed when destroyed, and the view itself serves as the page's key object.
	 */
	public class ViewPagerAdapter extends PagerAdapter
	{
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(mViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0)
		{
		}

		@Override
		public int getCount()
		{
			// Zero pages if the views were not built.
			return mViews != null ? mViews.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(mViews.get(position), 0);
			return mViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// A page matches only its own view, since instantiateItem returns the view as the key.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}

		@Override
		public Parcelable saveState()
		{
			// No pager state is saved, so nothing is restored either.
			return null;
		}

		@Override
		public void startUpdate(View arg0)
		{
		}

	}
}
