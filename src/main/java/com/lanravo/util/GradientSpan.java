package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * A {@link CharacterStyle} that applies a linear gradient over the height of
 * the attached character sequence.
 *
 */
public class GradientSpan extends CharacterStyle implements UpdateAppearance {
    private final int[] mColors;
    private final float[] mPositions;
    private final float mAngle;
    private float mEndX;
    private float mHeight;
    private LinearGradient mGradient;

    /**
     * @param aColors
     *            The array of colors for the gradient
     * @param aAngle
     *            The angle in degrees of the gradient
     */
    public GradientSpan(int[] aColors, float aAngle) {
        // Filled in below, but the gradient is built with null positions, so the colours end up
        // evenly spaced.
        mPositions = new float[aColors.length];
        mColors = aColors;
        mAngle = aAngle;
    }

    /**
     * @param ds
     *            The {@link TextPaint} to use to get the height
     * @return The height of the given {@link TextPaint}
     */
    private float getHeight(TextPaint ds) {
        return Math.abs(ds.getFontMetrics().descent)
                + Math.abs(ds.getFontMetrics().ascent);
    }

    /**
     * @see android.text.style.CharacterStyle#updateDrawState(android.text.TextPaint)
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        // get the height of the text
        float height = getHeight(ds);

        // Rebuilds only when the height changes. Zero height keeps the previous gradient, which is
        // null before the first real measure, and setShader(null) then clears the shader.
        if (height == 0 || height == mHeight) {
            // The text was measured
            // OR
            // This character sequence has not been measured yet so don't bother
            // building a gradient for it
        } else {
            // cache the height for later
            mHeight = height;

            // divide by colors minus one because we want color 0 to have a
            // position of 0 and the last color to have a position of 1
            float dY = 1.0f / (mColors.length - 1);
            for (int i = 0; i < mColors.length; i++) {
                mPositions[i] = i * dY;
            }

            // The end x moves right by height times tan(angle); for example, a height of 40 at 45
            // degrees gives an end point of (40, 40). An angle of 0 or less gives a vertical
            // gradient.
            if (mAngle > 0) {
                // convert the angle to radians
                double angle = Math.PI * mAngle / 180d;

                // Given the height, we can compute the width from
                // tan(x) = width / height
                mEndX = (float) (mHeight * Math.tan(angle));

                // debug lines
                Timber.d("(%.1f, %.1f)", mEndX, mHeight);
            }
            else {
                mEndX = 0;
            }

            // Built from 0,0 to the end point so the gradient spans one line height.
            mGradient = new LinearGradient//
            (0, 0, // start point
                    mEndX, mHeight, // end point
                    mColors, // colors
                    null, // positions
                    Shader.TileMode.CLAMP // no tiling. Gradients only go by the number of colors.
            );
        }

        // apply the gradient shader to the text paint
        ds.setShader(mGradient);
    }
}
