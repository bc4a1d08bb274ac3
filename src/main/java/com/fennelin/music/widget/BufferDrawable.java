/*
 * Draws a buffering bar from a BitSet in which each set bit marks one buffered segment out of
 * mLength equal segments across the bounds. The caller hands over the bits and the count through
 * setBufferField. Then draw paints each run of set bits as one gradient rectangle inside a rounded
 * clip. resetBufferField makes only the next draw paint the bounds transparent and skip the bits.
 */
package com.fennelin.music.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.util.BitSet;

/**
 * 还原音频文件缓冲状态的对象
 */
public class BufferDrawable extends Drawable {
    public static final String TAG = "BufferDrawable";

    private BitSet mBufferField;
    private int mLength;

    /**
     * One-shot flag that resetBufferField sets and the draw that honours it clears.
     */
    private boolean mIsClear = false;
    private Paint mPaint;
    private float splitWidth;
    private Rect rect;
    private float corners;
    /**
     * Opaque three-colour gradient used for buffered runs; MIRROR repeats it beyond its 100-pixel
     * diagonal span.
     */
    private Shader mShader = new LinearGradient(0F, 0F, 100.0F, 100.0F, new int[]{
            0xff9D9D9D, 0xffA1A1A1, 0xffB1B1B1}, null, Shader.TileMode.MIRROR);
    private Shader  mShaderTrans = new LinearGradient(0F, 0F, 100.0F, 100.0F, new int[]{
            0x00FFFFFF, 0x00FFFFFF,0x00FFFFFF}, null, Shader.TileMode.MIRROR);

    public BufferDrawable(Rect bonuds) {
        mPaint = new Paint();
        mPaint.setShader(mShader);
        setBounds(bonuds);
    }

    public BitSet getBufferField() {
        return mBufferField;
    }

    public void setBufferField(BitSet mBufferField, int mLength) {
        this.mBufferField = mBufferField;
        this.mLength = mLength;
    }

    public void resetBufferField() {
        mIsClear = true;
    }

    public Paint getPaint() {
        return mPaint;
    }

    public void setPaint(Paint paint) {
        if (paint != null) {
            this.mPaint = paint;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The clearing draw swaps in the shader whose colours all have zero alpha; the normal path
        // sets mShader back before painting runs.
        if (mIsClear) {
            mPaint.setShader(mShaderTrans);
            canvas.save();
            canvas.drawRect(getBounds(),mPaint);
            canvas.restore();
            mIsClear = false;
            return;
        }

        // Nothing is drawn until a segment is buffered. BitSet.length() is the highest set bit
        // plus one.
        if (mBufferField == null || mLength <= 0 || mBufferField.isEmpty()) {
            return;
        }
        int mFirstBufferLength = mBufferField.length();

        // Bounds and segment width are cached on the first draw that gets here and reused
        // afterwards; for example, width 112 and mLength 10 give (112 - 12) / 10 = 10 pixels per
        // segment.
        if (rect == null) {
            rect = getBounds();
            splitWidth = (rect.width() - 12.0F) / mLength;
        }

        RectF mBufferRect = new RectF();
        mBufferRect.left = 0;
        mBufferRect.right = 0;
        mBufferRect.top = rect.top;
        mBufferRect.bottom = rect.bottom;
        canvas.save();
        canvas.translate(0, 0);
        //设置圆角 画布
        RectF rectF1 = new RectF(rect) ;
		Path path = new Path();
		path.addRoundRect(rectF1, corners, corners, Path.Direction.CW);
		// The clip is a rounded rect of radius corners, which is 0 unless setCorners was called,
		// so it rounds the ends of runs that touch the edges.
		canvas.clipPath(path);
		//渲染
		mPaint.setShader(mShader);
        // Set bits widen the current run, which is drawn at the last set bit or the bar's end; the
        // first clear bit after a run draws it and starts the next run after that clear segment.
        for (int i = 0; i < mLength; i++) {
            if (mBufferField.get(i)) {
                mBufferRect.right += splitWidth;
                if (i == mFirstBufferLength - 1 || i == mLength - 1) {
                    canvas.drawRect(mBufferRect, mPaint);
                }
            } else {
                // Example with splitWidth 10 and bits 0, 1 and 3 set: indexes 0 and 1 grow the run
                // to [0, 20]; index 2 draws it and moves left to 30; index 3 grows it to [30, 40]
                // and draws it as the last set bit.
                if ((i-1) >= 0 && mBufferField.get(i - 1)) {
                    canvas.drawRect(mBufferRect, mPaint);
                    mBufferRect.left = mBufferRect.right + splitWidth;
                    mBufferRect.right = mBufferRect.left;
                } else {
                    // A clear bit after a clear bit only moves the empty run one segment to the
                    // right.
                    mBufferRect.left += splitWidth;
                    mBufferRect.right = mBufferRect.left;
                }
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setCorners(float corners) {
        this.corners = corners;
    }
}
