/*
 * Base listener for the first-launch video ad. It sets the shared ready flag when an ad loads,
 * logs failures, and destroys the ad kept in loadedInterstitial once that ad is dismissed.
 * Subclasses set loadedInterstitial, and the dismiss handler clears it again.
 */
package com.lanravo.mopub.mobileads;

import com.lanravo.util.Timber;

/**
 * Listener of the first-launch intro video. FTUEFragment overrides the load callbacks to show the
 * video or fall back to the slides, and keeps the shown ad in loadedInterstitial.
 */
public class FTUEInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {

    protected MoPubInterstitial loadedInterstitial;

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Keeps WelcomeActivity open when the video's activity returns to it.
        AdProviderMoPub.readyToDisplayAds = true;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Timber.d("FTUE video failed to load %s", errorCode);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Nulled after destroy so a repeated dismiss callback cannot destroy the same ad twice.
        if (loadedInterstitial != null) {
            loadedInterstitial.destroy();
            loadedInterstitial = null;
        }
    }
}
