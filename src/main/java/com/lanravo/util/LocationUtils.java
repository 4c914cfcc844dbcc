package com.lanravo.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationUtils {
    private static final SimpleDateFormat ISO_DATE_FORMAT;
    /**
     * One handler thread is shared by all instances and started on first use.
     */
    private static Handler sHandler;

    static {
        // Timestamps are written in UTC. This formatter is a single shared instance.
        ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private Context context;

    private LocationManager locationManager;

    public LocationUtils(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startLocationUpdates(null);
    }

      /**
     * Start receiving location updates for the location of the device
     * @param onReceiveLocation Run after we either receive location
     *                          updates or after a timeout expires.
     */
    public void startLocationUpdates(final Runnable onReceiveLocation) {

        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("com.lanravo.sdk.location");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }

        // Create a location listener
        final AtomicBoolean didCancel = new AtomicBoolean();
        LocationListener ll = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                String dateStr = ISO_DATE_FORMAT.format(new Date(location.getTime()));
                Timber.i("Received Location: %s", String.format("%.6f,%.6f,%s", location.getLatitude(), location.getLongitude(), dateStr));

                // Run the external Runnable
                if (onReceiveLocation != null && didCancel.compareAndSet(false, true)) {
                    onReceiveLocation.run();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { /* do nothing */ }

            @Override
            public void onProviderEnabled(String provider) { /* do nothing */ }

            @Override
            public void onProviderDisabled(String provider) { /* do nothing */ }
        };

        // Get a Coarse location only
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        Timber.i("Request single location update");
        locationManager.requestSingleUpdate(criteria, ll, sHandler.getLooper());

        // Run the external Runnable after a timeout expires
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                if (onReceiveLocation != null && didCancel.compareAndSet(false, true)) {
                    onReceiveLocation.run();
                }
            }

         }, 1000);
    }

    public String getLocation() {
        String dateStr;
        Location location = null;

        // Try to grab the location by searching over all locations
        for (String provider : locationManager.getAllProviders()) {
            location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                break;
            }
        }

        if (location != null) {
            // Convert the location timestamp into a string
            dateStr = ISO_DATE_FORMAT.format(new Date(location.getTime()));
            Timber.i("Fetching new location %s", String.format("%.6f,%.6f,%s", location.getLatitude(), location.getLongitude(), dateStr));
            return String.format("%.6f,%.6f,%s", location.getLatitude(), location.getLongitude(), dateStr);
        } else {
            // If we don't have a location ready, lets take the opportunity to request another one.
            // Next time we try this, we may have a location
            startLocationUpdates(null);
        }

        return null;
    }

    public boolean isLocationManagerEnabled() {
        boolean isEnabled = false;

        // Note: never check emulators for location services
        if (!AppUtils.isEmulator()) {
            for (String provider : locationManager.getAllProviders()) {
                Timber.d("%s Location Enabled: %B", provider, locationManager.isProviderEnabled(provider));
                isEnabled |= locationManager.isProviderEnabled(provider);
            }

            try {
                int providersAllowed = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                Timber.d("Providers allowed : %d", providersAllowed);
                // Both conditions must hold: some provider is enabled and the location mode is not
                // off. If the setting cannot be read, the provider result stands alone.
                isEnabled = isEnabled && providersAllowed != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Exception e) {
                // If we have an exception, we cannot determine if location is off
            }
        } else {
            isEnabled = true;
        }

        return isEnabled;
    }
}
