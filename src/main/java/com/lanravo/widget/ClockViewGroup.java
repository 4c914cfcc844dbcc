/*
 * Two-digit flip countdown built from two ClockDigitView children that share ten cached Digit
 * pairs. decrement and setNumber split the new value into decimal digits and give each child its
 * next digit. They record in mChangingDigits the children that must flip. setProgress, driven by
 * an ObjectAnimator or called directly, passes normalized progress to those children. The children
 * are looked up on attach, so the layout must already hold two ClockDigitViews.
 */
package com.lanravo.widget;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanravo.R;

import java.util.ArrayList;
import java.util.List;

public class ClockViewGroup extends LinearLayout {
    private ObjectAnimator mAnim;

    ClockDigitView[] mDigitViews = new ClockDigitView[2];

    private float mProgress;

    private final PointF mCenter = new PointF();

    private final RectF mBounds = new RectF();

    /**
     * Starts at 30 to match the digits set up in onAttachedToWindow.
     */
    private int mCurrentValue = 30;

    ClockDigitView.Digit[] mDigits = new ClockDigitView.Digit[10];

    final List<ClockDigitView> mChangingDigits = new ArrayList<ClockDigitView>();

    public ClockViewGroup (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi (21)
    public ClockViewGroup(Context context, AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ClockViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        setClipChildren(false);
        setClipToPadding(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mDigits[0] = new ClockDigitView.Digit(R.drawable.numbers_top_0, R.drawable.numbers_bottom_0);
        mDigits[1] = new ClockDigitView.Digit(R.drawable.numbers_top_1, R.drawable.numbers_bottom_1);
        mDigits[2] = new ClockDigitView.Digit(R.drawable.numbers_top_2, R.drawable.numbers_bottom_2);
        mDigits[3] = new ClockDigitView.Digit(R.drawable.numbers_top_3, R.drawable.numbers_bottom_3);
        mDigits[4] = new ClockDigitView.Digit(R.drawable.numbers_top_4, R.drawable.numbers_bottom_4);
        mDigits[5] = new ClockDigitView.Digit(R.drawable.numbers_top_5, R.drawable.numbers_bottom_5);
        mDigits[6] = new ClockDigitView.Digit(R.drawable.numbers_top_6, R.drawable.numbers_bottom_6);
        mDigits[7] = new ClockDigitView.Digit(R.drawable.numbers_top_7, R.drawable.numbers_bottom_7);
        mDigits[8] = new ClockDigitView.Digit(R.drawable.numbers_top_8, R.drawable.numbers_bottom_8);
        mDigits[9] = new ClockDigitView.Digit(R.drawable.numbers_top_9, R.drawable.numbers_bottom_9);

        final Resources res = getResources();
        // Loads every half drawable up front, so later fetches reuse the cached drawables.
        for (int i = 0; i < 10; i++) {
            mDigits[i].getDrawableUpper(res);
            mDigits[i].getDrawableLower(res);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Index 0 holds the ones digit, taken from the second child, and index 1 holds the tens
        // from the first child. prepareFlipFlaps fills them in that order.
        mDigitViews[0] = (ClockDigitView) getChildAt(1);
        mDigitViews[1] = (ClockDigitView) getChildAt(0);

        // At angle 0 these show 30. Both views are marked as changing, so the first progress
        // update flips them to 29.
        mDigitViews[0].setDigits(mDigits[0], mDigits[9]);
        mDigitViews[1].setDigits(mDigits[3], mDigits[2]);

        mChangingDigits.add(mDigitViews[0]);
        mChangingDigits.add(mDigitViews[1]);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running flip so the animator no longer calls setProgress after detach.
        if (mAnim != null) {
            mAnim.cancel();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            mBounds.set(0, 0, r - l, b - t);
            mCenter.set(mBounds.centerX(), mBounds.centerY());
        }
    }

    /**
     * Decrements the current number, and updates the flip backs flip fronts and animations if needed.
     */
    public void decrement() {
        prepareFlipFlaps(calculateNextValue());
        // The "progress" name makes ObjectAnimator call setProgress with values from 0 to 1. The
        // animator is kept so detach can cancel it.
        mAnim = ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
        mAnim.start();
    }

    public void setNumber(int aNumber) {
        prepareFlipFlaps(aNumber);
        // Progress 1 puts the changed digits straight into their end state, with no animation.
        setProgress(1f);
    }

    /**
     * Sets the progress of the animation.  Values less than 0 or greater than 1 will be normalized.
     */
    public void setProgress(float aPercent) {
        mProgress = aPercent;
        final float p = getNormalizedProgress();

        for (ClockDigitView ff : mChangingDigits) {
            ff.setProgress(p);
        }

        // Any digit not animating will already be ready.
        for (ClockDigitView ff : mDigitViews) {
            if (!mChangingDigits.contains(ff)) {
                ff.invalidate();
            }
        }
    }

    private float getNormalizedProgress(){
        // Java's remainder keeps the sign: 2.5 gives 0.5, -0.25 stays -0.25, and exactly 1 or 2
        // gives 0, which is turned into 1 below.
        float p = mProgress % 1f;
        if (p == 0 && mProgress != 0f) {
            // In case the progress value 1 or -1 is set.
            p = mProgress > 0 ? 1f : 0f;
        }
        return p;
    }

    public int getCurrentValue() {
        return mCurrentValue;
    }

    /**
     * Prepares the front and back {@link ClockDigitView}s with the appropriate {@link ClockDigitView.Digit}s to display
     */
    private void prepareFlipFlaps(int aNewValue){
        // Cleared first so only the digits that flip in this update animate.
        mChangingDigits.clear();

        //** Set Seconds **//
        int newValue = aNewValue;
        int flipIndex;
        // Takes decimal digits lowest first: 29 gives 9 to index 0 and 2 to index 1. Digits above
        // the tens are dropped, so 123 shows 23 while mCurrentValue still stores 123.
        for (flipIndex = 0; newValue > 0 && flipIndex < mDigitViews.length; flipIndex++) {
            int digitChange = newValue % 10;
            newValue /= 10;
            if (mDigitViews[flipIndex].setNextDigit(mDigits[digitChange])) {
                // Only add the ones that actually need to change.
                mChangingDigits.add(mDigitViews[flipIndex]);
            }
        }

        // Any views left over get 0, so 5 shows 05, and 0 or a negative value shows 00.
        if (flipIndex < mDigitViews.length) {
            for (int i = flipIndex; i < mDigitViews.length; i++) {
                if (mDigitViews[i].setNextDigit(mDigits[0])) {
                    // Only add the ones that actually need to change.
                    mChangingDigits.add(mDigitViews[i]);
                }
            }
        }

        mCurrentValue = aNewValue;
    }

    private int calculateNextValue() {
        // Never goes below 0, so decrementing at 0 keeps the value at 0.
        return Math.max(0,mCurrentValue-1);
    }
}
