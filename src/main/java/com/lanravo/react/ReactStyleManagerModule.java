/*
 * Exposes the theme JSON to native code through static lookups, each of which parses the whole
 * theme text again via getTheme. Image and font lookups return plain strings. Colour and gradient
 * lookups turn "#..." strings into Android colour ints with Color.parseColor. A theme that cannot
 * be read or parsed surfaces from any lookup as an IllegalStateException.
 */
package com.lanravo.react;

import android.content.Context;
import android.graphics.Color;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.lanravo.util.ThemeManagerUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The app's theme (res/raw/theme.json) for native screens styled like the React ones. Each
 * lookup reads the theme again.
 */
public class ReactStyleManagerModule extends ReactContextBaseJavaModule {

    public ReactStyleManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ReactStyleManager";
    }

    /**
     * The drawable name the theme gives for the key, or "" when it gives none.
     */
    public static String getImageUrlByKey(String key, Context context) {
        return getTheme(context).optString(key);
    }

    /**
     * The colours of a gradient, given in the theme as an array of "#RRGGBB" strings.
     */
    public static int[] getGradientsByKey(String key, Context context) {
        try {
            // getJSONArray throws when the key is missing or holds no array, and that becomes an
            // IllegalArgumentException naming the key.
            JSONArray colors = getTheme(context).getJSONArray(key);
            int[] gradients = new int[colors.length()];
            for (int i = 0; i < gradients.length; i++) {
                // E.g. ["#FF0000", "#0000FF"] gives two ints, red then blue, in theme order; a
                // malformed colour string makes parseColor throw, and this method does not catch
                // it.
                gradients[i] = Color.parseColor(colors.getString(i));
            }
            return gradients;
        } catch (JSONException e) {
            throw new IllegalArgumentException("No gradient in theme: " + key, e);
        }
    }

    /**
     * A colour given in the theme as "#RRGGBB" or "#AARRGGBB".
     */
    public static int getColorForConstant(String key, Context context) {
        return Color.parseColor(getTheme(context).optString(key));
    }

    /**
     * A font name; callers load "fonts/" + name + ".otf" from the assets.
     */
    public static String getFontForConstant(String key, Context context) {
        return getTheme(context).optString(key);
    }

    private static JSONObject getTheme(Context context) {
        try {
            // Parsed afresh on every call; nothing is cached in this class.
            return new JSONObject(ThemeManagerUtil.instance(context).getThemeJsonString());
        } catch (IOException | JSONException e) {
            // Read and parse failures both become unchecked, so the public lookups need no throws
            // clause.
            throw new IllegalStateException("Cannot read the theme", e);
        }
    }
}
