/*
 * Before each measure pass, works out the room inside the compound padding and steps the text size
 * down one pixel at a time from the layout's size until the text fits, then lets TextView measure
 * at that size. Single-line text is checked by width alone; multi-line text is laid out with a
 * StaticLayout and checked against the height and the line limit. Text changes and a new minimum
 * both request a layout, so the size is worked out again.
 */
package com.lanravo.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lanravo.widget.FontTextView;

/**
 * A FontTextView that shrinks its text, from the size it was given down to a minimum, until the
 * text fits the room its parent offers.
 */
public class AutoResizeTextView extends FontTextView {

    /**
     * Captured at construction, so the layout's text size is the ceiling; sizes set later do not
     * raise it.
     */
    private final float mMaxTextSize;
    private float mMinTextSize;

    public AutoResizeTextView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        mMaxTextSize = getTextSize();
    }

    /**
     * @param aMinTextSize The smallest size, in pixels, the text may shrink to.
     */
    public void setMinTextSize(float aMinTextSize) {
        mMinTextSize = aMinTextSize;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A fixed size view may not measure again on its own when the text changes.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit there is nothing to fit to, so the current size is kept.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            // An unlimited height leaves only the width and the line count to limit multi-line
            // text.
            int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? Integer.MAX_VALUE
                    : MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop()
                            - getCompoundPaddingBottom();
            float size = fittingTextSize(width, height);
            if (size != getTextSize()) {
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * @return The largest size, in whole pixels down from the original size, at which the text
     *         fits, or the minimum size when none does.
     */
    private float fittingTextSize(int aWidth, int aHeight) {
        // A copy of the paint, so trying sizes does not change the size the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // Stops at the first size that fits, or when one more step would go under the minimum
        // (never under 1 px); e.g. max 40 and min 12 with nothing fitting: 40 down to 13 fail, and
        // 12 is returned without being tested.
        while (size - 1 >= Math.max(mMinTextSize, 1) && !fits(paint, size, aWidth, aHeight)) {
            size -= 1;
        }
        return size;
    }

    private boolean fits(TextPaint aPaint, float aSize, int aWidth, int aHeight) {
        CharSequence text = getText();
        aPaint.setTextSize(aSize);
        // A max of one line is taken as single line: only the unwrapped width counts.
        if (getMaxLines() == 1) {
            return Layout.getDesiredWidth(text, aPaint) <= aWidth;
        }
        // Clamped to 0 because the padding can exceed the measured width.
        StaticLayout layout = new StaticLayout(text, aPaint, Math.max(aWidth, 0),
                Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(),
                getIncludeFontPadding());
        // A negative max-lines value is read as no line limit.
        return layout.getHeight() <= aHeight
                && (getMaxLines() < 0 || layout.getLineCount() <= getMaxLines());
    }
}
