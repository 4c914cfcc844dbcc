/*
 * Static check of the active network through the system ConnectivityManager.
 */
package com.lanravo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return true when a network is active and connected.
     */
    public static boolean isNetworkConnected(Context aContext) {
        ConnectivityManager connMgr = (ConnectivityManager) aContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = connMgr.getActiveNetworkInfo();
        // No active network gives null, reported as not connected; a network that is still
        // connecting also counts as not connected.
        return activeNet != null && activeNet.isConnected();
    }
}
