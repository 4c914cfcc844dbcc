// Stand-in for Google Mobile Ads' AdSize: the size of a banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
    /**
     * As wide as the screen, 50 dp high.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    public int getWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Always 50 dp; real ones vary with screen height.
        return Math.round(50 * metrics.density);
    }
}
