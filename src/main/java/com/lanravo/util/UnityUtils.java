/*
 * Reaches a Unity player without a compile-time dependency on it. getUnityClass loads
 * com.unity3d.player.UnityPlayer by name, and sendUnityMessage and getUnityActivity then use
 * reflection to look up its static UnitySendMessage method and its currentActivity field.
 * getUnityActivityName, by contrast, asks the package manager which of three known activity class
 * names is declared in this package. Each lookup failure is logged and becomes a null result or an
 * early return rather than a thrown exception.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lanravo.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class UnityUtils
{
    public static String getUnityActivityName(Context context)
    {
        String packageName = context.getPackageName();
        // Candidates are tried in this order and the first that resolves wins, so if both
        // UnityPlayerActivity and UnityPlayerNativeActivity are declared, UnityPlayerActivity is
        // returned.
        String[] possibleActivities = {
                "UnityPlayerActivity",
                "UnityPlayerNativeActivity",
                "UnityPlayerProxyActivity" };

        // Find a possible match and then exit early
        for (String possibleActivity : possibleActivities)
        {
            Intent intent = new Intent();
            String fullActivity = packageName + "." + possibleActivity;
            intent.setComponent(new ComponentName(packageName, fullActivity));
            if (isCallable(context, intent))
            {
                return fullActivity;
            }
        }

        // no match was found
        return null;
    }

    public static void sendUnityMessage(Context context, String gameObject, String functionName, String message)
    {
        // Calls UnityPlayer.UnitySendMessage(gameObject, functionName, message) through reflection
        Class unityClass = getUnityClass();

        Timber.i("Try to call getUnityClass");
        if (unityClass == null)
        {
            Timber.i("Unity class was null");
            return;
        }

        // The parameter types must match the three-String signature exactly, or getMethod throws
        // NoSuchMethodException.
        Class[] params;
        params = new Class[3];
        params[0] = String.class;
        params[1] = String.class;
        params[2] = String.class;

        Method unitySendMessage;
        try
        {
            Timber.i("Try to get unity method for UnitySendMessage");
            unitySendMessage = unityClass.getMethod("UnitySendMessage", params);
        }
        catch (NoSuchMethodException e)
        {
            Timber.e(e, context.getString(R.string.skz_vs_fail_join_match));
            return;
        }

        try
        {
            Timber.i("Try to get Invoke method for UnitySendMessage");
            // The null receiver works because UnitySendMessage is called as a static method.
            unitySendMessage.invoke(null, gameObject, functionName, message);
        }
        catch (IllegalAccessException e)
        {
            Timber.e(e, context.getString(R.string.skz_vs_fail_join_match));
        }
        catch (InvocationTargetException e)
        {
            Timber.e(e, context.getString(R.string.skz_vs_fail_join_match));
        }
    }

    public static Activity getUnityActivity()
    {
        Class unityClass = getUnityClass();
        if (unityClass == null)
        {
            return null;
        }

        Activity activity = null;
        try
        {
            Field field = unityClass.getField("currentActivity");
            // get(null) reads a static field, and the cast throws ClassCastException, which is not
            // caught here, if the value is not an Activity.
            activity = (Activity) field.get(null);
        }
        catch (NoSuchFieldException e)
        {
            Timber.e(e, "Could not get current Unity Activity");
        }
        catch (IllegalAccessException e)
        {
            Timber.e(e, "Could not get current Unity Activity");
        }

        return activity;
    }

    private static Class getUnityClass()
    {
        Class unityClass;
        try
        {
            unityClass = Class.forName("com.unity3d.player.UnityPlayer");
        }
        catch (ClassNotFoundException e)
        {
            Timber.e(e, "Could not find UnityPlayer");
            unityClass = null;
        }

        return unityClass;
    }

    private static boolean isCallable(Context context, Intent intent)
    {
        // An empty list means no activity matches the explicit component, so the caller moves on
        // to the next candidate name.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
