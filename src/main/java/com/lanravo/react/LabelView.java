/*
 * Extends ReactTextView to shrink its text size until the text fits the measured content box, and
 * to layer extra drawing passes: drop shadow, gradient fill, outline stroke and inner shadow.
 * Setters and text, size or line-limit changes call adjustTextSize, which binary-searches from
 * mMaxTextSize * mMinTextScale up to mMaxTextSize using mSizeTester on the measuring copy mPaint,
 * caching fitted sizes by text hash in mTextCachedSizes. Paint setters raise mPaintIsInvalid so
 * onLayout rebuilds the shadow and stroke paints. onDraw snapshots getPaint(), draws each enabled
 * layer, then copies the snapshot back.
 */
package com.lanravo.react;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

import com.facebook.react.views.text.CustomStyleSpan;
import com.facebook.react.views.text.ReactFontManager;
import com.facebook.react.views.text.ReactTextView;
import com.lanravo.util.FontManager;
import com.lanravo.util.GradientTextPaint;

import java.lang.reflect.Method;

/**
 * Simple class to wrap a TextView and allow it to resize depending on the
 * amount of text it is setting.
 */
public class LabelView extends ReactTextView {

    /**
     * Contract used by binarySearch, which treats any result <= 0 as "fits".
     */
    private interface SizeTester {
        /**
         * onTestSize is used to determine whether the text size is valid.
         * 
         * @param suggestedSize
         *            Size of text to be tested
         * @param availableSPace
         *            available space in which text must fit
         * @return an integer < 0 if the text fits in the available space,
         *         > 0 if it does not.
         */
        public int onTestSize(int suggestedSize, RectF availableSPace);
    }

    /**
     * Sentinel for mMaxLines meaning unlimited; onTestSize skips the line-count check when it is
     * set.
     */
    private static final int NO_LINE_LIMIT = -1;
    /**
     * Snapshot of getPaint() taken at the start of onDraw and copied back at the end, so shadow
     * settings applied during a draw do not persist into the next one.
     */
    private final TextPaint restorePaint = new TextPaint();
    private ColorStateList restoreColors;
    private int restoreColor;
    private boolean mIsDrawing;

    private Paint mShadowPaint;

    private int mStrokeColor;
    private Paint mStrokeTextPaint;
    private float mStrokeWidth;
    /**
     * Raised by setters that change stroke, gradient or inner-shadow settings; onLayout rebuilds
     * paints when it or the layout changed, then lowers it.
     */
    private boolean mPaintIsInvalid;
    /**
     * Degrees, defaulting to 90; read when setGradientColors or setGradientAngle builds a
     * GradientTextPaint, while setGradient uses its own angle argument and does not store it.
     */
    private float mGradientAngle;

    /**
     * To use GradientText, set the colors through setGradientColors(int[] colors)
     * or setGradient(int, float).
     */
    private GradientTextPaint mGradientPaint;
    /**
     * Kept so setGradientAngle can rebuild the paint; setGradient does not update it.
     */
    private int[] mGradientColors;

