// Stand-in for React Native's CustomStyleSpan: the font family, weight and style JS set on a run
// of text.
package com.facebook.react.views.text;

/**
 * Unlike React Native's, no MetricAffectingSpan: it styles nothing.
 */
public class CustomStyleSpan {
    private final int mStyle;
    private final int mWeight;
    private final String mFontFamily;

    public CustomStyleSpan(int style, int weight, String fontFamily) {
        mStyle = style;
        mWeight = weight;
        mFontFamily = fontFamily;
    }

    public int getStyle() {
        return mStyle;
    }

    public int getWeight() {
        return mWeight;
    }

    public String getFontFamily() {
        return mFontFamily;
    }
}
