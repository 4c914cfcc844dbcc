/*
 * Counts resumed activities and marks the application as backgrounded when a stop finds none
 * resumed. The next resume turns that mark into a flag that lasts until the following pause. It
 * must be registered through registerActivityLifecycleCallbacks to receive these calls, and the
 * flag is only meaningful when read between a resume and the next pause.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the application's activities to tell when the application comes back from the
 * background: that is, when an activity resumes after every activity was stopped. It only sees
 * what happens after it is registered.
 */
public class ApplicationBackgroundMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Resumes minus pauses; 0 means no activity is in the foreground right now.
     */
    private int mResumed;
    private boolean mInBackground;
    private boolean mReturnedToForeground;

    /**
     * @return true from the resume that brought the application back until the next pause.
     */
    public boolean didApplicationReturnToForeground() {
        return mReturnedToForeground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumed++;
        // Copies the background mark, so the flag is true only for the resume that ends a
        // background stretch; e.g. going from A to B, B resumes while mInBackground is still
        // false, so the flag stays false.
        mReturnedToForeground = mInBackground;
        mInBackground = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mResumed--;
        // Clearing here ends the window in which the flag reads true.
        mReturnedToForeground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Moving between activities resumes the next one before the last one stops; a rotation
        // stops an activity only to recreate it.
        if (mResumed == 0 && !activity.isChangingConfigurations()) {
            mInBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