    /**
     * When set, setSpannableTextSize rewrites its first AbsoluteSizeSpan to each newly fitted
     * size.
     */
    private SpannableStringBuilder mSpannableStringBuilder;
    /**
     * First metric-affecting span of the builder; its metrics are applied to mPaint before a fresh
     * search so measurements match the styled text.
     */
    private MetricAffectingSpan mMetricAffectingSpan;
    /** Flag for enabling or disabling adjustTextSize */
    private boolean mAdjustFontSizeToFit;
    /**
     * False until initialize() runs at the end of the constructor; adjustTextSize returns early
     * while it is false, so fitting calls that arrive before the fields are ready do nothing.
     */
    private boolean mInitiallized;
    /**
     * Measuring copy of the view's paint; onTestSize changes its size freely without touching the
     * paint used for drawing.
     */
    private TextPaint mPaint;
    /**
     * Upper bound of the size search, in pixels; starts at the constructed text size and is
     * replaced by setTextSize(int, float).
     */
    private float mMaxTextSize;
    private float mInnerShadowBlur;
    private PointF mInnerShadowOffset;
    private int mInnerShadowColor;
    private BlurMaskFilter mBlurMaskFilter;
    private float mSpacingMult;
    private float mSpacingAdd;
    /**
     * Left and top stay at 0; adjustTextSize sets right and bottom to the content width and
     * height.
     */
    private RectF mAvailableSpaceRect;
    /**
     * Maps a text's hashCode to its fitted size; a lookup returning 0 counts as a miss.
     */
    private SparseIntArray mTextCachedSizes;
    /**
     * Own copy of the line limit, returned by the getMaxLines override; NO_LINE_LIMIT means
     * unlimited.
     */
    private int mMaxLines;
    private int mWidthLimit;
    /**
     * True from the constructor; when false, the search runs every time and skips span updates and
     * view shifting.
     */
    private boolean mEnableSizeCache;
    private float mMinTextSize;
    /**
     * Fraction of mMaxTextSize used as the search floor, e.g. 0.4 with a 50 px maximum gives a
     * floor of 20 px.
     */
    private float mMinTextScale;
    private boolean mHasShadow;
    private Typeface mTypeface;
    private FontManager mFontManager;
    /**
     * Reused by onTestSize to hold the measured text extent.
     */
    private RectF mTextRect;

    public LabelView(Context context) {
        super(context);

        // Defaults are set before initialize(); mMaxLines is still 0 here unless a line setter
        // already ran, so initialize turns it into NO_LINE_LIMIT.
        mInnerShadowOffset = new PointF(0, 0);
        mStrokeTextPaint = new TextPaint();

        mAdjustFontSizeToFit = true;
        mGradientAngle = 90.0f;
        mSpacingMult = 1.0f;
        mSpacingAdd = 0.0f;
        mMinTextSize = 0.0f;
        mMinTextScale = 0.4f;
        mEnableSizeCache = true;
        mTextRect = new RectF();

        initialize();
    }

    /**
     * Copies the paint and text size as they stand at this moment, so it must run after the
     * superclass has applied its defaults.
     */
    private void initialize() {
        mPaint = new TextPaint(getPaint());
        mMaxTextSize = getTextSize();
        mAvailableSpaceRect = new RectF();
        mTextCachedSizes = new SparseIntArray();
        if (mMaxLines == 0) {
            // No limit to line breaks.
            mMaxLines = NO_LINE_LIMIT;
        }
        mInitiallized = true;
    }

    /**
     * When this is set to true, font size will be automatically based on
     * measurements. False will not adjust font.
     *
     * @param aAdjustsFontSizeToFit
     */
    public void setAdjustsFontSizeToFit(boolean aAdjustsFontSizeToFit) {
        // When false, adjustTextSize does nothing and the current size stays; turning it back on
        // refits at once.
        mAdjustFontSizeToFit = aAdjustsFontSizeToFit;
        reAdjust();
    }

    /**
     * Sets the gradient colors using integers and refreshes the UI
     *
     * @param aColors
     */
    public void setGradientColors(int[] aColors) {
        // Builds the paint with the current angle; setupGradientPaint skips sizing while the view
        // has no height, leaving that to onSizeChanged.
        mGradientColors = aColors;
        mGradientPaint = new GradientTextPaint(mGradientColors, mGradientAngle);
        setupGradientPaint();
        mPaintIsInvalid = true;
    }

    /**
     * Sets the gradient angle in degrees
     *
     * @param aRad
     */
    public void setGradientAngle(float aRad) {
        mGradientAngle = aRad;
        // Without colors from setGradientColors only the angle is stored, for the next paint
        // built.
        if (mGradientColors != null) {
            mGradientPaint = new GradientTextPaint(mGradientColors, mGradientAngle);
            setupGradientPaint();
            mPaintIsInvalid = true;
        }
    }

