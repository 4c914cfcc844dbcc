package com.lanravo.push;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanravo.activity.HomeActivity;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.Timber;
import com.squareup.otto.Bus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Intent service that routes incoming push messages out through either a system
 * notification, an otto bus message, or saved preferences depending on which activity is active.
 *
 */
public class PushRoutingService extends IntentService {

    public static final String EXTRA_PUSH_MSG = "pushMessage";
    public static final Bus PUSH_MESSAGE_BUS = new Bus();
    public static final Monitor LIFECYCLE_MONITOR = new Monitor();

    private static final AtomicInteger IDS = new AtomicInteger(0);
    public static int UNIQUE_REQUEST_CODE = 0;
    private LanravoPreferences mPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = LanravoPreferences.instance(this);
    }

    /**
     * Unregistering first keeps LIFECYCLE_MONITOR from being added twice when this is called more
     * than once, which would double every resume and pause count.
     */
    public static void registerLifeCycleMonitor(Context aContext) {
        try {
            ((Application) aContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (Exception e) {
            Timber.e(e, "Failed to unregister lifecycle callbacks!");
        }

        try {
            ((Application)aContext.getApplicationContext()).registerActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (Exception e) {
            Timber.e(e, "Failed to register lifecycle callbacks!");
        }
    }

    public PushRoutingService() {
        super(PushRoutingService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent aIntent) {
        final PushMessage msg = aIntent.getParcelableExtra(EXTRA_PUSH_MSG);
        // With no activity resumed the push becomes a system notification; a null message is
        // skipped, since systemNotification reads its fields without a check.
        if (LIFECYCLE_MONITOR.getActiveActivityCount() == 0 && msg != null) {
            //Send a system notification if the push was received, but no activity is active.
            systemNotification(msg);
        }
        else if (LIFECYCLE_MONITOR.isHomeActive() && msg != null) {
            //Home is in front, so hand the message to the bus on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PUSH_MESSAGE_BUS.post(msg);
                }
            });
        } else if (msg != null){
            //If the push is not null at this point, and we are showing something besides the
            //home activity we save it for now, to be routed to after the user leaves whatever they
            //are looking at.
            mPrefs.savePushMessage(msg);
        }
    }

    private void systemNotification(PushMessage aPush) {
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(this)
                .setContentTitle(aPush.title)
                .setContentText(aPush.message)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), aPush.icon))
                .setSmallIcon(aPush.smallIcon)
                .setAutoCancel(true);

        Timber.d("Icon: %s", aPush.icon);
        Timber.d("Small Icon: %s", aPush.smallIcon);
        Timber.d("Title: %s", aPush.title);
        Timber.d("Text: %s", aPush.message);

        Intent home = new Intent(this, HomeActivity.class);
        // The push travels as an extra only when it has a navigation target; otherwise the tap
        // just opens home.
        if (aPush.navigation != null) {
            home.putExtra(EXTRA_PUSH_MSG, aPush);
        }
        // SINGLE_TOP with CLEAR_TOP reuses an existing HomeActivity on top of the stack, so the
        // push arrives through onNewIntent rather than a new instance.
        home.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntents that share a request code and intent are merged; FLAG_UPDATE_CURRENT
        // would then overwrite earlier extras, so each notification takes a fresh code.
        PendingIntent homeIntent = PendingIntent.getActivity(this,
                UNIQUE_REQUEST_CODE, home, PendingIntent.FLAG_UPDATE_CURRENT);
        UNIQUE_REQUEST_CODE++;
        bldr.setContentIntent(homeIntent);
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // Each notification gets its own id, so a new push never replaces a shown one.
        nm.notify(IDS.getAndIncrement(), bldr.build());
    }

    /**
     * Counts resumed activities; a count of zero means the app has nothing in the foreground.
     */
    private static class Monitor implements Application.ActivityLifecycleCallbacks {
        private static int sActiveCount = 0;
        private static boolean sActiveHome;
        private static final Object LOCK = new Object();

        int getActiveActivityCount() {
            synchronized (LOCK) {
                return sActiveCount;
            }
        }

        boolean isHomeActive() {
            return sActiveHome;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {
            Timber.d("Resumed: %s", activity.getClass().getSimpleName());
            synchronized (LOCK) {
                sActiveCount++;
            }
            // Tracks only the most recently resumed activity; it is not reset on pause.
            sActiveHome = activity instanceof HomeActivity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Timber.d("Paused: %s", activity.getClass().getSimpleName());
            synchronized (LOCK) {
                sActiveCount--;
                // Clamped at zero so a pause without a matching resume, such as one from before
                // registration, cannot push the count negative.
                if (sActiveCount < 0) {
                    sActiveCount = 0;
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
