/*
 * Captures a one-time snapshot of device state for the React Native side: the stored device UUID,
 * whether the active connection is Wi-Fi, whether RootUtil reports the device as rooted, and which
 * location providers are enabled. getDevice builds the snapshot through the private constructor,
 * and getMap copies every field into a WritableNativeMap keyed by the field names. Nothing is
 * refreshed afterwards, so a caller needs a new Device to see later changes.
 */
package com.lanravo.model;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.util.RootUtil;
import com.lanravo.util.LanravoPreferences;

import java.util.List;

public class Device {
    public final String id;
    public final boolean wifi;
    public final boolean rooted;
    public final boolean gps;
    public final boolean network_location;
    /**
     * These two are fixed values rather than probed ones, and getMap still sends them, so the map
     * always carries seven keys.
     */
    public final boolean location_services = true;
    public final boolean mock_location = false;

    private Device(Context aCtx) {
        id = LanravoPreferences.instance(aCtx).getDeviceUUID();

        ConnectivityManager connMgr = (ConnectivityManager) aCtx.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = connMgr.getActiveNetworkInfo();
        // False when there is no active network, when it is not connected yet, or when it is a
        // mobile or other non-Wi-Fi type.
        wifi = (activeNet != null && activeNet.isConnected() &&
            activeNet.getType() == ConnectivityManager.TYPE_WIFI);

        rooted = RootUtil.isDeviceRooted(aCtx);

        boolean netLoc, gpsLoc;
        LocationManager locationManager = (LocationManager) aCtx.getSystemService(Context.LOCATION_SERVICE);
        // Passing true lists only enabled providers, so gps and network_location mean enabled, not
        // merely present on the device.
        List<String> providers = locationManager.getProviders(true);
        gpsLoc = netLoc = false;
        for (String provider : providers) {
            if (LocationManager.GPS_PROVIDER.equals(provider))
                gpsLoc = true;
            if (LocationManager.NETWORK_PROVIDER.equals(provider))
                netLoc = true;
        }
        gps = gpsLoc;
        network_location = netLoc;
    }

    public static Device getDevice(Context aCtx) {
        return new Device(aCtx);
    }

    public WritableNativeMap getMap() {
        WritableNativeMap deviceInfo = new WritableNativeMap();
        deviceInfo.putString("id", id);
        deviceInfo.putBoolean("wifi", wifi);
        deviceInfo.putBoolean("rooted", rooted);
        deviceInfo.putBoolean("gps", gps);
        deviceInfo.putBoolean("network_location", network_location);
        deviceInfo.putBoolean("location_services", location_services);
        deviceInfo.putBoolean("mock_location", mock_location);

        return deviceInfo;
    }

    /**
     * Unlike the wifi field, this accepts any connected network type; having no active network
     * yields false.
     */
    public static boolean getNetworkConnectionState(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (isConnected) {
            return activeNetwork.isConnected();
        }
        return false;
    }
}
