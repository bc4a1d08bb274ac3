/*
 * Shows seven fixed sleep-timer choices in minutes and lets the user pick one. onCreate builds the
 * header and rows, then reads the sleep_time extra; when that extra is present, it marks the
 * matching row and switches the screen into result mode. Each row's tag carries its minutes and
 * index. The shared click listener parses that tag to move the check mark. It then either returns
 * the choice to the caller or opens SleepTimerActivity with it, and finishes.
 */
package com.fennelin.music.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.widget.Header;

public class SettingSleepTimeActivity extends BaseActivity {
	public static final String SLEEP_TIME = "sleep_time";
	public Header mHeader;
	/**
	 * Choices in minutes. Index i is bound to row reTime0(i+1) and check image image0(i+1), so
	 * reordering or resizing this array means changing initUI and changeImageState to match.
	 */
	public int[] mSleepTimes = { 5, 10, 15, 20, 30, 60, 120 };
	private View reTime01;
	private View reTime02;
	private View reTime03;
	private View reTime04;
	private View reTime05;
	private View reTime06;
	private View reTime07;
	private ImageView image01;
	private ImageView image02;
	private ImageView image03;
	private ImageView image04;
	private ImageView image05;
	private ImageView image06;
	private ImageView image07;
	public int mCurrentSleepTime = 0;
	public int mCurrentSleepPosition = -1;
	/**
	 * True when the screen was opened with a sleep_time extra. The click listener then returns the
	 * choice through setResult instead of starting SleepTimerActivity.
	 */
	public boolean mIsBackData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sleep_time);
		initHeader();
		initUI();
		// -1 is the default when the extra is absent. A value not found in mSleepTimes still turns
		// on result mode but leaves the check images untouched.
		mCurrentSleepTime = getIntent().getIntExtra(SLEEP_TIME, -1);
		if (mCurrentSleepTime != -1) {
			for (int i = 0; i < mSleepTimes.length; i++) {
				if (mCurrentSleepTime == mSleepTimes[i]) {
					changeImageState(i);
				}
			}
			mIsBackData = true;
		}
	}

	public void initHeader() {
		mHeader = (Header) findViewById(R.id.header);
		if (mHeader != null) {
			mHeader.setTitle("定时关闭", false);
			mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
			mHeader.removeRightBtn();
		}
	}

	public void initUI() {
		reTime01 = findViewById(R.id.reTime01);
		reTime02 = findViewById(R.id.reTime02);
		reTime03 = findViewById(R.id.reTime03);
		reTime04 = findViewById(R.id.reTime04);
		reTime05 = findViewById(R.id.reTime05);
		reTime06 = findViewById(R.id.reTime06);
		reTime07 = findViewById(R.id.reTime07);
		// Tags are built from mSleepTimes, so row and value stay in step; for the third row this
		// gives "15_2", which the click listener reads back as 15 minutes and index 2.
		reTime01.setTag(mSleepTimes[0] + "_" + 0);
		reTime02.setTag(mSleepTimes[1] + "_" + 1);
		reTime03.setTag(mSleepTimes[2] + "_" + 2);
		reTime04.setTag(mSleepTimes[3] + "_" + 3);
		reTime05.setTag(mSleepTimes[4] + "_" + 4);
		reTime06.setTag(mSleepTimes[5] + "_" + 5);
		reTime07.setTag(mSleepTimes[6] + "_" + 6);
		image01 = (ImageView) findViewById(R.id.image01);
		image02 = (ImageView) findViewById(R.id.image02);
		image03 = (ImageView) findViewById(R.id.image03);
		image04 = (ImageView) findViewById(R.id.image04);
		image05 = (ImageView) findViewById(R.id.image05);
		image06 = (ImageView) findViewById(R.id.image06);
		image07 = (ImageView) findViewById(R.id.image07);
		reTime01.setOnClickListener(mOnClickListener);
		reTime02.setOnClickListener(mOnClickListener);
		reTime03.setOnClickListener(mOnClickListener);
		reTime04.setOnClickListener(mOnClickListener);
		reTime05.setOnClickListener(mOnClickListener);
		reTime06.setOnClickListener(mOnClickListener);
		reTime07.setOnClickListener(mOnClickListener);
	}

	// Tag format is "<minutes>_<position>"
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Element 1 is the row position used to move the check mark and element 0 is the
			// minutes; for "60_5" this shows image06 and stores 60.
			String []datas = ((String)(v.getTag())).split("_") ;
			changeImageState(Integer.parseInt(datas[1]));
			mCurrentSleepTime = Integer.parseInt(datas[0]);
			if(mIsBackData){
				Intent intent = new Intent();
				intent.putExtra(SLEEP_TIME, mCurrentSleepTime);
				setResult(RESULT_OK, intent);
			}else{
				Intent intent = new Intent(SettingSleepTimeActivity.this,SleepTimerActivity.class);
				intent.putExtra(SLEEP_TIME, mCurrentSleepTime);
				startActivity(intent);
			}
			// Finishes in both modes, so the picker closes right after a single choice.
			finish();
		}
	};

	public void changeImageState(int position) {
		// Hiding all seven first keeps at most one check visible; a position outside 0..6 leaves
		// none shown.
		image01.setVisibility(View.GONE);
		image02.setVisibility(View.GONE);
		image03.setVisibility(View.GONE);
		image04.setVisibility(View.GONE);
		image05.setVisibility(View.GONE);
		image06.setVisibility(View.GONE);
		image07.setVisibility(View.GONE);
		switch (position) {
		case 0:
			image01.setVisibility(View.VISIBLE);
			break;
		case 1:
			image02.setVisibility(View.VISIBLE);
			break;
		case 2:
			image03.setVisibility(View.VISIBLE);
			break;
		case 3:
			image04.setVisibility(View.VISIBLE);
			break;
		case 4:
			image05.setVisibility(View.VISIBLE);
			break;
		case 5:
			image06.setVisibility(View.VISIBLE);
			break;
		case 6:
			image07.setVisibility(View.VISIBLE);
			break;
		}
	}

}
