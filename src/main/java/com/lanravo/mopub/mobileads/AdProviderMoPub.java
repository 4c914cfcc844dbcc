/*
 * Picks and loads MoPub interstitials for named ad locations, keeping the current ad and a display
 * flag in static fields that the whole app shares. displayAd reads the stored ad units, and
 * getUnitKey turns the location plus this device's size class and orientation into a unit id.
 * displayAdForUnit then loads that unit with the caller's listener, which hears the result.
 * onDestroy releases the held ad.
 */
package com.lanravo.mopub.mobileads;

import android.app.Activity;
import android.content.res.Configuration;

import com.lanravo.model.MoPubAdUnits;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.Timber;

/**
 * Loads MoPub interstitials. One ad is kept at a time, in mInterstitial, until onDestroy.
 */
public class AdProviderMoPub {

    /**
     * Ad location of the interstitial shown on the match screens.
     */
    public static final String INTERSTITIAL = "interstitial";

    /**
     * Set while a loaded ad is to be shown; PassthroughActivity then stays open when the activity
     * it started returns.
     */
    public static boolean readyToDisplayAds;

    /**
     * Written by displayAdForUnit and read by MopubPreloadInterstitialDelegate; each load replaces
     * the reference held here.
     */
    public static MoPubInterstitial mInterstitial;

    public static void onDestroy() {
        if (mInterstitial != null) {
            mInterstitial.destroy();
            // Cleared after destroy so a second onDestroy call does nothing.
            mInterstitial = null;
        }
    }

    /**
     * The unit id for an ad location on this device. Each location's value maps a device key, as
     * "AndroidPhone_portrait" or "AndroidTablet_landscape", to a unit id. Empty when there is none.
     */
    public static String getUnitKey(String aLocation, MoPubAdUnits[] aUnits, Activity aActivity) {
        Configuration config = aActivity.getResources().getConfiguration();
        // Screens of size class LARGE or XLARGE count as tablets; NORMAL and SMALL count as
        // phones.
        boolean tablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Any orientation other than landscape, including undefined, maps to portrait; e.g. a
        // large screen held sideways gives "AndroidTablet_landscape".
        String device = (tablet ? "AndroidTablet_" : "AndroidPhone_")
                + (config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");

        // The first unit for the location that has an entry for this device wins; a unit without
        // one is skipped, so a later unit for the same location can still match.
        for (MoPubAdUnits unit : aUnits) {
            if (aLocation.equals(unit.getLocation()) && unit.getValue() != null) {
                Object unitKey = unit.getValue().get(device);
                if (unitKey != null) {
                    return unitKey.toString();
                }
            }
        }
        return "";
    }

    /**
     * Starts loading the unit's ad; the listener hears whether it loaded and shows it.
     */
    public static void displayAdForUnit(Activity aActivity, String aUnitKey,
            MoPubInterstitial.InterstitialAdListener aListener) {
        // mInterstitial is set before loading, so the shared field points at the newest ad even
        // while it is still loading.
        mInterstitial = new MoPubInterstitial(aActivity, aUnitKey);
        mInterstitial.setInterstitialAdListener(aListener);
        mInterstitial.load();
    }

    /**
     * Loads the ad of the stored unit for a location, if this device has one.
     */
    public static void displayAd(Activity aActivity, String aMatchId, String aLocation,
            MoPubInterstitial.InterstitialAdListener aListener) {
        MoPubAdUnits[] units = LanravoPreferences.instance(aActivity).getMopubAdUnits();
        if (units != null) {
            String unitKey = getUnitKey(aLocation, units, aActivity);
            // An empty key means no unit for this device; then nothing loads and the listener is
            // never called.
            if (unitKey.length() > 0) {
                // aMatchId is used only in this log line.
                Timber.d("Loading ad %s for match %s", unitKey, aMatchId);
                displayAdForUnit(aActivity, unitKey, aListener);
            }
        }
    }
}
