// Stand-in for Google Mobile Ads' PublisherAdView: a banner view. No ad ever loads, so it stays
// empty.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * No ad is served; with no listener set there is no one to tell.
     */
    public void loadAd(PublisherAdRequest request) {
    }

    public void destroy() {
    }
}
