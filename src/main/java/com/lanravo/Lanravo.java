package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.util.AppUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A class containing all of the launch entry points into Lanravo.
 */
@SuppressWarnings({"JavaDoc", "unused", "WeakerAccess"})
public class Lanravo {

    // Java field names map to underscored JSON names, so reportedAt becomes reported_at.
    public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    public static boolean mIsLanravoActivityInForeground;

    public static final int START_LANRAVO_CODE = 2455;

    public static final String TAG = "LANRAVO";

    static {
        // Model classes are registered with the database helper once, when this class is first
        // loaded.
        LanravoDBHelper.register(Match.class, Player.class);
    }

    /**
     * Flag used to determine if Plow was instantiated as a result of the
     * Lanravo#startMatch method being called.
     */
    public static boolean calledStartMatch = false;

    private static HeartbeatPreferences heartbeatPreferences;

    // Instantiation always throws, since every member is static.
    Lanravo() {
        throw new RuntimeException("Lanravo is intended to be used statically");
    }

    /**
     * Entry method into Lanravo. The work is posted to the UI thread of the given activity.
     * <ul>
     * <li>The manifest values are checked; any errors are passed on to the launched screen.
     * <li>If there are no such errors, the environment and the app code version are checked.
     * <li>Emulators and rooted devices are detected and reported.
     * </ul>
     *
     * @param activity
     */
    public static void launch(final Activity activity) {

        // The foreground flag is set right away on the calling thread, before the UI work is
        // posted.
        mIsLanravoActivityInForeground = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ArrayList<String> errors = AppUtils.checkVariables(activity);
                boolean emulated = AppUtils.isEmulator();

                // Environment and version checks run only when the manifest check reports no
                // errors.
                if (errors.size() == 0) {
                    AppUtils.checkEnvironment(activity);
                    AppUtils.checkAppCodeVersion(activity);
                }

                Class launch = HomeActivity.class;
                LanravoPreferences prefGlobal = LanravoPreferences.instance(activity);
                LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity);
                // The welcome screen is chosen on a first launch before the intro has been seen,
                // or whenever no grant is stored.
                if ((!userPreferences.hasSeenFTUE() && userPreferences.isFirstLaunch())
                        || prefGlobal.getGrant() == null) {
                    launch = WelcomeActivity.class;
                }

                // A rooted result overrides both the home and welcome choices.
                if (isDeviceRooted()) {
                    launch = RootedDeviceDetected.class;
                }

                // The current server, game and version name are recorded as the last known values
                // on every launch, before the screen starts.
                prefGlobal.setLastKnownServerUrl(prefGlobal.getServerUrl());
                prefGlobal.setLastKnownGameId(prefGlobal.getGameId());
                prefGlobal.setLastKnownVersionCode(BuildConfig.VERSION_NAME);

