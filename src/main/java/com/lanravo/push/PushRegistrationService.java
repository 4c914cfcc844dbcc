/*
 * Sends the device's push token to the server for the current user and records the outcome in
 * LanravoPreferences. The token is saved locally first, so the no-argument register can send it
 * again later. The network call then runs on a new thread, and its result overwrites the saved
 * token and sets the registered state.
 */
package com.lanravo.push;

import android.content.Context;

import com.lanravo.api.ApiClient;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.Timber;

/**
 * Registers the device's push token with the server for the signed-in player, off the main
 * thread (the API call is synchronous), and keeps the registered token and its state.
 */
public class PushRegistrationService {

    /**
     * Registers the token stored earlier; does nothing when none was given yet.
     */
    public static void register(Context context) {
        PushToken stored = LanravoPreferences.instance(context).getPushToken();
        if (stored != null) {
            register(context, stored.token);
        }
    }

    public static void register(final Context context, final String pushToken) {
        final LanravoPreferences prefs = LanravoPreferences.instance(context);
        // Saved before the user check, so a token given while no user id is stored is kept for a
        // later register(Context).
        prefs.savePushToken(new PushToken(pushToken));
        final String userId = prefs.getCurrentUserId();
        if (userId == null) {
            return;
        }
        // Each call starts a new thread because the API call blocks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushToken registered = ApiClient.getInstance(context).user().registerPushToken(userId, new PushToken(pushToken));
                    // Keeps the token the server returns in place of the one saved above.
                    prefs.savePushToken(registered);
                    prefs.savePushTokenState(true);
                } catch (Exception e) {
                    Timber.e(e, "Could not register the push token");
                    // Any failure marks the token unregistered but leaves the locally saved token
                    // in place.
                    prefs.savePushTokenState(false);
                }
            }
        }).start();
    }
}
