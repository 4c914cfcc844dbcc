// Stand-in for React Native's ReactFontManager: finds the typeface for a font family.
package com.facebook.react.views.text;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class ReactFontManager {
    private static final ReactFontManager sInstance = new ReactFontManager();

    public static ReactFontManager getInstance() {
        return sInstance;
    }

    /**
     * Loads "fonts/<family>.ttf" or "fonts/<family>.otf" from the assets; without either, the
     * system font of that family name.
     */
    public Typeface getTypeface(String fontFamily, int style, AssetManager assets) {
        String[] extensions = {".ttf", ".otf"};
        for (String extension : extensions) {
            try {
                // React Native also tries style-suffixed files such as _bold and caches typefaces;
                // this does neither.
                return Typeface.create(Typeface.createFromAsset(assets, "fonts/" + fontFamily + extension), style);
            } catch (RuntimeException notFound) {
                // Try the next extension.
            }
        }
        return Typeface.create(fontFamily, style);
    }
}