    private void setupGradientPaint() {
        // Copies the view's paint (size, typeface) into the gradient, then sizes it from height,
        // width and 20% of the height, e.g. 20 for a 100 px tall view.
        if (getHeight() != 0 && mGradientPaint != null) {
            mGradientPaint.set(getPaint());
            mGradientPaint.setup(getHeight(), getWidth(), getHeight() * 0.2f);
        }
    }

    public void setStrokeColor(@ColorRes int aStrokeColor) {
        // Resolves the resource through setStroke, keeping the current stroke width.
        setStroke(aStrokeColor, this.mStrokeWidth);
    }

    /**
     * Sets the stroke color of the textView, using a color integer as opposed to the res id.
     *
     * @param aStrokeColor - The color represented as a color integer. For example: 0x0000ff
     */
    public void setStrokeColorToColor(int aStrokeColor) {
        this.mStrokeColor = aStrokeColor;
        // The stroke is drawn only while mStrokeWidth > 0, so with width 0 the color is stored but
        // has no visible effect.
        mPaintIsInvalid = mStrokeWidth > 0;
    }

    /**
     * Set the color and width to be used to stroke the label
     *
     * @param aStrokeColor
     */
    public void setStroke(@ColorRes int aStrokeColor, float aStrokeWidth) {
        // Resolves the color resource id to an ARGB value.
        mStrokeColor = getContext().getResources().getColor(aStrokeColor);
        mStrokeWidth = aStrokeWidth;
        mPaintIsInvalid = mStrokeWidth > 0;
    }

    /**
     * Set the width of the stroke to be used to stroke the label
     */
    public void setStrokeWidth(float aStrokeWidth) {
        mStrokeWidth = aStrokeWidth;
        mPaintIsInvalid = mStrokeWidth > 0;
    }

