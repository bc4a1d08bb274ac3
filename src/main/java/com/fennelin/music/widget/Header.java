package com.fennelin.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennelin.music.R;

/**
 * The title bar of every screen (layout header): a left button, the title and a right button.
 * Both buttons start hidden; each shows once it is set. The views keep the ids left, title and
 * right, which the screens' click handlers switch on.
 */
public class Header extends FrameLayout {

	private ImageButton mLeftBtn;
	private TextView mTitle;
	private Button mRightBtn;

	public Header(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.header, this, true);
		mLeftBtn = (ImageButton) findViewById(R.id.left);
		mTitle = (TextView) findViewById(R.id.title);
		mRightBtn = (Button) findViewById(R.id.right);
	}

	/**
	 * Sets the title text. With showArrow a small arrow at the title's right tells that tapping the
	 * title opens a menu (the caller sets the click listener through getTitleView).
	 */
	public void setTitle(String title, boolean showArrow) {
		mTitle.setText(title);
		mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, showArrow ? R.drawable.icon_title_arrow : 0, 0);
	}

	public View getTitleView() {
		return mTitle;
	}

	public void setLeftBtn(int drawableRes, View.OnClickListener listener) {
		if (drawableRes != 0) {
			mLeftBtn.setBackgroundResource(drawableRes);
		}
		mLeftBtn.setOnClickListener(listener);
		mLeftBtn.setVisibility(View.VISIBLE);
	}

	public void removeLeftBtn() {
		mLeftBtn.setOnClickListener(null);
		mLeftBtn.setVisibility(View.GONE);
	}

	/**
	 * A text button at the right (e.g. 保存, 提交) with the given background.
	 */
	public void setRightBtn(int drawableRes, String text, View.OnClickListener listener) {
		if (drawableRes != 0) {
			mRightBtn.setBackgroundResource(drawableRes);
		}
		mRightBtn.setText(text == null ? "" : text);
		mRightBtn.setOnClickListener(listener);
		mRightBtn.setVisibility(View.VISIBLE);
	}

	public void removeRightBtn() {
		mRightBtn.setOnClickListener(null);
		mRightBtn.setVisibility(View.GONE);
	}

	/**
	 * Shows the right button and returns it. The screens hand it to BaseActivity.setRightBtn(View),
	 * which draws the play state on its background.
	 */
	public View getRightBtn() {
		mRightBtn.setVisibility(View.VISIBLE);
		return mRightBtn;
	}
}
