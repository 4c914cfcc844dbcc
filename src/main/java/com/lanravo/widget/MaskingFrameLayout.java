/*
 * Fills itself with one colour each time it draws, minus a rectangle given in screen coordinates,
 * then draws its children over the fill. The hole is copied at construction and never changes. Its
 * place inside this view is worked out again on every draw from the view's position on screen.
 */
package com.lanravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.widget.FrameLayout;

/**
 * Covers its area with a colour, except for a hole through which the views below show.
 */
public class MaskingFrameLayout extends FrameLayout {

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    private final Rect mHole;
    private final int[] mLocation = new int[2];

    /**
     * @param aHole The uncovered area, in screen coordinates.
     */
    public MaskingFrameLayout(Context aContext, @ColorInt int aColor, Rect aHole) {
        super(aContext);
        mPaint.setColor(aColor);
        // Copied, so later changes to the caller's Rect do not move the hole.
        mHole = new Rect(aHole);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The hole is moved into this view's coordinates; even-odd filling leaves it out.
        getLocationOnScreen(mLocation);
        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // e.g. a hole at screen x 100, with this view at screen x 40, starts at local x 60.
        mPath.addRect(mHole.left - mLocation[0], mHole.top - mLocation[1],
                mHole.right - mLocation[0], mHole.bottom - mLocation[1], Path.Direction.CW);
        canvas.drawPath(mPath, mPaint);
        super.dispatchDraw(canvas);
    }
}
