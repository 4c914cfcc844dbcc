package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;

/**
 * ViewUtils contains static methods to manipulate views or get reference to
 * values from resources. The class should contain methods that contain more
 * logic than a single line of code.
 *
 */
public final class ViewUtils
{

    /**
     * Not private, so it is visible within the package. Any instantiation throws.
     */
    ViewUtils()
    {
        throw new RuntimeException("ViewUtils is intended to be used statically");
    }

    /**
     * Check if the specified view is in portrait mode. This is a convenience
     * method for isPortrait(Context)
     *
     * @param aView
     *            The view to refer to get the current orientation
     * @return true if the device is in portrait orientation, otherwise false.
     * @see ViewUtils#isPortrait(Context)
     */
    public static boolean isPortrait(final View aView)
    {
        return isPortrait(aView.getContext());
    }

    /**
     * Check if the current orientation of the device is portrait or not
     *
     * @param aContext
     *            A context bound to the device to get the current orientation
     * @return true if the device is in portrait orientation, otherwise false.
     */
    public static boolean isPortrait(final Context aContext)
    {
        return aContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Convenience method to change the visibility status of a view.
     *
     * @param aView
     *            - View to change.
     * @param value
     *            - True for visible, False for GONE.
     */
    public static void show(final View aView, final boolean value)
    {
        int visibility = value ? View.VISIBLE : View.GONE;
        if (aView != null) aView.setVisibility(visibility);
    }

    /**
     * Convenience method to find a view by id and set its onClick listener at
     * the same time
     *
     * @param aParent
     *            - Parent view to find child view by id in.
     * @param aId
     *            -Resource integer for id of the view
     * @param aListener
     *            - onClick listener to set the view to
     * @return View found in the given parent with the given id.
     */
    public static <T extends View> T byIdWithClick(final View aParent, final int aId, final View.OnClickListener aListener)
    {
        T result = byId(aParent, aId);
        if (result != null)
        {
            result.setClickable(true);
            result.setOnClickListener(aListener);
        }
        return result;
    }

    /**
     * Convenience method to find a view by id and set its onClick listener at
     * the same time
     *
     * @return View found in the given parent with the given id.
     */
    public static <T extends View> T byIdWithClick(final Activity aActivity, final int aId, final View.OnClickListener aListener)
    {
        T result = byId(aActivity, aId);
        if (result != null)
        {
            result.setOnClickListener(aListener);
        }
        return result;
    }

    /**
     * Convenience method to find a view by id, without having to do a cast.
     * <p>
     * Example
     * <p>
     * <code>
     * // Old -> TextView tv = (TextView) convertView.findViewById(R.id.text1);
     * <p>
     * // New -> TextView tv = ViewUtils.byId(convertView, R.id.text1);
     * </code>
     * </p>
     *
     * @return View found in the given parent with the given id.
     */
    public static <T extends View> T byId(final Activity aActivity, final int aId)
    {
        return (T) aActivity.findViewById(aId);
    }

    /**
     * Convenience method to find a view by id, without having to do a cast.
     * <p>
     * Example
     * <p>
     * <code>
     * // Old -> TextView tv = (TextView) convertView.findViewById(R.id.text1);
     * <p>
     * // New -> TextView tv = ViewUtils.byId(convertView, R.id.text1);
     * </code>
     * </p>
     *
     * @return View found in the given parent with the given id.
     */
    public static <T extends View> T byId(final View aParent, final int aId)
    {
        return (T) aParent.findViewById(aId);
    }

    /**
     * Convenience method to translate HTML representation (#... colors) to text
     * annotated with HTML spans to use in a view.
     */
    public static void fromHtml(final TextView view, final int stringResourceId, final Integer... formatterArgs)
    {
        final String raw = view.getContext().getString(stringResourceId, (Object[]) formatterArgs);
        fromHtml(view, raw);
    }

    /**
     * Convenience method to translate HTML representation (#... colors) to text
     * annotated with HTML spans to use in a view.
     */
    public static void fromHtml(final TextView view, final String stringResource, final Integer... formatterArgs)
    {
        String raw = String.format(stringResource, (Object[]) formatterArgs);
        fromHtml(view, raw);
    }

    public static void fromHtml(final TextView view, final String stringResource)
    {
        fromHtml(view, stringResource, Gravity.TOP);
    }

    /**
     * Convenience method to translate HTML representation (#... colors) to text
     * annotated with HTML spans to use in a view.
     */
    public static void fromHtml(final TextView view, final String stringResourceId, final int aGravity)
    {
        view.setText(Html.fromHtml(stringResourceId, new Html.ImageGetter()
        {
            @Override
            public Drawable getDrawable(String source)
            {
                Drawable d = null;
                try
                {
                    int id = Integer.parseInt(source);

                    d = view.getContext().getResources().getDrawable(id);
                    if (d instanceof BitmapDrawable)
                    {
                        ((BitmapDrawable) d).setGravity(aGravity);
                    }
                    int descent = 0;
                    if (view.getPaint() != null)
                    {
                        descent = view.getPaint().getFontMetricsInt().descent;
                    }
                    // Extend the bounds by the font descent.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() + descent);
                }
                catch (Resources.NotFoundException iae)
                {
                    Timber.e(iae, "Image not found. Check the ID.");
                }
                catch (NumberFormatException e)
                {
                    Timber.e(e, "Source string not a valid resource ID.");
                }
                return d;
            }
        }, null));
    }

    public static void placeholderToast(final Context aContext, final String toast)
    {
        Toast.makeText(aContext, toast, Toast.LENGTH_SHORT).show();
    }

    public static void showKeyboard(final View aView)
    {
        if (aView != null)
        {
            InputMethodManager mgr = (InputMethodManager) aView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(aView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(final View aView)
    {
        if (aView != null)
        {
            InputMethodManager mgr = (InputMethodManager) aView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(aView.getWindowToken(), 0);
        }
    }

    @DrawableRes
    public static int getTierImage(final int aMultiplier)
    {
        // Any multiplier other than 2, 3, 4 or 6, including 5, falls back to the 1x medal.
        switch (aMultiplier)
        {
            case 2:
                return R.drawable.ic_2x_tier_medal;
            case 3:
                return R.drawable.ic_3x_tier_medal;
            case 4:
                return R.drawable.ic_4x_tier_medal;
            case 6:
                return R.drawable.ic_6x_tier_medal;
            default:
                return R.drawable.ic_1x_tier_medal;
        }
    }

    /**
     * @return the number rounded down to three significant figures, with a
     * K, M, B or T suffix for large values
     */
    public static String roundDown3SigFigs(double aNumber)
    {
        String suffix = "";
        double num = aNumber;
        String out;

        if (num < 1000)
        {
            out = String.format("%.0f", num);
        }
        else if (num < 10000)
        {
            out = String.format("%.2f", Math.floor(num / 10) / 100);
            suffix = "K";
        }
        else if (num < 100000)
        {
            out = String.format("%.1f", Math.floor(num / 100) / 10);
            suffix = "K";
        }
        else if (num < 1000000)
        {
            out = String.format("%.0f", Math.floor(num / 1000));
            suffix = "K";
        }
        else if (num < 10000000)
        {
            out = String.format("%.2f", Math.floor(num / 10000) / 100);
            suffix = "M";
        }
        else if (num < 100000000)
        {
            out = String.format("%.1f", Math.floor(num / 100000) / 10);
            suffix = "M";
        }
        else if (num < 1000000000)
        {
            out = String.format("%.0f", Math.floor(num / 1000000));
            suffix = "M";
        }
        else if (num < 10000000000l)
        {
            out = String.format("%.2f", Math.floor(num / 10000000) / 100);
            suffix = "B";
        }
        else if (num < 100000000000l)
        {
            out = String.format("%.1f", Math.floor(num / 100000000) / 10);
            suffix = "B";
        }
        else if (num < 1000000000000l)
        {
            out = String.format("%.0f", Math.floor(num / 1000000000));
            suffix = "B";
        }
        else
        {
            out = String.format("%.2f", Math.floor(num / 10000000000l) / 100);
            suffix = "T";
        }
        // Trailing zeros are trimmed by fixed cut positions, which assume a single leading digit.
        // For example, "1.00" becomes "1" and "1.50" becomes "1.5", but "10.0" is cut to "10".
        if (out.contains("."))
        {
            if (out.endsWith(".00"))
            {
                out = out.substring(0, 1);
            }
            else if (out.endsWith(".0"))
            {
                out = out.substring(0, 2);
            }
            else if (out.endsWith("0"))
            {
                out = out.substring(0, 3);
            }
        }
        return out + suffix;
    }

    /**
     * Nifty little abstraction to get rid of having to declare a hundred empty
     * methods each time we implement a simple TextWatcher
     *
     */
    public static abstract class TextChangedListener implements TextWatcher
    {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    }

}
