/*
 * Keeps one client per process for the common endpoint. getInstance builds it once, under the
 * class lock. The constructor runs ApiSetup(0, …) and then checkAuth. refreshServerUrl repeats the
 * setup on the same instance.
 */
package com.lanravo.api;

import android.content.Context;

/**
 * The game-side API client: the common endpoint with the user API.
 */
public class ApiClient extends ApiCommon
{
    /**
     * Set once by getInstance and never reset, so every later call returns it and ignores its
     * context argument.
     */
    private static ApiClient sInstance;

    private ApiClient(Context aContext)
    {
        ApiSetup(0, aContext);
        checkAuth();
    }

    /**
     * One client per process, built with the application context on the first call.
     */
    public static synchronized ApiClient getInstance(Context aContext)
    {
        if (sInstance == null)
        {
            // Keeps the application context rather than the caller's, so the long-lived singleton
            // holds no activity.
            sInstance = new ApiClient(aContext.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Rebuilds the APIs so a changed server URL or game id applies to the next request.
     */
    public void refreshServerUrl(Context aContext)
    {
        ApiSetup(0, aContext.getApplicationContext());
    }
}
