package com.lanravo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.support.v4.util.SimpleArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import com.lanravo.R;

/**
 * A Utility class that makes use of the Typefaces in the assets folder
 *
 */
public class FontManager {
    /**
     * This literal is two UTF-16 chars, so swapping it in for one char makes the text one char
     * longer.
     */
    public static final String Z_SYMBOL_CODE = "\uD83C\uDD69";

    /**
     * A {@link TypefaceSpan} that returns the attached Typeface
     */
    public static class AssetTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        /**
         * @param type
         *            The Typeface to use in the span
         */
        public AssetTypefaceSpan(final Typeface type) {
            // The family name passed to super is not what gets drawn, because getTypeface and both
            // update methods use newType.
            super("");
            newType = type;
        }

        /**
         * @see android.text.style.TypefaceSpan#getTypeface()
         */
        @Override
        public Typeface
                getTypeface() {
            return newType;
        }

        /**
         * @see android.text.style.TypefaceSpan#updateDrawState(android.text.TextPaint)
         */
        @Override
        public void
                updateDrawState(final TextPaint ds) {
            // Drawing and measuring must apply the same typeface, or measured widths would not
            // match the drawn glyphs.
            applyTypeFace(ds, newType);
        }

        /**
         * @see android.text.style.TypefaceSpan#updateMeasureState(android.text.TextPaint)
         */
        @Override
        public void
                updateMeasureState(final TextPaint paint) {
            // Kept in step with updateDrawState so layout sees the same typeface it draws with.
            applyTypeFace(paint, newType);
        }

