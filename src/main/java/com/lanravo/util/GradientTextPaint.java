package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;

/**
 * A subclass of {@link TextPaint} that applies a given gradient
 *
 *
 */
public class GradientTextPaint extends TextPaint {
    private final int[] mColors;
    private final float[] mPositions;
    private final float mAngle;
    private float mOffset;
    private float mHeight;
    private float mWidth;
    private LinearGradient mGradient;

    /**
     * @param aColors
     *            The array of colors for the gradient
     * @param aAngle
     *            The angle in degrees of the gradient
     */
    public GradientTextPaint(int[] aColors, float aAngle) {
        mPositions = new float[aColors.length];
        mColors = aColors;
        mAngle = aAngle;

        setAntiAlias(true);
        // The paint's alpha modulates the shader, so an opaque colour shows the gradient at full
        // strength.
        setColor(0xFF000000);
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
     * Applies the linear gradient to this {@link TextPaint} based on the
     * height, width and offset
     *
     * @param aHeight
     *            The height of the text
     * @param aWidth
     *            The width of the text
     * @param aOffset
     *            The offset of the gradient; a change rebuilds the gradient
     */
    public void setup(float aHeight, float aWidth, float aOffset) {
        // A width change alone does not rebuild; only a change of height or offset does.
        if (aHeight == 0 || (aHeight == mHeight && aOffset == mOffset) ) {
            // The text was measured
            // OR
            // This character sequence has not been measured yet so don't bother
            // building a gradient for it
        } else {
            // cache the height for later
            mHeight = aHeight;
            mWidth = aWidth;
            mOffset = aOffset;
            // Normalises the angle into -180 to 179. For example, 270 gives (450 % 360) - 180 =
            // -90, and -90 also gives -90. The fractional part of the angle is dropped.
            float useAngle = ((int) mAngle + 180) % 360;
            if (useAngle < 0) {
                useAngle += 360;
            }
            useAngle -= 180;

            float x1, x2, y1, y2;

            final double radians = useAngle / 180.0 * Math.PI;
            final double opposite = Math.sin(radians); // y
            final double adjacent = Math.cos(radians); // x
            final double heightOverWidth = aHeight / aWidth;

            // Picks whichever box edge the angle line hits first, so both end points lie on the
            // text bounds. At 0 degrees the sine is 0, giving x1 = width/2 and y1 = 0, so the
            // gradient runs from (width, height/2) to (0, height/2).
            if (adjacent == 0 || Math.abs(aHeight / 2f / opposite) < Math.abs(aWidth / 2f / adjacent)) {
                // ratio of width to height
                // weight of adjacent to opposite
                // x1 is always the + point because we're doing 0 to 180 always
                // as we adjust colors we'd do the reverse
                x1 = (int) (Math.abs(aHeight / 2f / opposite) * adjacent);
                y1 = (int) (Math.abs(aHeight / 2f / opposite) * opposite);
            } else {
                x1 = (int) (Math.abs(aWidth / 2f / adjacent) * adjacent);
                y1 = (int) (Math.abs(aWidth / 2f / adjacent) * opposite);
            }
            // The second point mirrors the first through the box centre.
            x2 = -x1;
            y2 = -y1;
            x1 = (int) (x1 + aWidth / 2f);
            x2 = (int) (x2 + aWidth / 2f);
            y1 = (int) (y1 + aHeight / 2f);
            y2 = (int) (y2 + aHeight / 2f);

            mGradient = new LinearGradient
            (
                (int)x1,
                (int)y1, // start point
                (int)x2,
                (int)y2, // end point
                mColors, // colors
                null, // positions
                Shader.TileMode.CLAMP // no tiling. Gradients only go by the number of colors.
            );
        }

        // apply the gradient shader to the text paint
        setShader(mGradient);
    }
}
