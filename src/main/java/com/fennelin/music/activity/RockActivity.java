/*
 * Runs a shake-to-match screen: a shake sends one request for a random user's local songs, swings
 * the image back and forth while waiting, and opens the result screen on success. mIsShake gates
 * shakes so that a new request goes out only after the previous one has answered. The shake
 * listener and the response listener start and stop the swing through mIsSwinging. onResume and
 * onPause open and close the gate, and the answer is handled through mHandler, which resets the
 * tip text and stops the swing for every outcome.
 */
package com.fennelin.music.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennelin.music.BaseActivity;
import com.fennelin.music.R;
import com.fennelin.music.api.KeyConstants;
import com.fennelin.music.api.SimilarHttpApi;
import com.fennelin.music.bean.LocalSongSimilar;
import com.fennelin.music.utils.ShakeListener;
import com.fennelin.music.utils.UserUtils;
import com.fennelin.music.widget.Header;
import com.encore.libs.http.OnRequestListener;
import com.umeng.analytics.MobclickAgent;

/**
 * 摇一摇
 */
public class RockActivity extends BaseActivity {
    Animation animation;
    public ShakeListener mShakeListener;
    /**
     * Swing amplitude in degrees; once started, the swing alternates between +30 and -30.
     */
    public int mDefaultDegress = 30;
    public int mFromDegrees = 0;
    public int mToDegrees = 0;
    public boolean isCallBack = false;
    public ImageView imageView = null;
    /**
     * Allows one match request at a time. It is cleared on shake and set again on any response
     * that comes while resumed, or on resume; it is false while paused.
     */
    private boolean mIsShake = true;
    private boolean mIsPaused = false;
    private TextView mTvTips;
    private Handler mHandler = new Handler();
    /**
     * The shake request always asks for page 1 with 8 items; the result screen uses the same page
     * size and requests later pages itself.
     */
    private int mPageNum = 1;
    private int mPageSize = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rock_layout);
        mTvTips = (TextView) findViewById(R.id.tvTips);
        mShakeListener = new ShakeListener(this);
        mShakeListener.setOnShakeListener(mListener);
        initAnimation();
        initHeader();
        // Clears any animation attached to the image so it starts at rest.
        imageView.setAnimation(null);
    }

    /**
     * 初始化页面动画及其view
     */
    public void initAnimation() {
        imageView = (ImageView) findViewById(R.id.imageView);
        // The layout listener does nothing; the pivot is instead read from the view's size each
        // time getAnimation runs.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            }
        });
    }

    /**
     * 摇动监听器
     */
    public ShakeListener.OnShakeListener mListener = new ShakeListener.OnShakeListener() {
        public void onShake() {
            if (mIsShake) {
                Log.i("rock", "晃动手机!");
                mIsShake = false;
                // Asks for the first page of 8 songs for the current user's id from UserUtils.
                SimilarHttpApi.randomUserLocalSongs(RockActivity.this, mOnRequestListener, mPageSize, mPageNum, UserUtils.getUserInfo(RockActivity.this, false).getUserId());
                mIsSwinging = true;
                // Each shake starts the swing from rest, turning 0 to 30 degrees; onAnimationEnd
                // then alternates the direction.
                mFromDegrees = 0;
                mToDegrees = mDefaultDegress;
                animation = getAnimation(mFromDegrees, mToDegrees);
                if (animation != null) {
                    imageView.startAnimation(animation);
                }
                mTvTips.setText("正在寻找知音");
            }
        }
    };
    private boolean mIsSwinging = false;

    /**
     * 以ImageView中心为轴创建旋转动画，ImageView为空时返回null
     */
    public Animation getAnimation(int fromDegress, int toDegress) {
        if (imageView != null) {
            // The pivot is the image centre in pixels, taken from its current size, so a view not
            // yet laid out (width 0) would rotate about its top-left corner.
            RotateAnimation rotateAnimation = new RotateAnimation(fromDegress, toDegress, imageView.getWidth() / 2, imageView.getHeight() / 2);
            // Fill-after holds the image at the end angle between chained animations. Each 500 ms
            // animation reports its end to mAnimationListener, which starts the next.
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(500L);
            rotateAnimation.setAnimationListener(mAnimationListener);
            return rotateAnimation;
        } else {
            return null;
        }
    }

    /**
     * 动画监听器
     */
    public Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // Chaining continues only until a response clears mIsSwinging.
            if (mIsSwinging) {
                // Trace: after 0 to 30 ends, mToDegrees is 30, so the next runs 30 to -30; when
                // that ends, mToDegrees is -30, giving -30 to 30, and so on.
                if (mToDegrees == mDefaultDegress) {
                    mToDegrees = mToDegrees - 2 * mToDegrees;
                    mFromDegrees = mDefaultDegress;
                } else if (mToDegrees < 0) {
                    mFromDegrees = mToDegrees;
                    mToDegrees = mDefaultDegress;
                }
                Animation rotateAnimation = getAnimation(mFromDegrees, mToDegrees);
                if (rotateAnimation != null) {
                    imageView.startAnimation(rotateAnimation);
                }
            }
        }
    };
    OnRequestListener mOnRequestListener = new OnRequestListener() {
        @Override
        public void onResponse(final String url, final int state, final Object result, int type) {
            // Reset for every outcome, failure included, so the user can shake again; while paused,
            // resume does it.
            mIsShake = !mIsPaused;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // For every outcome, the swing is stopped so onAnimationEnd no longer chains,
                    // and the current animation is cleared and canceled.
                    mTvTips.setText("摇一摇，找到品味相同的人");
                    mIsSwinging = false;
                    imageView.setAnimation(null);
                    if (animation != null) {
                        animation.cancel();
                    }
                    // On success, the result is cast to LocalSongSimilar and passed to the result
                    // screen, and a Umeng event is logged; failures only reset the screen.
                    if (state == 1 && result != null) {
                        LocalSongSimilar mLocalSongSimilar = (LocalSongSimilar) result;
                        RockResultActivity.startActivity(RockActivity.this, mLocalSongSimilar);
                        MobclickAgent.onEvent(RockActivity.this, KeyConstants.Umeng.umeng_rock_num);
                    }
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Resuming always reopens the shake gate, whatever request may still be outstanding.
        isCallBack = false;
        mIsPaused = false;
        mIsShake = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, shakes are ignored; a response arriving meanwhile keeps the gate closed
        // because mIsPaused is true.
        mIsPaused = true;
        mIsShake = false;
    }

    public void initHeader() {
        Header mHeader = (Header) findViewById(R.id.header);
        if (mHeader != null) {
            mHeader.setTitle("找知音", false);
            mHeader.setLeftBtn(R.drawable.back_selector, new OnBackClickListener());
            setRightBtn(mHeader.getRightBtn());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shake listener that onCreate created.
        if (mShakeListener != null) {
            mShakeListener.stop();
        }
    }
}
