/*
 * Draws one split-flap digit that flips from a start digit to an end digit as its angle goes from
 * 0 to 180 degrees. It draws the end digit's upper half and the start digit's lower half as fixed,
 * shaded backs. Then it draws the moving flap, rotated in 3D about the horizontal centre line.
 * setNextDigit chooses the digits and resets the angle, and setProgress then drives it. Layout
 * must run first so the half bounds exist.
 */
package com.lanravo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;

public class ClockDigitView extends FrameLayout implements Comparable<ClockDigitView>{
    private Drawable mCurrentFlap;

    private boolean mCurrentTop;

    private Rect mBounds = new Rect();

    private PointF mCenter = new PointF();

    /**
     * Flip angle in degrees: 0 shows the start digit at rest and 180 shows the end digit.
     */
    private float mAngle;

    private Camera mCamera = new Camera();

    private Matrix mMatrix = new Matrix();

    private Rect mBoundsUpper = new Rect();
    private Rect mBoundsLower = new Rect();

    private Digit mStartDigit;
    private Digit mEndDigit;

    private int mShadowColor;
    private int mShadowValue;
    private Resources mResources;


    public ClockDigitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public ClockDigitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ClockDigitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mResources = getResources();
        mCamera.setLocation(0, 0, -7);
        setBackgroundColor(0);
    }

    /**
     * Maps progress 0 to 1 onto 0 to 180 degrees. A negative value wraps, so -0.25 gives -45 and
     * then 135 degrees.
     */
    public void setProgress(float aPercent){
        mAngle = 180.f * aPercent;
        if( mAngle < 0 ){
            mAngle = mAngle + 180.f;
        }
        invalidate();
    }

    /**
     * Returns false and changes nothing when aDigit is already shown at rest. Otherwise the digit
     * now more visible becomes the start: the start below 90 degrees, else the end. aDigit becomes
     * the end and the angle resets to 0. Example: 5 at rest at 180, asked for 4, gives start 5,
     * end 4 and true.
     */
    public boolean setNextDigit(Digit aDigit){
        boolean digitDiffersFromCurrent = false;
        // If we are at the end point and the digit isn't the current end digit
        // we need to animate.
        if (aDigit.equals(mEndDigit) && mAngle == 180f
                || (aDigit.equals(mStartDigit) && mAngle == 0f)){

        } else {
            setDigits(mAngle < 90f ? mStartDigit : mEndDigit, aDigit);
            setProgress(0f);
            digitDiffersFromCurrent = !mEndDigit.equals(mStartDigit);
        }
        return digitDiffersFromCurrent;
    }

    public void setDigits(Digit aStartDigit, Digit aEndDigit) {
        if (aStartDigit != null && aEndDigit != null && (
                !aStartDigit.equals(mStartDigit) || !aEndDigit.equals(mEndDigit))) {
            mStartDigit = aStartDigit;
            mEndDigit = aEndDigit;
        }
    }

    /**
     * Backs and flaps fetch the Digit drawables each time and reset their bounds, because one
     * Digit's drawables may be drawn by several views.
     */
    private Drawable getUpperBack(){
        final Drawable upper = mEndDigit.getDrawableUpper(mResources);
        upper.setBounds(mBoundsUpper);
        return upper;
    }

    private Drawable getLowerBack(){
        final Drawable lower = mStartDigit.getDrawableLower(mResources);
        lower.setBounds(mBoundsLower);
        return lower;
    }

    private Drawable getUpperFlap(){
        final Drawable upper = mStartDigit.getDrawableUpper(mResources);
        upper.setBounds(mBoundsUpper);
        return upper;
    }

    private Drawable getLowerFlap(){
        final Drawable lower = mEndDigit.getDrawableLower(mResources);
        lower.setBounds(mBoundsLower);
        return lower;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if( changed ){
            final int w = right - left;
            final int h = bottom - top;
            mBounds.set(0, 0, w, h);
            mCenter.set(w/2f, h/2f);
            // Splits at the truncated centre: height 101 gives an upper half of rows 0 to 50 and a
            // lower half from 50 to 101.
            mBoundsUpper.set(0, 0, mBounds.width(), (int)mCenter.y);
            mBoundsLower.set(0, (int)mCenter.y, mBounds.width(), mBounds.height());
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        mCurrentTop = mAngle < 90;

        // At angle 0 the flap fully covers the upper back, so the back is skipped. The lower back
        // is likewise skipped at 180.
        if( mAngle != 0f ){
            Drawable back = getUpperBack();
            if( mCurrentTop ){
                // While the top flap falls, the upper back brightens from 128 toward 255 grey. At
                // 45 degrees the value is 63 + 128 = 191, multiplied into the drawable.
                mShadowValue = (int) (mAngle/90.0f*127.0f) + 128;
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                back.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }
            back.draw(c);
        }

        if (mAngle != 180f) {
            Drawable back = getLowerBack();
            if( !mCurrentTop ){
                // Past 90 degrees the lower back darkens as the flap closes over it: 255 at 90 and
                // 191 at 135.
                mShadowValue = (int) ((180.f-mAngle)/90.0f*127.0f) + 128;
                mShadowColor = Color.argb(255, mShadowValue, mShadowValue, mShadowValue);
                back.setColorFilter(mShadowColor, PorterDuff.Mode.MULTIPLY);
            }
            back.draw(c);
        }

        mCamera.save();
        // The upper half of the start digit turns from 0 to -90 degrees. Past 90, the lower half
        // of the end digit turns from 90 to 0 and lands flat.
        mCamera.rotateX(mCurrentTop ? -mAngle : 180 - mAngle);
        mCamera.getMatrix(mMatrix);
        // Shifting by minus the centre before the rotation and back after it makes the flap turn
        // about the view centre, not the top-left corner.
        mMatrix.preTranslate(-mCenter.x, -mCenter.y);
        mMatrix.postTranslate(mCenter.x, mCenter.y);

        c.concat(mMatrix);

        mCurrentFlap = mCurrentTop ? getUpperFlap() : getLowerFlap();
        mCurrentFlap.draw(c);

        mCamera.restore();
    }

    @Override
    public int compareTo(@NonNull ClockDigitView another) {
        int result = 0;
        if (!(this.equals(another))) {
            result = this.getLeft() - another.getLeft();
        }
        return result;
    }

    public static class Digit extends Pair<Integer, Integer>{
        private final Drawable[] mDrawables = new Drawable[2];

        /**
         * Constructor for a Pair.
         *
         * @param aDrawableUpper the first object in the Pair
         * @param aDrawableLower the second object in the pair
         */
        public Digit(int aDrawableUpper, int aDrawableLower) {
            super(aDrawableUpper, aDrawableLower);
        }

        /**
         * Each half is loaded once and cached. Later calls clear the colour filter so shading from
         * an earlier frame does not carry over.
         */
        public Drawable getDrawableUpper(Resources aRes) {
            if (mDrawables[0] == null) {
                mDrawables[0] = aRes.getDrawable(first);
            } else {
                mDrawables[0].clearColorFilter();
            }

            return mDrawables[0];
        }

        public Drawable getDrawableLower(Resources aRes) {
            if (mDrawables[1] == null) {
                mDrawables[1] = aRes.getDrawable(second);
            } else {
                mDrawables[1].clearColorFilter();
            }

            return mDrawables[1];
        }
    }
}
