/*
 * Launches the host game's activity and leaves the SDK by building explicit intents. startGame and
 * exitLanravo read the game package, the game or exit class name and the Unity flag from
 * LanravoPreferences. They resolve the class name through modifyPackage and pair it with the game
 * package in a ComponentName. In Unity mode each also sends a message to LanravoDelegate after the
 * switch.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.lanravo.R;
import com.lanravo.Lanravo;

/**
 * Utility class to facilitate with launching the game
 */
public class GameUtils {

    /**
     * Starts the game activity
     */
    public static void startGame(Activity activity) {

        final LanravoPreferences preference = LanravoPreferences.instance(activity);

        Intent i = new Intent();

        if (preference.isUnity()) {
            Timber.i("startGame, is Unity, finish activity");

            // Unity path: the match is started on the Unity activity, then this activity finishes
            // and the game activity is relaunched.
            Lanravo.startMatch(UnityUtils.getUnityActivity());

            activity.finish();
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            String mainPackage = preference.getGameActivityPackageName();

            String mainActivity;
            // A missing or empty configured class name falls back to the name UnityUtils reports
            // for this activity.
            if( preference.getGameActivityClassName() != null && !"".equals(preference.getGameActivityClassName()) ){
                mainActivity = preference.getGameActivityClassName();
            } else {
                mainActivity = UnityUtils.getUnityActivityName(activity);
            }

            String pname = modifyPackage(mainPackage, mainActivity);
            ComponentName componentName = new ComponentName(preference.getGameActivityPackageName(), pname);
            Timber.d("startGame, setComponent on intent %s", componentName.toString());
            i.setComponent(componentName);
            Timber.d("startGame, call startMatch to start replay");
            activity.startActivity(i);
            Timber.d("startGame, startActivity with Intent");

            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoMatchStarted", "");
        }
        else {
            i.setComponent( new ComponentName(preference.getGameActivityPackageName(),
                    modifyPackage(preference.getGameActivityPackageName(), preference.getGameActivityClassName())) );
            // overridePendingTransition directly follows startActivity so the fade applies to this
            // switch.
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            activity.finish();
        }
    }

    public static String modifyPackage(String packageName, String activityName) {

        // Resolution order: the name as given if it loads, then package plus a dot-prefixed name,
        // else package + "." + name; e.g. package com.game with an unloadable Main gives
        // com.game.Main.
        if (classExists(activityName)) {
            return activityName;
        }

        // if we get here then class does not exist using it as is
        if (activityName != null && activityName.length() > 0 && activityName.charAt(0) == '.') {
            String tempName = packageName + activityName;
            if (classExists(tempName))
                return tempName;
        }

        return packageName + "." + activityName;
    }

    private static boolean classExists(String classname) {
        if (classname != null) {
            try {
                // Class.forName initializes the class it finds, so the target's static
                // initializers run here; only ClassNotFoundException counts as absent.
                Class.forName(classname);
                return true;
            } catch (ClassNotFoundException cnfe) {
                // the class is not available
            }
        }
        return false;
    }

    /**
     * Exit the Lanravo SDK and return back to the game using the ExitActivity, if one exists
     */
    public static void exitLanravo(Activity activity) {
        Timber.i("Exiting game in ExitLanravo");

        // The foreground flag is cleared first, before any activity is started or finished.
        Lanravo.mIsLanravoActivityInForeground = false;

        LanravoPreferences preference = LanravoPreferences.instance(activity);

        if (activity != null) {

            // The exit activity is the activity we want to use to close Lanravo.

            if (preference.getExitActivityClassName() != null &&
                    !"".equals(preference.getExitActivityClassName()) ) {

                Intent i = new Intent();
                i.setComponent( new ComponentName(preference.getGameActivityPackageName(),
                        GameUtils.modifyPackage(preference.getGameActivityPackageName(), preference.getExitActivityClassName())) );
                activity.startActivity(i);
            }

            activity.finish();
        }

        if (preference.isUnity()) {
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoExited", "");
        }
    }
}
