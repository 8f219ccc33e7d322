/*
 * Custom view that draws a full rim ring, a progress arc over it starting from the top, and
 * centred text. setProgress and setText write volatile fields and call postInvalidate, so any
 * thread may update them, while onDraw reads the fields on the UI thread.
 */
package com.obvimex.snaptales.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A wheel whose arc shows progress in degrees (0 to 360), with a short text in its middle. The
 * setters may be called from any thread.
 */
public class ProgressWheel extends View {
    private static final int RIM_COLOR = 0x66FFFFFF;
    private static final int BAR_COLOR = 0xFF33B5E5;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    private volatile int mProgress = 0;
    private volatile String mText = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths and text size are given in dp and converted by display density: 6 dp on a
        // density-2 screen draws 12 px.
        float density = getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(6 * density);
        mRimPaint.setColor(RIM_COLOR);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(6 * density);
        mBarPaint.setColor(BAR_COLOR);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int degrees) {
        // Clamped to one full turn: 400 becomes 360 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(360, degrees));
        postInvalidate();
    }

    public void setText(String text) {
        // Null is stored as empty text so onDraw always has a string to draw.
        mText = text == null ? "" : text;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width, because a stroke is centred on the oval's
        // edge; this keeps it inside the padding.
        float inset = mBarPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // Starts at -90 degrees (twelve o'clock) and sweeps clockwise by the progress.
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
        // Shifts the baseline so the glyphs sit centred. Ascent is negative, so an ascent of -13
        // and a descent of 3 put the baseline 5 px below the centre.
        float textY = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mBounds.centerX(), textY, mTextPaint);
    }
}