                Intent i = new Intent(activity, launch);
                // The errors extra is attached only when the list is non-empty.
                if (errors.size() > 0) {
                    i.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, errors);
                }
                if (emulated) {
                    i.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
                }
                activity.startActivityForResult(i, START_LANRAVO_CODE);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * Marks the current match as started and begins the replay for it.
     *
     * @param activity
     */
    public static void startMatch(Activity activity) {
        calledStartMatch = true;
        ReplayUtil.startReplay(activity, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
    }

    /**
     * Used for a finer control over when to notify Lanravo that the current match should be aborted.
     *
     * @param activity
     */
    public static void abortMatch(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReplayUtil.stopReplay();
                Intent i = new Intent(activity, HomeActivity.class);
                i.putExtra("plow_type", 321);
                i.putExtra("plow_match", LanravoContext.getCurrentMatch());
                i.putExtra("plow_start_match", calledStartMatch);

                activity.startActivityForResult(i, START_LANRAVO_CODE);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // The intent above has already captured the match and calledStartMatch, so
                // clearing them here does not change what HomeActivity receives. Clearing must
                // stay after the putExtra calls.
                finalizeMatch();
            }
        });
    }

    /**
     * <p>
     * Used for a finer control over when to report the final score to the Lanravo server.
     * </p>
     * <p>
     * Clients send their final scores to Lanravo using this method, not the #updatePlayersCurrentScore method.
     * </p>
     *
     * @param activity The {@link android.app.Activity} in which the score reporting will originate from.
     * @param score    The final score for the calling Player.
     */
    public static void reportScore(final Activity activity, final BigDecimal score) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ReplayUtil.stopReplay();
                Intent i = new Intent(activity, HomeActivity.class);
                // The extras class loader is set so the Match extra can be unmarshalled.
                i.setExtrasClassLoader(Match.class.getClassLoader());
                // This path uses a different plow_type value from abortMatch, and the score
                // travels as a string.
                i.putExtra("plow_type", 123);
                i.putExtra("score", score.toString());
                i.putExtra("plow_match", LanravoContext.getCurrentMatch());
                i.putExtra("plow_start_match", calledStartMatch);

                activity.startActivityForResult(i, START_LANRAVO_CODE);
                // As in abortMatch, the match state is cleared only after it has been copied into
                // the intent.
                finalizeMatch();
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * Returns true if the match is currently in progress.
     *
     * @return true if the match is currently in progress.
     */
    public static boolean isMatchInProgress() {
        // A match counts as in progress from the time it is set until finalizeMatch clears it.
        return LanravoContext.getCurrentMatch() != null;
    }

    /**
     * Returns the {@link LanravoRandom} instance seeded for the current match.
     *
     * @return the random instance for the current match.
     */
    public static LanravoRandom getRandom() {
        // The random source is tied to the current match, so it depends on that match being set.
        return LanravoRandomUtils.getInstance(LanravoContext.getCurrentMatch()).getRandom();
    }

    /**
     * Registers a push token to receive push notifications from Lanravo.
     *
     * @param context   The {@link android.content.Context} used for the registration.
     * @param pushToken This user's push token.
     */
    public static void registerPushToken(Context context, String pushToken) {
        PushRegistrationService.register(context, pushToken);
    }

    /**
     * <p>
     * Sends the player's interim score to the Lanravo server as a heartbeat. Heartbeats are only
     * sent when enabled by the game settings and at most once per configured interval.
     * </p>
     *
     * @param activity The {@link android.app.Activity} in which the score reporting will originate from.
     * @param score    The current score for the calling Player.
     */
    public static void updatePlayersCurrentScore(final Activity activity, final BigDecimal score) {

        // Settings are read once per match and cached here. finalizeMatch nulls this field, so the
        // next match re-reads the settings and the current tournament.
        if (heartbeatPreferences == null) {
            heartbeatPreferences = new HeartbeatPreferences(activity);
        }

        if (!heartbeatPreferences.enabled) {
            return;
        }

        long currentTime = new Date().getTime();

        if (heartbeatPreferences.shouldSendHeartbeat(currentTime)) {

            ApiClient apiClient = ApiClient.getInstance(activity);

            UserApi.HeartbeatScore heartbeatScore = new UserApi.HeartbeatScore();
            heartbeatScore.score = score;
            heartbeatScore.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();

            LanravoUserPreferences preferences = LanravoUserPreferences.instance(activity.getApplicationContext());
            // This requires a current match that contains a player for the stored user. Otherwise
            // one of these lookups fails before the request is made.
            apiClient.user().createHeartbeatScore(
                    preferences.getUser().getId(),
                    LanravoContext.getCurrentMatch().getId(),
                    LanravoContext.getCurrentMatch().getPlayerByUser(preferences.getUser()).getId(),
                    heartbeatScore, new Callback<Heartbeat>() {
                        @Override
                        public void success(Heartbeat heartbeat, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
            // The timestamp is updated when the request is issued, not when it succeeds. Because
            // both callbacks ignore the result, a failed heartbeat still waits a full interval
            // before the next one.
            heartbeatPreferences.heartbeatTimestamp = currentTime;
        }
    }

    /**
     * Gets the rules for the current match.
     *
     * @return all match rules for the current match.
     */
    public static Map<String, String> getMatchRules() {
        Map<String, String> rules = new HashMap<>();
        // If two rules share a name, the later one replaces the earlier.
        for (Tournament.Rule rule : LanravoContext.getCurrentMatch().getRules()) {
            rules.put(rule.getName(), rule.getValue());
        }
        return rules;
    }

    /**
     * Gets a metadata value from the application's manifest.
     *
     * @param key The key to search for and return.
     * @return the value as a string, or null if it is not set.
     */
    private static String getMetadata(String key, Activity activity) {
        String result = null;
        try {
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                Object value = app.metaData.get(key);
                if (value != null) {
                    // Non-string metadata values, such as booleans or numbers, are converted with
                    // String.valueOf.
                    result = String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is logged and null is returned.
            Timber.e(e, "Could not get metadata with name " + key);
        }
        return result;
    }

    private static final String METADATA_SERVER_URL = ".server_url";

    /**
     * Gets the server url from the metadata. If it is null or empty then decide which one to use based on lanravo_production
     *
     * @return the server url
     */
    private static String getServerUrl(Activity activity) {
        String serverUrl = getMetadata(METADATA_SERVER_URL, activity);
        // A missing or empty URL falls back by the lanravo_production flag. A missing flag parses
        // as false, which selects the sandbox URL.
        if (serverUrl == null || "".equals(serverUrl)) {
            if (Boolean.parseBoolean(getMetadata("lanravo_production", activity))) {
                serverUrl = "https://ts.platform.example";
            } else {
                serverUrl = "https://sandbox.platform.example";
            }
        }
        return serverUrl;
    }

    /**
     * Decides whether to block the device based on whether the production server is used.
     *
     * @return true if the production server is used, else false
     */
    private static boolean shouldBlockDevice(Activity activity) {
        // This is an exact string match, so a manifest URL that differs in any way, such as a
        // trailing slash, returns false.
        if (getServerUrl(activity).equals("https://ts.platform.example")) {
            return true;
        }
        return false;
    }

    // This resets all per-match state: the current match, the start flag and the cached heartbeat
    // settings.
    private static void finalizeMatch() {
        LanravoContext.clearCurrentMatch();
        calledStartMatch = false;
        heartbeatPreferences = null;
    }

    // Emulators are never reported as rooted
    private static boolean isDeviceRooted() {
        // Emulators short-circuit to false. The checks then run from cheapest to costliest, so the
        // process spawn in checkRootMethod3 happens only when the first two find nothing.
        return !AppUtils.isEmulator() && (checkRootMethod1() || checkRootMethod2() || checkRootMethod3());
    }

    private static boolean checkRootMethod1() {
        String buildTags = android.os.Build.TAGS;
        // Build.TAGS can be null, which counts as not rooted.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            // Any line printed by which counts as rooted. Any exception, including a missing
            // binary, counts as not rooted.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            // The spawned process is always destroyed, whichever branch returns.
            if (process != null) process.destroy();
        }
    }

    private static class HeartbeatPreferences {
        boolean enabled;
        String heartbeatStatus;
        Integer heartbeatSeconds;
        long heartbeatTimestamp;

        HeartbeatPreferences(Activity activity) {
            LanravoPreferences preferences = LanravoPreferences.instance(activity);
            heartbeatStatus = preferences.getSetting(GameSetting.HEARTBEAT_STATUS);
            // An "OFF" status disables heartbeats, and a "CASH" status enables them only in cash
            // tournaments. Any other status, including null, enables them.
            enabled = (!"CASH".equals(heartbeatStatus) || LanravoContext.getCurrentTournament().isCash()) && !"OFF".equals(heartbeatStatus);
            // This throws NumberFormatException when the interval setting is missing or not
            // numeric.
            heartbeatSeconds = Integer.parseInt(preferences.getSetting(GameSetting.HEARTBEAT_SECONDS));
            heartbeatTimestamp = 0;
        }

        boolean shouldSendHeartbeat(long currentTime) {
            // Elapsed milliseconds are compared against the interval converted to milliseconds,
            // for example 30 seconds becomes 30000. Because the timestamp starts at 0, the first
            // call after a reset always sends.
            return currentTime - heartbeatPreferences.heartbeatTimestamp >= heartbeatPreferences.heartbeatSeconds * 1000;
        }
    }
}
