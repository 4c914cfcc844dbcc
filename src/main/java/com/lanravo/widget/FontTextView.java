/*
 * Adds two optional effects to TextView: a GradientSpan laid over the whole text, and an outline
 * made by drawing the text twice. The span is kept in a field and put back by setText, so it
 * covers each new text. The outline colour is kept as a colour filter that onDraw applies only on
 * its first pass.
 */
package com.lanravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanravo.util.GradientSpan;

/**
 * A TextView whose text can be filled with a top to bottom gradient and outlined in a colour.
 */
public class FontTextView extends TextView {

    private static final float STROKE_WIDTH_DP = 2f;

    /**
     * Null when no gradient is set; also the span that setGradient must strip from the current
     * text before replacing it.
     */
    private GradientSpan mGradientSpan;
    private ColorFilter mStrokeFilter;

    public FontTextView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    /**
     * Fills the text, and any text set later, with the colours of the array, top colour first;
     * 0 clears the gradient.
     */
    public void setGradient(@ArrayRes int aColors) {
        CharSequence text = getText();
        if (mGradientSpan != null) {
            // The old span is taken off a copy, so the text can be set again with the new span
            // alone.
            SpannableStringBuilder plain = new SpannableStringBuilder(text);
            plain.removeSpan(mGradientSpan);
            text = plain;
        }
        mGradientSpan = aColors != 0
                ? new GradientSpan(getResources().getIntArray(aColors), 0f) : null;
        // Going through setText applies the new span, or leaves the text plain when the gradient
        // was cleared.
        setText(text);
    }

    /**
     * Outlines the text in the given colour.
     */
    public void setStrokeColor(@ColorRes int aColor) {
        // Drawn through this filter, the outline takes the colour wherever the text is opaque.
        mStrokeFilter = new PorterDuffColorFilter(getResources().getColor(aColor),
                PorterDuff.Mode.SRC_IN);
        invalidate();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null text is passed on untouched.
        if (mGradientSpan != null && text != null) {
            SpannableStringBuilder span = new SpannableStringBuilder(text);
            // The span may already be on the text, when it is this view's own text set again.
            span.removeSpan(mGradientSpan);
            // Exclusive at both ends, so the span covers exactly the text given here.
            span.setSpan(mGradientSpan, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = span;
        }
        super.setText(text, type);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStrokeFilter != null) {
            // The outline is drawn first, with the stroke colour over whatever the text is
            // filled with, then the text is drawn over it as usual.
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            // The 2 dp width becomes pixels here; e.g. 6 px at density 3.
            paint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
            paint.setColorFilter(mStrokeFilter);
            super.onDraw(canvas);
            // Style and filter are reset before the second pass; otherwise the fill would also be
            // drawn as an outline in the stroke colour.
            paint.setStyle(Paint.Style.FILL);
            paint.setColorFilter(null);
        }
        super.onDraw(canvas);
    }
}
