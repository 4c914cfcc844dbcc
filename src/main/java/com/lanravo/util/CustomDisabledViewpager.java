/*
 * Turns off touch paging by refusing every touch event. It also swaps ViewPager's private
 * scroller, by reflection, for one that multiplies each scroll's duration by a settable factor, so
 * page changes made from code animate at a chosen speed.
 */
package com.lanravo.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager the user cannot swipe: pages change only from code, at a speed that can be slowed.
 */
public class CustomDisabledViewpager extends ViewPager {

    private ScalingScroller mScroller;

    public CustomDisabledViewpager(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        // ViewPager keeps its Scroller private; this one stretches every scroll it starts.
        mScroller = new ScalingScroller(aContext);
        // If the field lookup fails, the pager keeps its own scroller, and setScrollDurationFactor
        // then changes a scroller nothing uses.
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, mScroller);
        } catch (ReflectiveOperationException e) {
            Timber.e(e, "Could not replace the ViewPager's scroller");
        }
    }

    /**
     * @param aFactor How many times the normal duration a page change takes.
     */
    public void setScrollDurationFactor(double aFactor) {
        // Takes effect on the next scroll started; e.g. factor 2 turns a 250 ms page change into
        // 500 ms.
        mScroller.mFactor = aFactor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting leaves child views their touches, while the pager itself ignores
        // swipes.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also means no later events of the gesture reach this view.
        return false;
    }

    private static class ScalingScroller extends Scroller {
        private double mFactor = 1;

        ScalingScroller(Context aContext) {
            super(aContext, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The cast truncates: 333 ms times 1.5 is 499.5, started as 499 ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
        }
    }
}
