/*
 * Draws one filled circle per character of the record string, coloured by that character, left to
 * right from the left padding. Its height is one dot plus the vertical padding; its width is left
 * to the parent.
 */
package com.lanravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A player's recent results as a row of small dots, in the order given: green for a win, red for
 * a loss, grey for a draw.
 */
public class ProfileRecordView extends View {

    private static final float DOT_DP = 12f;
    private static final int WIN_COLOR = 0xFF43A047;
    private static final int LOSS_COLOR = 0xFFE53935;
    private static final int DRAW_COLOR = Color.GRAY;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotSize;
    /**
     * Empty until setRecord, so nothing is drawn.
     */
    private String mRecord = "";

    public ProfileRecordView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        mDotSize = DOT_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * @param aRecord One character per match: W, L or D, in either case.
     */
    public void setRecord(String aRecord) {
        // Upper-casing lets lower-case letters match; aRecord must not be null.
        mRecord = aRecord.toUpperCase();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) mDotSize + getPaddingTop() + getPaddingBottom();
        // Width comes from the spec or the minimum width, not from the number of dots.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots sit on the vertical centre with half a dot between them; those past the right
        // edge are cut off.
        float radius = mDotSize / 2;
        float x = getPaddingLeft() + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mRecord.length(); i++) {
            char result = mRecord.charAt(i);
            // Any character other than W or L is drawn grey.
            mPaint.setColor(result == 'W' ? WIN_COLOR : result == 'L' ? LOSS_COLOR : DRAW_COLOR);
            canvas.drawCircle(x, y, radius, mPaint);
            // Centres step by 1.5 dots; e.g. at density 2 a dot is 24 px, so centres fall 12, 48
            // and 84 px past the left padding.
            x += mDotSize * 1.5f;
        }
    }
}