    public void setGradient(@ArrayRes int aColorArrayResourceId, float aAngle) {
        int[] colors = null;

        // An id of 0 or less leaves colors null, which clears the gradient; each array entry is
        // read with 0 as fallback and the TypedArray is recycled.
        if (aColorArrayResourceId > 0) {
            TypedArray array = getContext().getResources().obtainTypedArray(aColorArrayResourceId);
            colors = new int[array.length()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = array.getColor(i, 0);
            }
            array.recycle();
        }
        // Unlike setGradientColors, the paint is not sized here; it is sized only when
        // setupGradientPaint next runs.
        if (colors != null) {
            mGradientPaint = new GradientTextPaint(colors, aAngle);
            mPaintIsInvalid = true;
        } else {
            mGradientPaint = null;
        }
    }

    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight, int aBottom) {
        super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);
        // The stroke paint copies the base paint, then overrides style, color and width; onDraw
        // rebuilds it again before each stroke pass.
        if (aChanged || mPaintIsInvalid) {

            if (mHasShadow) {
                // The shadow paint takes the base paint plus the view's shadow radius, offsets and
                // color.
                mShadowPaint.set(getPaint());
                mShadowPaint.setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(),
                        getShadowColor());
            }

            if (mStrokeWidth > 0) {
                mStrokeTextPaint.set(getPaint());
                mStrokeTextPaint.setStyle(Paint.Style.STROKE);
                mStrokeTextPaint.setColor(mStrokeColor);
                mStrokeTextPaint.setStrokeWidth(mStrokeWidth);
            }

            mPaintIsInvalid = false;
        }
    }

    /**
     * Stores the lower text size limit and re-adjusts the text size
     *
     * @param minTextSize
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        reAdjust();
    }

    /**
     * Refits against the current text.
     */
    private void reAdjust() {
        adjustTextSize(getText().toString());
    }

    /**
     * Sets the lower text scalar limit and re-adjusts the text size
     *
     * @param minTextScale
     */
    public void setMinTextScale(float minTextScale) {
        // Changes the search floor but does not clear the cache, so text already fitted keeps its
        // cached size until a text-size or view-size change clears it.
        mMinTextScale = minTextScale;
        reAdjust();
    }

    /**
     * Resize the text size with default width and height
     */
    private void adjustTextSize(String text) {
        // Skips fitting before construction finishes or when auto-fit is off.
        if (!mInitiallized || !mAdjustFontSizeToFit) {
            return;
        }
        // Search floor in pixels, truncated: 0.4 × 33 px = 13.2, giving 13.
        int startSize = (int) (mMaxTextSize * mMinTextScale);
        // Content box is the measured size minus compound padding; before measurement both are 0,
        // the rect is empty and the search returns the maximum.
        int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom()
                - getCompoundPaddingTop();
        mWidthLimit = getMeasuredWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight();
        mAvailableSpaceRect.right = mWidthLimit;
        mAvailableSpaceRect.bottom = heightLimit;
        // Calls the superclass directly with pixels because this class's setTextSize(int, float)
        // would overwrite mMaxTextSize with the fitted size, lowering the search ceiling on every
        // refit.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                efficientTextSizeSearch(startSize, (int) mMaxTextSize,
                        mSizeTester, mAvailableSpaceRect));
    }

    /**
     * Sets mPaint to the candidate size and measures the current text: single-line text is checked
     * by width only, multi-line text is laid out at mWidthLimit and checked by line count and by
     * its height and widest line.
     */
    private final SizeTester mSizeTester = new SizeTester() {
        @TargetApi(16)
        @Override
        public int onTestSize(int suggestedSize, RectF availableSPace) {
            mPaint.setTextSize(suggestedSize);
            String text = getText().toString();
            // Decided by this class's getMaxLines, i.e. mMaxLines.
            boolean singleline = getMaxLines() == 1;

            if (singleline) {
                mTextRect.bottom = mPaint.getFontSpacing();
                mTextRect.right = mPaint.measureText(text) + mTextRect.left;
                // Single line text only has to fit the width.
                return mTextRect.width() <= availableSPace.width() ? -1 : 1;
            } else {
                // Wrapping at mWidthLimit keeps lines inside the width, so height and line count
                // decide most results.
                StaticLayout layout = new StaticLayout(text, mPaint,
                        mWidthLimit, Layout.Alignment.ALIGN_NORMAL, mSpacingMult,
                        mSpacingAdd, true);

                // E.g. a limit of 2 with text wrapping to 3 lines is rejected before measuring
                // height.
                if (getMaxLines() != NO_LINE_LIMIT
                        && layout.getLineCount() > getMaxLines()) {
                    return 1;
                }
                mTextRect.bottom = layout.getHeight();
                // Widest line across the layout, truncated to int.
                int maxWidth = -1;
                for (int i = 0; i < layout.getLineCount(); i++) {
                    if (maxWidth < layout.getLineWidth(i)) {
                        maxWidth = (int) layout.getLineWidth(i);
                    }
                }
                mTextRect.right = maxWidth;
            }

            // Moves the rect to the origin so contains() compares only its size against the box,
            // whose left and top are 0.
            mTextRect.offsetTo(0, 0);
            return availableSPace.contains(mTextRect) ? -1 : 1;
        }
    };

    private int efficientTextSizeSearch(int start, int end,
                                        SizeTester sizeTester, RectF availableSpace) {
        if (!mEnableSizeCache) {
            return binarySearch(start, end, sizeTester, availableSpace);
        }
        // An unmeasured or zero-sized box yields the maximum size.
        if (availableSpace.isEmpty()) {
            return end;
        }
        String text = getText().toString();
        // Sizes are cached by the text's hash code. The cache is cleared on a size change or a
        // max-size change.
        int key = text == null ? 0 : text.hashCode();
        // Identical texts share an entry, and a fitted size of 0 is never treated as a hit.
        int size = mTextCachedSizes.get(key);
        if (size != 0) {
            return size;
        }
        if (mMetricAffectingSpan != null) {
            mMetricAffectingSpan.updateMeasureState(mPaint);
        }
        // Stored before setSpannableTextSize, whose setText call re-enters this method and then
        // returns the cached size instead of searching again.
        size = binarySearch(start, end, sizeTester, availableSpace);
        mTextCachedSizes.put(key, size);
        // Only a shrunk size needs the span rewrite and vertical shift.
        if (size != end) {
            setSpannableTextSize(size);
            shiftView(end, size);
        }
        return size;
    }

    /**
     * Tests end first and returns it if the text fits; if start does not fit it still returns
     * start as the floor. Otherwise it searches (start, end) for the largest fitting size. E.g.
     * start 20 fits, end 50 fails: lo 21, hi 50; 35 fits so lo 36; 43 fails so hi 43; and so on
     * until lo meets hi, returning the last fitting mid.
     */
    private static int binarySearch(int start, int end, SizeTester sizeTester,
                                    RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end;

        if (availableSpace.isEmpty()) {
            return end;
        }

        int tester = sizeTester.onTestSize(end, availableSpace);
        if (tester <= 0) {
            return end;
        }

        tester = sizeTester.onTestSize(start, availableSpace);
        if (tester < 0) {
            lo = start + 1;
        } else {
            return start;
        }

        // Find the largest size that still fits.
        while (lo < hi) {
            // Unsigned shift keeps the midpoint correct even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            if (sizeTester.onTestSize(mid, availableSpace) <= 0) {
                lastBest = mid;
                lo = mid + 1;
            } else {
                // mid failed, so it becomes the exclusive upper bound; end itself was already
                // known to fail.
                hi = mid;
            }
        }
        return lastBest;

    }

    /**
     * Measures the text's bounds at both sizes; bounds.top is negative above the baseline, so e.g.
     * tops of -40 and -28 give a shift of 12 px down, moving the view without a new layout pass.
     */
    private void shiftView(int oldHeight, int newHeight) {
        if (oldHeight == newHeight) {
            return;

        }
        Rect oldBounds = new Rect();
        Rect newBounds = new Rect();

        String text = getText().toString();

        mPaint.setTextSize(oldHeight);
        mPaint.getTextBounds(text, 0, text.length(), oldBounds);
        mPaint.setTextSize(newHeight);
        mPaint.getTextBounds(text, 0, text.length(), newBounds);

        int shift = newBounds.top - oldBounds.top;

        offsetTopAndBottom(shift);
    }

    /**
     * Only the first AbsoluteSizeSpan is replaced, in pixels (dip false) across the whole text;
     * nothing happens without a builder, without such a span, or when its size already matches.
     */
    private void setSpannableTextSize(int size) {
        if (mSpannableStringBuilder != null) {
            AbsoluteSizeSpan spans[] = mSpannableStringBuilder.getSpans(0,
                    mSpannableStringBuilder.length(), AbsoluteSizeSpan.class);
            if (spans.length > 0) {
                if (spans[0].getSize() != size) {
                    mSpannableStringBuilder.removeSpan(spans[0]);
                    AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(size,
                            false);
                    mSpannableStringBuilder.setSpan(textSizeSpan, 0,
                            mSpannableStringBuilder.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // Re-enters setText, whose refit finds the size already cached.
                    setText(mSpannableStringBuilder, BufferType.SPANNABLE);
                }
            }
        }
    }

    /**
     * You may need to call this when resetting text of label multiple times
     * without calling setTextSize(float), setMaxLines(int) etc in order to
     * reflect the changes.
     *
     * @param text
     * @param type
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Null text is set but not fitted.
        if (text != null) {
            adjustTextSize(text.toString());
        }
    }

    public void setSpannableStringBuilder(SpannableStringBuilder aBuilder) {
        // Only stores the builder; the text shown does not change. With no metric-affecting span
        // the previously stored span is kept.
        mSpannableStringBuilder = aBuilder;
        MetricAffectingSpan spans[] = mSpannableStringBuilder.getSpans(0,
                mSpannableStringBuilder.length(), MetricAffectingSpan.class);
        if (spans.length > 0) {
            mMetricAffectingSpan = spans[0];
        }
    }

    /**
     * Set the max text size to available size allows and refreshes the label.
     *
     * @param size
     */
    @Override
    public void setTextSize(float size) {
        // The superclass passes the size as sp to setTextSize(int, float), which stores it in
        // pixels in mMaxTextSize.
        super.setTextSize(size);
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        // Refits under the new limit, but cached sizes are not cleared, so text already in the
        // cache keeps its earlier size.
        mMaxLines = maxlines;
        reAdjust();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        // Mirrors the single-line state in mMaxLines, which onTestSize reads through getMaxLines.
        mMaxLines = 1;
        reAdjust();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            mMaxLines = 1;
        } else {
            mMaxLines = NO_LINE_LIMIT;
        }
        reAdjust();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        // Fixed line count becomes the fitting limit too.
        mMaxLines = lines;
        reAdjust();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;
        // Falls back to system resources when there is no context.
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        // This applies the size, converts it to pixels and clears cached sizes; adjustTextSize
        // then fits it.
        super.setTextSize(unit, size);
        // Converts to pixels with the display metrics, e.g. 20 sp at a scale of 2.0 gives 40 px;
        // this becomes the new search ceiling.
        mMaxTextSize = TypedValue.applyDimension(unit, size,
                r.getDisplayMetrics());
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Stored for the StaticLayout in onTestSize; no refit happens here.
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    public void setInnerShadowBlur(float aRadius) {
        mInnerShadowBlur = aRadius;
        // INNER blurs only inside the glyph edges; onDraw draws the inner shadow only while the
        // radius is above 0.
        mBlurMaskFilter = new BlurMaskFilter(mInnerShadowBlur, BlurMaskFilter.Blur.INNER);
        mPaintIsInvalid = true;
    }

    public void setInnerShadowColor(int aColor) {
        mInnerShadowColor = aColor;
        mPaintIsInvalid = true;
    }

    public void setInnerShadowOffset(PointF aOffset) {
        // Read only to derive the inner-shadow stroke width in onDraw.
        mInnerShadowOffset = aOffset;
        mPaintIsInvalid = true;
    }

    @Override
    public int getMaxLines() {
        // Returns the value the fitting code uses, -1 when unlimited.
        return mMaxLines;
    }

    public void setTextShadowColor(int aShadowColor) {
        // A new Paint each call; onDraw reads only its color.
        mShadowPaint = new Paint();
        mShadowPaint.setColor(aShadowColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout l = getLayout();
        // Without a layout, TextView's own assumeLayout is called through reflection to build one;
        // if that fails the superclass draws normally and layers needing a layout are skipped.
        if (l == null) {
            try {
                final Class<?> cls1 = Class.forName("android.widget.TextView");
                final Method method = cls1.getDeclaredMethod("assumeLayout");
                method.setAccessible(true);
                method.invoke(this);
            } catch (Exception e) {
                super.onDraw(canvas);
                e.printStackTrace();
            }
            l = getLayout();

        }

        // Saved text colors and paint so the passes below can change them and the paint can be put
        // back afterwards.
        mIsDrawing = true;
        restoreColors = getTextColors();
        restoreColor = getCurrentTextColor();
        restorePaint.set(getPaint());

        // Draws the whole text once with a shadow layer in the shadow color, then resets the paint
        // so the main pass has no shadow.
        if (mShadowPaint != null) {
            getPaint().setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(),
                    mShadowPaint.getColor());
            super.onDraw(canvas);
            getPaint().set(restorePaint);
        }

        float[] hs = new float[]{0.0f, -1, 0.5f};

        if (mGradientPaint != null && l != null) {
            final float mask = getLayout().getLineLeft(0);
            mGradientPaint.setTypeface(getTypeface());
            canvas.drawText(getText().toString(), mask, l.getLineBaseline(0), mGradientPaint);
        } else {
            super.onDraw(canvas);
        }

        // Rebuilt each draw from the current paint so fitted size changes are followed; the mask
        // filter is cleared so the inner-shadow blur set below in an earlier draw does not carry
        // over.
        if (mStrokeWidth > 0) {
            mStrokeTextPaint.set(getPaint());
            mStrokeTextPaint.setStyle(Paint.Style.STROKE);
            mStrokeTextPaint.setStrokeWidth(mStrokeWidth);
            mStrokeTextPaint.setColor(mStrokeColor);
            mStrokeTextPaint.setTypeface(getTypeface());
            mStrokeTextPaint.setMaskFilter(null);

            if (l != null) {
                // The stroke follows the layout's lines; the inner shadow is drawn as one line at
                // the left padding.
                for (int i = 0; i < l.getLineCount(); i++) {
                    // getLineVisibleEnd leaves out trailing whitespace; each line is offset by the
                    // left padding plus its own left edge.
                    canvas.drawText(getText(), l.getLineStart(i), l.getLineVisibleEnd(i),
                            getPaddingLeft() + l.getLineLeft(i), l.getLineBaseline(i), mStrokeTextPaint);
                }
            }
        }

        if (mInnerShadowBlur > 0) {
            // This order matters: set() copies getPaint()'s mask filter, so the blur is set after.
            mStrokeTextPaint.set(getPaint());
            mStrokeTextPaint.setMaskFilter(mBlurMaskFilter);
            mStrokeTextPaint.setStyle(Paint.Style.STROKE);
            mStrokeTextPaint.setColor(mInnerShadowColor);
            mStrokeTextPaint.setTypeface(getTypeface());
            // Width is the square root of the offset product, e.g. an offset of (2, 8) gives a 4
            // px stroke.
            mStrokeTextPaint.setStrokeWidth((float) Math.sqrt(mInnerShadowOffset.x * mInnerShadowOffset.y));
            if (l != null) {
                canvas.drawText(getText().toString(), getPaddingLeft(), l.getLineBaseline(0),
                        mStrokeTextPaint);
            }
        }


        // Undoes paint changes from the passes above before the next draw.
        getPaint().set(restorePaint);
        mIsDrawing = false;
    }

    private void restoreTextColor() {
        if (restoreColors != null) {
            setTextColor(restoreColors);
        } else {
            setTextColor(restoreColor > 0 ? restoreColor : mStrokeColor);
        }
    }

    @Override
    public Typeface getTypeface() {
        // Resolved lazily from the first CustomStyleSpan in the current text via ReactFontManager,
        // using its family and style; once found it is cached, and it stays null while no such
        // span exists.
        if (mTypeface == null) {
            SpannableString styledText = new SpannableString(getText());
            try {
                Class<?> fontManager = Class.forName("com.facebook.react.views.text.CustomStyleSpan");
                CustomStyleSpan testFace = null;
                String family;
                int weight;
                int style;

                CustomStyleSpan[] spans = (CustomStyleSpan[]) styledText.getSpans(0, getText().length(), fontManager);
                if (spans.length > 0) {
                    testFace = spans[0];
                    family = testFace.getFontFamily();
                    weight = testFace.getWeight();
                    style = testFace.getStyle();
                    mTypeface = ReactFontManager.getInstance().getTypeface(family, style, getContext().getAssets());
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mTypeface;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        // Refits after every text change; the cache is keyed by the new text's hash.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        reAdjust();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cleared before anything else because cached sizes depend on the old box dimensions.
        mTextCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits and re-sizes the gradient only when a dimension actually changed.
        if (w != oldw || h != oldh) {
            reAdjust();
            setupGradientPaint();

        }
    }


}
