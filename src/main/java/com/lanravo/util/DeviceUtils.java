/*
 * Wraps a Context to read device identifiers and drive the vibrator. getDeviceId and getMACAddress
 * query system services, while the static isAndroidEmulator looks only at Build.PRODUCT.
 */
package com.lanravo.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceUtils {

    private Context 	context;
    /**
     * Durations in milliseconds, alternating off and on: start at once, then three 100 ms buzzes,
     * each followed by a 500 ms pause.
     */
    long [] threeTimesVibratePattern = {0,100,500,100,500,100,500};

    public DeviceUtils(Context context) {
        this.context = context;
    }

    /**
     * Get a unique id for the device
     * This uses android id, device id, and sim serial to generate
     * an unique id
     */
    public String getDeviceId() {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String deviceId = tm.getDeviceId();
        final String simSerialNumber = tm.getSimSerialNumber();

        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The UUID is built from hash codes. The high half is the ANDROID_ID hash. The low half
        // puts the device id hash in its upper 32 bits and ORs in the SIM serial hash. Any missing
        // value counts as 0.
        UUID deviceUuid = new UUID(
                androidId == null ? 0 : androidId.hashCode(),
                ((long)(deviceId == null ? 0 : deviceId.hashCode()) << 32) | (simSerialNumber != null ? simSerialNumber.hashCode() : 0));
        return deviceUuid.toString();
    }

    public void vibrateThreeTimes() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once.
        v.vibrate(threeTimesVibratePattern, -1);
    }

    /**
     * Return device's mac address
     */
    public String getMACAddress() {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo  info = manager.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * Returns true if the user is on an android emulator
     */
    public static final boolean isAndroidEmulator() {
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        boolean emulator = false;
        if (product != null) {
            // A product of exactly sdk matches, as does any product containing _sdk or sdk_. A
            // null product gives false.
            emulator = product.equals("sdk") || product.contains("_sdk")
                    || product.contains("sdk_");
        }
        return emulator;
    }
}
