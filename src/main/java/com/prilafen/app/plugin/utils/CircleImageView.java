/*
 * Draws a filled circle of the set radius and colour centred in the view, and can blink it. flash
 * schedules mBlink on the view's message queue, while show and hide cancel any pending step before
 * setting visibility, so a queued step cannot undo them.
 */
package com.prilafen.app.plugin.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The eraser size inspector: a filled circle of the pen's radius.
 */
public class CircleImageView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private int mInterval;
    private int mStepsLeft;

    private final Runnable mBlink = new Runnable() {
        public void run() {
            // Hidden on odd steps, so the last one leaves it hidden.
            setVisibility(mStepsLeft % 2 == 0 ? VISIBLE : GONE);
            if (--mStepsLeft > 0) {
                postDelayed(this, mInterval);
            }
        }
    };

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void show() {
        removeCallbacks(mBlink);
        setVisibility(VISIBLE);
    }

    public void hide() {
        removeCallbacks(mBlink);
        setVisibility(GONE);
    }

    public void flash(int times, int intervalMs) {
        removeCallbacks(mBlink);
        mStepsLeft = times * 2;
        mInterval = intervalMs;
        // The first step runs at once on the caller's thread; times 0 just shows the view and
        // stops.
        mBlink.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mRadius, mPaint);
    }
}
