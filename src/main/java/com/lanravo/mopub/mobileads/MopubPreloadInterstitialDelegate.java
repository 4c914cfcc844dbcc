/*
 * Serves interstitials that JS preloads. The ad itself lives in AdProviderMoPub.mInterstitial;
 * this listener only logs failed loads and releases the ad when it is dismissed.
 * displayInterstitialIfLoaded tells JS whether it could show an ad, and the held activity provides
 * the UI thread for show().
 */
package com.lanravo.mopub.mobileads;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.lanravo.util.Timber;

/**
 * Listener of an interstitial that JS preloads, to show later through
 * displayInterstitialIfLoaded.
 */
public class MopubPreloadInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {

    private final Activity mActivity;

    public MopubPreloadInterstitialDelegate(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows the preloaded ad on the UI thread and answers true, or answers false when none is
     * ready.
     */
    public void displayInterstitialIfLoaded(Callback callback) {
        final MoPubInterstitial interstitial = AdProviderMoPub.mInterstitial;
        // Checked on the calling thread; the callback gets true as soon as show is queued, before
        // it has actually run.
        if (interstitial != null && interstitial.isReady()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitial.show();
                }
            });
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Timber.d("Mopub failed to preload %s", errorCode);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Destroys and clears the shared ad, so later calls answer false until another ad loads.
        AdProviderMoPub.onDestroy();
    }
}
