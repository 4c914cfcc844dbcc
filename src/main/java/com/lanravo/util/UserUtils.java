/*
 * Fetches the current user from the server and, on success, stores it through
 * LanravoUserPreferences and posts a UserUpdateEvent on the bus. The two entry points differ only
 * in their callback: updateUser wraps it in a LanravoCallback bound to the caller's activity,
 * while silentUpdateUser uses a plain Retrofit Callback and just logs failures.
 */
package com.lanravo.util;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.model.events.UserUpdateEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class UserUtils
{
    /**
     * Update current user
     */
    public static void updateUser(final Context context)
    {
        UserApi mUserApi = ApiClient.getInstance(context).user();
        // The cast requires the context to be a FragmentActivity; any other Context throws
        // ClassCastException before the request is sent.
        mUserApi.getUser(new LanravoCallback<User>((FragmentActivity) context)
        {
            @Override
            public void success(User aUser)
            {
                LanravoUserPreferences.instance(context.getApplicationContext()).updateUser(aUser);
                BusProvider.getInstance().post(new UserUpdateEvent());
            }

            @Override
            public void failure(final LanravoError error)
            {
                Timber.e("User update error", error);
            }
        });
    }

    /**
     * Update current user (silent)
     */
    public static void silentUpdateUser(final Context context)
    {
        UserApi mUserApi = ApiClient.getInstance(context).user();
        // Accepts any Context, since this callback needs no activity.
        mUserApi.getUser(new Callback<User>()
        {
            @Override
            public void success(User aUser, final Response response)
            {
                LanravoUserPreferences.instance(context.getApplicationContext()).updateUser(aUser);
                BusProvider.getInstance().post(new UserUpdateEvent());
            }

            @Override
            public void failure(final RetrofitError error)
            {
                Timber.e("Silence Update User error", error);
            }
        });
    }
}
