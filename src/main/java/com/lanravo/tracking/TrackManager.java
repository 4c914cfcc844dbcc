/*
 * Keeps one static tracker instance, which initTracker builds from a fixed partner name and the
 * game id stored in preferences. The two send methods use that instance to link a user id and to
 * report deposit events. Any call made before initTracker is dropped without notice, so
 * initTracker has to run first.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.kochava.android.tracker.Feature;
import com.lanravo.util.LanravoPreferences;

import java.util.HashMap;

public class TrackManager {
    private static String SKZ_KOCHAVA_EVENT_DEPOSIT = "deposit";
    private static String SKZ_KOCHAVA_IDENTITY_USERID = "lanravo_userId";
    private static String SKZ_KOCHAVA_PARTNER_NAME = "lanravo";    //partner_name
    private static String SKZ_KOCHAVA_GAME_ID = "partnerId";
    /**
     * Stays null until initTracker runs; both send methods check it and do nothing while it is
     * null.
     */
    private static Feature kTracker = null;

    public static void initTracker(Context context) {
        // Repeated calls keep the first instance, so a later context or a changed game id is never
        // picked up.
        if (kTracker == null) {
            HashMap<String, Object> dataMap = new HashMap<>();
            dataMap.put("partner_name", SKZ_KOCHAVA_PARTNER_NAME);
            dataMap.put(SKZ_KOCHAVA_GAME_ID, LanravoPreferences.instance(context).getGameId());
            kTracker = new Feature(context, dataMap);
        }
    }

    /**
     * Send the user ID of the unique Lanravo user who performed in-app actions.
     */
    public static void sendIdentityLinkEvent(String userId) {
        if (kTracker != null) {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put(SKZ_KOCHAVA_IDENTITY_USERID, userId);
            kTracker.linkIdentity(dataMap);
        }
    }

    /**
     * send the deposit amount that the user just made.
     */
    public static void sendDepositAmountEvent(String depositAmount) {
        if (kTracker != null) {
            kTracker.event(SKZ_KOCHAVA_EVENT_DEPOSIT, depositAmount);
        }
    }
}
