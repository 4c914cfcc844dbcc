/*
 * Keeps one client per process for the transactions endpoint, the same way ApiClient does but with
 * ApiSetup(1, …). The constructor runs that setup and then checkAuth, and refreshServerUrl repeats
 * the setup on the existing instance.
 */
package com.lanravo.api;

import android.content.Context;

/**
 * The payment-side API client: the transactions endpoint with the payment API.
 */
public class ApiTransactions extends ApiCommon
{
    /**
     * Created lazily under the class lock and never cleared, so later calls ignore the context
     * they pass.
     */
    private static ApiTransactions sInstance;

    private ApiTransactions(Context aContext)
    {
        ApiSetup(1, aContext);
        checkAuth();
    }

    /**
     * One client per process, built with the application context on the first call.
     */
    public static synchronized ApiTransactions getInstance(Context aContext)
    {
        if (sInstance == null)
        {
            // Keeps the application context, not an activity, inside the singleton that outlives
            // screens.
            sInstance = new ApiTransactions(aContext.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Rebuilds the APIs so a changed server URL or game id applies to the next request.
     */
    public void refreshServerUrl(Context aContext)
    {
        ApiSetup(1, aContext.getApplicationContext());
    }
}