        /**
         * @param paint The text paint to apply the Typeface
         * @param tf The Typeface to apply to the text paint
         */
        static void applyTypeFace(final Paint paint, final Typeface tf) {
            // With no current typeface, old style counts as 0 and nothing is faked.
            final Typeface old = paint.getTypeface();
            final int oldStyle = old == null ? 0 : old.getStyle();
            // These are the styles the paint already asked for that tf cannot supply. For example,
            // an old BOLD_ITALIC (3) over a NORMAL tf (0) gives 3, so both fake bold and skew are
            // applied.
            final int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                // A negative skew slants glyphs to the right to imitate italic.
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    /**
     * Created lazily. It keeps the AssetManager of the first Context it was given.
     */
    private static FontManager sInstance;

    /**
     *
     * @param aContext
     *            The Context to use when accessing the Font manager
     * @return The singleton instance of the FontManager
     */
    public static FontManager instance(Context aContext) {
        return instance(aContext, null);
    }

    public static FontManager instance(Context aContext, String filename) {
        // Only the first caller's Context supplies assets; later Contexts are ignored.
        if (null == sInstance) {
            sInstance = new FontManager();
            sInstance.assets = aContext.getAssets();
        }

        // A non-null filename replaces the default on every call, but only if that font loads.
        if (null != filename) {
            sInstance.setDefault(filename);
        }

        return sInstance;
    }

    private String defaultFilename;
    private AssetManager assets;
    private SimpleArrayMap<String, Typeface> fonts = new SimpleArrayMap<String, Typeface>();

    /**
     * Constructor
     */
    private FontManager() {
    }

    /**
     * Set the default font to the given font name
     *
     * @param name
     *            the name of the font to set as the default
     */
    public void
            setDefault(final String name) {
        // getFont loads and caches the font as a side effect, so a name that fails to load leaves
        // the default unchanged.
        if (null != name && null != getFont(name)) {
            defaultFilename = name;
        }
    }

    /**
     * Return the default font name
     *
     * @return the name of the default font
     */
    public
            String
            getDefaultFontName() {
        return defaultFilename;
    }

    public Typeface getDefaultFont() {
        return getFont(defaultFilename);
    }

    /**
     * Return the Font Typeface specified by the name
     *
     * @param name
     *            of the font to return
     * @return the specified font Typeface
     */
    public Typeface
            getFont(final String name) {
        // Only successful loads are cached, so asking again for a font that failed retries the
        // load and logs again.
        return fonts.containsKey(name) //
                ? fonts.get(name) // return the previously fetched font
                : fetchFont(name); // fetch the font for the first time
    }

    /**
     * Fetches the font and caches it.
     *
     * @param filename
     *            of the font to fetch
     * @return the specified font Typeface or null if it could not be found or
     *         loaded
     */
    private Typeface fetchFont(String filename) {
        // Stays null when loading throws, and callers get null back.
        Typeface type = null;

        try {
            // load the font and cache it
            type = Typeface.createFromAsset(assets, filename);
            fonts.put(filename, type);
        } catch (RuntimeException e) {
            Timber.e("Could not find font at '%s'", filename);
            e.printStackTrace();
        }

        return type;
    }

    public static
            Spannable
            cashSpan(Context ctx, CharSequence string) {
        return gradientResourceSpan(ctx, string, R.color.cash_top,
                R.color.cash_bottom);
    }

    public static
            Spannable
            zSpan(Context ctx, CharSequence string) {
        return gradientResourceSpan(ctx, string, R.color.z_top, R.color.z_bottom);
    }

    public static
            Spannable
            ticketzSpan(Context ctx, CharSequence string) {
        return gradientResourceSpan(ctx, string, R.color.ticketz_top,
                R.color.ticketz_bottom);
    }

    public static
            Spannable
            gradientResourceSpan(Context ctx, CharSequence string,
                    @ColorRes int start, @ColorRes int end) {
        // A two-colour gradient at angle 0, which runs top to bottom.
        int[] colors = new int[] { ctx.getResources().getColor(start),
                ctx.getResources().getColor(end) };
        return gradientSpan(string, colors, 0f);
    }

    public static
            Spannable
            gradientResourceSpan(Context ctx, CharSequence string,
                    @ArrayRes int colors) {
        int[] c = ctx.getResources().getIntArray(colors);
        return gradientSpan(string, c, 0f);
    }

    public static
            Spannable
            gradientSpan(CharSequence string, int[] colors, float angle) {
        final SpannableStringBuilder span = new SpannableStringBuilder(string);
        // Covers the whole text. Exclusive ends mean text inserted at either edge does not take
        // the gradient.
        span.setSpan(new GradientSpan(colors, angle), 0, string.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static
            Spannable
            colorSpan(CharSequence string, int color) {
        final SpannableStringBuilder span = new SpannableStringBuilder(string);
        span.setSpan(new ForegroundColorSpan(color), 0, string.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Creates a Spannable with the default font from the given CharSequence
     *
     * @param string
     *            The CharSequence to span with the font
     * @return the spannable with the font
     */
    public
            Spannable
            span(CharSequence string) {
        return span(string, defaultFilename);
    }

    /**
     * Creates a Spannable with the specified font from the given CharSequence
     *
     * @param string
     *            The CharSequence to span with the font
     * @param type
     *            The font to user for the spannable
     * @return the spannable with the font
     */
    public
            Spannable
            span(CharSequence string, String type) {
        Typeface font = getFont(type);
        final SpannableStringBuilder span = new SpannableStringBuilder(string);

        // When the font cannot be loaded, the text is returned unstyled rather than failing.
        if (font != null) {
            span.setSpan(new AssetTypefaceSpan(font), 0, string.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }

    /**
     * Creates a SpannableStringBuilder with the font "fonts/symbola.otf" from the given
     * String that will show a "Z" from the font in the correct case
     *
     * @param baseString
     *            The String from which Z needs to be replaced
     * @return the SpannableStringBuilder with symbola font converted "Z", null if there was
     *         not a "z" after the first character of the string
     */
    public
            SpannableStringBuilder
            changeZStringToZSymbol(String baseString) {
        // Searching a lowercase copy finds either z or Z. Only a match after the first char is
        // replaced; one at index 0, or no match, returns null.
        int startIndex = baseString.toLowerCase().indexOf("z");
        SpannableStringBuilder result = null;


        if (startIndex > 0) {
            result =
                    new SpannableStringBuilder(baseString);

            // Spanning the symbola font to z
            result.setSpan(
                    new AssetTypefaceSpan(getFont("fonts/symbola.otf")),
                    startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            result.replace(startIndex, startIndex + 1, Z_SYMBOL_CODE);
        }

        return result;

    }
}
