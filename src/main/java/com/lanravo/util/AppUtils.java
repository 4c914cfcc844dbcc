/*
 * Startup checks for the environment and the integration settings. checkEnvironment and
 * checkAppCodeVersion compare values remembered in preferences with current ones and wipe stored
 * data when they differ. checkVariables gathers localized messages about missing or invalid
 * configuration. isEmulator checks the build fingerprint and the OpenGL renderer once, then caches
 * the answer.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.os.Build;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.db.LanravoDBHelper;

import java.util.ArrayList;

public class AppUtils {

    /**
     * Cache for isEmulator. Once hasCheckedEmulator is true, later calls return isEmulatorResult
     * without checking again.
     */
    static boolean hasCheckedEmulator = false;
    static boolean isEmulatorResult = false;

    public static void checkEnvironment(Activity activity) {

        LanravoPreferences pref = LanravoPreferences.instance(activity);
        LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity);

        // A null last-known value means nothing was remembered, and then that half of the check
        // below cannot trigger a wipe.
        String lastKnownServerUrl = pref.getLastKnownServerUrl();
        String lastKnownGameId = pref.getLastKnownGameId();

        ApiTransactions.getInstance(activity).refreshServerUrl(activity);
        ApiClient.getInstance(activity).refreshServerUrl(activity);

        // Check if the environment changed. If so, clear the preferences and DB
        if ((lastKnownServerUrl != null && !lastKnownServerUrl.equalsIgnoreCase(pref.getServerUrl()))
                || (lastKnownGameId != null && !lastKnownGameId.equalsIgnoreCase(pref.getGameId()))) {
            // The comparison ignores case. Both preference stores are cleared, and the database is
            // cleared only when the lanravo.db file exists.
            pref.clearPrefs();
            userPreferences.clearPrefs();
            if (activity.getDatabasePath("lanravo.db").exists()) {
                LanravoDBHelper.getInstance(activity).clearDB();
            }
        }

    }

    /**
     * Returns an empty list when checks are disabled or everything passes. Otherwise it returns
     * one message per problem, in check order.
     */
    public static ArrayList<String> checkVariables(Activity activity) {
        LanravoPreferences pref = LanravoPreferences.instance(activity);
        ArrayList<String> errorList = new ArrayList<String>();

        if (!pref.checksDisabled()) {
            checkBlank(pref.getManifestGameId(), activity, R.string.skz_integration_game_id, errorList);
            checkBlank(pref.getOrientation(), activity, R.string.skz_integration_orientation, errorList);
            // The class name is required only for non-Unity builds. The class lookup below still
            // runs whenever a name is set.
            if (!pref.isUnity()) {
                checkBlank(pref.getGameActivityClassName(), activity, R.string.skz_integration_game_activity, errorList);
            }
            if (pref.getProductionValue() == null) {
                errorList.add(activity.getString(R.string.skz_integration_production));
            }
            if (pref.getAllowExitValue() == null) {
                errorList.add(activity.getString(R.string.skz_integration_allow_exit));
            }

            // Make sure the correct version is set
            int version = 0;
            // If the package lookup fails, version stays 0, so both the not-found message and the
            // not-22 message are added.
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                version = pInfo.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                errorList.add(activity.getString(R.string.skz_integration_sdk_not_found));
            }
            // Only a targetSdkVersion of exactly 22 passes. A value of 23, for example, adds the
            // not-22 message with 23 appended.
            if (version != 22) {
                errorList.add(activity.getString(R.string.skz_integration_sdk_not_22) + version);
            }

            // Check if the Activities can be found
            if (pref.getGameActivityClassName() != null && !"".equals(pref.getGameActivityClassName())) {
                // The name built by GameUtils.modifyPackage is loaded with Class.forName. A
                // failure adds a message that ends with that name.
                String gameActivity = GameUtils.modifyPackage(pref.getGameActivityPackageName(), pref.getGameActivityClassName());
                try {
                    Class.forName(GameUtils.modifyPackage(pref.getGameActivityPackageName(),
                            pref.getGameActivityClassName()));
                } catch (ClassNotFoundException e) {
                    errorList.add(activity.getString(R.string.skz_integration_game_activity_not_found) + " " + gameActivity);
                }
            }

            if (pref.getExitActivityClassName() != null && !"".equals(pref.getExitActivityClassName())) {
                try {
                    Class.forName(GameUtils.modifyPackage(pref.getGameActivityPackageName(),
                            pref.getExitActivityClassName()));
                } catch (ClassNotFoundException e) {
                    errorList.add(activity.getString(R.string.skz_integration_exit_activity_not_found));
                }
            }
        }
        return errorList;
    }

    private static void checkBlank(String value, Activity activity,
                                   int errorString, ArrayList<String> errorList) {
        // Both empty and null count as blank. The equals call runs on the literal, so a null value
        // does not throw.
        if ("".equals(value) || value == null) {
            errorList.add(activity.getString(errorString));
        }
    }

    private static void createDialog(Activity activity, ArrayList<String> errorList) {
    }

    public static boolean isEmulator() {
        if (hasCheckedEmulator)
            return isEmulatorResult;
        else
            hasCheckedEmulator = true;

        String openGLString = null;

        int glType = GLES20.GL_RENDERER;
        // glGetString returns null when no OpenGL context is current on this thread, which leads
        // to a false result unless the fingerprint matches.
        openGLString = GLES20.glGetString(glType);

        // A fingerprint containing generic decides first. Otherwise the result is true only when
        // the renderer string equals Bluestacks exactly, case included.
        if (android.os.Build.FINGERPRINT.contains("generic")) {
            {
                isEmulatorResult = true;
                return isEmulatorResult;
            }
        } else if (openGLString != null) {
            isEmulatorResult = openGLString.equals("Bluestacks");
            return isEmulatorResult;
        } else {
            isEmulatorResult = false;
            return isEmulatorResult;
        }
    }

    public static void checkAppCodeVersion(Activity activity) {
        LanravoPreferences pref = LanravoPreferences.instance(activity);
        // The version is fixed in code. Data is cleared only when a stored version exists and
        // differs from it, ignoring case. A null stored version never clears anything.
        String currentVersion = "3.1.0.3";
        String lastKnownCodeVersion = pref.getLastKnownCodeVersion();
        if(lastKnownCodeVersion != null && !currentVersion.equalsIgnoreCase(lastKnownCodeVersion)) { //clear DB if codeVersion not null and is not the same
            if (activity.getDatabasePath("lanravo.db").exists()) {
                LanravoDBHelper.getInstance(activity).clearDB();
            }
        }
    }
}
