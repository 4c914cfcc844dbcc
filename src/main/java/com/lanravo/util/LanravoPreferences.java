/*
 * Wraps the private "lanravo" SharedPreferences file and the app manifest's meta-data behind one
 * process-wide instance, with typed getters and setters for server, game, push, OAuth, ad-unit and
 * per-game settings. Many getters check a stored override first and fall back to a manifest
 * meta-data entry read through getMetadata, so a stored non-empty value wins until it is cleared
 * or emptied. Objects such as replay settings, push tokens, grants and invitations are kept as
 * JSON strings and parsed back with Gson on read. instance(Context) must run before the
 * no-argument instance() returns anything but null. Resets keep chosen keys by reading them first,
 * clearing the file and then writing them back.
 */
package com.lanravo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.Lanravo;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRoutingService;
import com.lanravo.push.PushToken;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LanravoPreferences {
    private final static String LANRAVO_SANDBOX_NAME = "Sandbox";
    private final static String LANRAVO_STAGING_NAME = "Staging";
    private final static String LANRAVO_PRODUCTION_NAME = "Production";
    private final static String LANRAVO_CUSTOM_NAME = "Custom";
    public static final String LANRAVO_PRODUCTION_URL = "https://ts.platform.example";
    public static final String LANRAVO_SANDBOX_URL = "https://sandbox.platform.example";
    public static final String LANRAVO_STAGING_URL = "https://staging.platform.example";
    public static final String LANRAVO_QA_URL = "https://qa.platform.example";
    public static final String LANRAVO_GAMES_URL = "http://games.platform.example/game/";
    public static final String SETTINGS_FILE_NAME = "lanravo";

    /**
     * The shared instance, created lazily by instance(Context) and null until then.
     */
    private static LanravoPreferences sInstance;
    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * keep an Activity alive.
     */
    Context context;
    private SharedPreferences prefs;


    /**
     * Keys in the "lanravo" preferences file. Renaming one leaves values already stored under the
     * old name unread.
     */
    static final String DEVICE_UUID = "device_uuid";
    static final String SERVER_URL = "server_url";
    static final String ORIENTATION = "orientation";
    static final String LAST_KNOWN_CODE_VERSION = "last_known_code_version";

    static final String CURRENT_USER_ID = "current_user_id";
    static final String PUSH_TOKEN = "push_token";
    static final String PUSH_TOKEN_IS_SAVED = "push_token_is_saved";
    static final String PUSH_TOKEN_IDS = "registered_push_token_ids";

    static final String PUSH_MESSAGES = "push_messages";
    static final String FRIEND_INVITATION = "friend_invitation";
    static final String MOPUB_UNITS = "moPubAdInfo";
    static final String RATE_APP_REMINDER = "rate_app_reminder";
    static final String OTA_VERSION = "ota_version";
    static final String OAUTH_GRANT = "oauth_grant";
    static final String GRANT_TIMESTAMP = "grant_timestamp";
    static final String LAST_KNOWN_GAME_ID = "last_known_game_id";
    static final String GAME_ID = "game_id";
    private static final String SETTINGS = "settings";
    private static final String CURRENT_REPLAY_SETTING = "current_replay_settings";
    private static final String PLAY_AGAIN_CURRENT_NUMBER_Z = "play_again_current_number_z";
    private static final String PLAY_AGAIN_CURRENT_NUMBER_CASH = "play_again_current_number_cash";

    private static final String LAST_KNOWN_SERVER_URL = "last_known_server_url";

    static final String USE_LOCAL_JS_SERVER = "use_local_js_server";
    static final String LOCAL_JS_SERVER_IP = "local_js_server_ip";

    private static final String IS_TUTORIAL_VIEWED = "is_tutorial_viewed";

    private static final String LANRAVO_ORIENTATION_PORTRAIT = "portrait";
    private static final String LANRAVO_ORIENTATION_LANDSCAPE = "landscape";


    /**
     * Names of manifest meta-data entries. getMetadata reads them as fallbacks, and they are never
     * written to the preferences file.
     */
    private static final String METADATA_GAME_ID = "lanravo_game_id";

    private static final String METADATA_OTA_VERSION = "com.lanravo.ota.android.version";
    public static final String METADATA_PRODUCTION = "lanravo_production";

    private static final String METADATA_SERVER_URL = "lanravo_server_url";
    private static final String METADATA_ALLOW_EXIT = "lanravo_allow_exit";
    private static final String METADATA_DISABLE_CHECKS = "lanravo_disable_checks";
    private static final String METADATA_IS_UNITY = "lanravo_is_unity";
    private static final String METADATA_GAME_ACTIVITY = "lanravo_game_activity";
    private static final String METADATA_EXIT_ACTIVITY = "lanravo_exit_activity";
    private static final String METADATA_ORIENTATION = "lanravo_orientation";
    /**
     * Unlike the other entries, this one is read as a string resource id by getReferencedMetadata.
     */
    private static final String METADATA_GCM_SENDER_ID = "lanravo_gcm_sender_id";

    private static final Object TRANSACTION_LOCK = new Object();


    /**
     * Private so that callers go through instance(Context). The preferences file is opened once
     * here and reused by every method.
     */
    private LanravoPreferences(Context aContext) {
        this.context = aContext.getApplicationContext();
        this.prefs = aContext.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True once savePushTokenState has stored any value, whether true or false. clearPrefs removes
     * that value again.
     */
    public boolean notificationSettingChosen() {
        return this.prefs.contains(PUSH_TOKEN_IS_SAVED);
    }

    /**
     * Builds the singleton on the first call only and registers the push life-cycle monitor in the
     * same step, so registration happens once per process. Later calls ignore aContext.
     */
    public static synchronized LanravoPreferences instance(Context aContext) {
        if (sInstance == null) {
            sInstance = new LanravoPreferences(aContext);
            PushRoutingService.registerLifeCycleMonitor(aContext);
        }

        return sInstance;
    }

    /**
     * Returns null if instance(Context) has not run yet.
     */
    public static synchronized LanravoPreferences instance() {
        return sInstance;
    }

    /**
     * Stores the settings as JSON, replacing any earlier value. getReplaySetting parses it back
     * with the same Lanravo.GSON.
     */
    public void updateReplaySettings(ReplaySettings replaySettings) {

        String json = Lanravo.GSON.toJson(replaySettings);

        this.prefs.edit().putString(CURRENT_REPLAY_SETTING, json).apply();
        Timber.d("Replay settings updated");
    }

    /**
     * Null when nothing is stored, including after clearPrefs.
     */
    public ReplaySettings getReplaySetting() {
        String data = prefs.getString(CURRENT_REPLAY_SETTING, null);

        if (data != null) {
            return Lanravo.GSON.fromJson(data, ReplaySettings.class);
        }
        return null;
    }

    /**
     * Asks DeviceUtils for the current id on every call. If the stored value equals it, the stored
     * copy is returned. Otherwise the new id is written asynchronously with apply and then
     * returned. For example, stored "A" with current "B" stores and returns "B".
     */
    public String getDeviceUUID() {
        DeviceUtils deviceUtils = new DeviceUtils(this.context);
        String uuid = deviceUtils.getDeviceId();

        if (prefs.contains(DEVICE_UUID) && uuid.equals(prefs.getString(DEVICE_UUID, ""))) {
            uuid = prefs.getString(DEVICE_UUID, "");
        } else {
            prefs.edit().putString(DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    public String getCurrentUserId() {
        return this.prefs.getString(CURRENT_USER_ID, null);
    }

    public void setCurrentUserId(String currentUserId) {
        this.prefs.edit().putString(CURRENT_USER_ID, currentUserId).apply();
    }


    public void setRateAppReminder(boolean aReminder) {
        this.prefs.edit().putBoolean(RATE_APP_REMINDER, aReminder).apply();
    }

    /**
     * Defaults to true, so the reminder stays on until setRateAppReminder(false) is called.
     */
    public boolean hasRateAppReminder() {
        return this.prefs.getBoolean(RATE_APP_REMINDER, true);
    }

    public void setServerUrl(String serverUrl) {
        this.prefs.edit().putString(SERVER_URL, serverUrl).apply();
    }

    /**
     * Resolution order: stored SERVER_URL, then the manifest "lanravo_server_url" entry, then the
     * production URL if manifest "lanravo_production" parses as true, otherwise sandbox. Empty
     * strings count as unset at each stage.
     */
    public String getServerUrl() {
        String serverUrl = this.prefs.getString(SERVER_URL, null);

        if (serverUrl == null || "".equals(serverUrl)) {
            serverUrl = this.getMetadata(METADATA_SERVER_URL);

            if (serverUrl == null || "".equals(serverUrl)) {
                // parseBoolean gives false for null or any text other than "true" (case ignored),
                // so a missing lanravo_production entry selects sandbox.
                Boolean isProduction = Boolean.parseBoolean(this.getMetadata(METADATA_PRODUCTION));
                if (isProduction) {
                    serverUrl = LanravoPreferences.LANRAVO_PRODUCTION_URL;
                } else {
                    serverUrl = LanravoPreferences.LANRAVO_SANDBOX_URL;
                }
            }
        }

        return serverUrl;
    }

    public String getProductionValue() {
        return this.getMetadata(METADATA_PRODUCTION);
    }

    public String getLanravoPaymentUrl() {
        String serverUrl = this.getServerUrl();
        if (!LanravoPreferences.LANRAVO_SANDBOX_URL.equalsIgnoreCase(serverUrl)) {
            URI uri = null;
            try {
                uri = new URI(serverUrl);
                serverUrl = uri.getScheme() + "://" + "payment." + uri.getHost();
            }
            catch (URISyntaxException e) {
                Timber.e("Could not parse " + serverUrl, e);
            }
        }

        return serverUrl;
    }

    public String getLanravoGameUrl() {
        String serverUrl = this.getServerUrl();
        if (serverUrl.equals(LANRAVO_PRODUCTION_URL)) {
            try {
                URI uri = new URI(serverUrl);
                serverUrl = uri.getScheme() + "://" + this.getGameId() + "." + uri.getHost();
            }
            catch (URISyntaxException e) {
                Timber.e("Could not parse " + serverUrl, e);
            }
        } else if (serverUrl.equals(LANRAVO_STAGING_URL) || serverUrl.equals(LANRAVO_QA_URL)) {
            try {
                URI uri = new URI(serverUrl);
                serverUrl = uri.getScheme() + "://" + this.getGameId() + ".ts." + uri.getHost();
            }
            catch (URISyntaxException e) {
                Timber.e("Could not parse " + serverUrl, e);
            }
        }

        return serverUrl;
    }

    /**
     * Compares the lowercased server host by substring against each known host in turn, and the
     * first match wins. A host that matches none of them, or a URL that cannot be parsed, falls
     * through to "Custom".
     */
    public String getEnvironmentName() {
        try {
            String serverUrl = new URL(this.getServerUrl()).getHost().toLowerCase();
            if (serverUrl.contains(new URL(LANRAVO_PRODUCTION_URL).getHost().toLowerCase())) {
                return LANRAVO_PRODUCTION_NAME;
            } else if (serverUrl.contains(new URL(LANRAVO_SANDBOX_URL).getHost().toLowerCase())) {
                return LANRAVO_SANDBOX_NAME;
            } else if (serverUrl.contains(new URL(LANRAVO_STAGING_URL).getHost().toLowerCase())) {
                return LANRAVO_STAGING_NAME;
            } else if (serverUrl.contains(new URL(LANRAVO_QA_URL).getHost().toLowerCase())) {
                return LANRAVO_QA_URL;
            }
        } catch (MalformedURLException e) {
            Timber.e("Could not determine environment name",  e);
        }

        return LANRAVO_CUSTOM_NAME;
    }

    /**
     * Returns an empty string rather than null if the package lookup fails.
     */
    public String getApplicationVersion() {
        String packageVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageVersion;
    }

    /**
     * Gives only the language code, such as "en", with no region part.
     */
    public String getAcceptLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public void setGameId(String gameId) {
        this.prefs.edit().putString(GAME_ID, gameId).apply();
    }

    /**
     * May return null when neither a stored id nor the manifest lanravo_game_id entry exists.
     */
    public String getGameId() {
        String gameId = this.prefs.getString(GAME_ID, null);

        if (gameId == null || "".equals(gameId)) {
            gameId = this.getMetadata(METADATA_GAME_ID);
        }

        return gameId;
    }

    /**
     * Ignores any stored override, unlike getGameId.
     */
    public String getManifestGameId() {
        return this.getMetadata(METADATA_GAME_ID);
    }

    /**
     * Uses the same override-then-manifest order as getGameId, with OTA_VERSION as the stored
     * override.
     */
    public String getOTAVersion() {
        String version = this.prefs.getString(OTA_VERSION, null);

        if (version == null || "".equals(version)) {
            version = this.getMetadata(METADATA_OTA_VERSION);
        }

        return version;
    }

    public String getManifestOTAVersion() {
        return this.getMetadata(METADATA_OTA_VERSION);
    }

    public String getAllowExitValue() {
        return this.getMetadata(METADATA_ALLOW_EXIT);
    }

    /**
     * Follows parseBoolean rules, so a missing manifest entry means false. isUnity and
     * checksDisabled work the same way.
     */
    public Boolean isExitAllowed() {
        return Boolean.parseBoolean(this.getMetadata(METADATA_ALLOW_EXIT));
    }

    public Boolean isUnity() {
        return Boolean.parseBoolean(this.getMetadata(METADATA_IS_UNITY));
    }

    public Boolean checksDisabled() {
        return Boolean.parseBoolean(this.getMetadata(METADATA_DISABLE_CHECKS));
    }

    public String getGameActivityClassName() {
        return this.getMetadata(METADATA_GAME_ACTIVITY);
    }

    public String getGameActivityPackageName() {
        return context.getPackageName();
    }

    public String getExitActivityClassName() {
        return this.getMetadata(METADATA_EXIT_ACTIVITY);
    }

    /**
     * Read through getReferencedMetadata, so the manifest entry must point to a string resource. A
     * plain string value yields null, and the failure is logged.
     */
    public String getSenderId() {
        return this.getReferencedMetadata(METADATA_GCM_SENDER_ID);
    }

    public void setOrientation(String orientation) {
        this.prefs.edit().putString(ORIENTATION, orientation).apply();
    }

    /**
     * A stored orientation overrides the manifest "lanravo_orientation" value; an empty stored
     * value falls back to the manifest.
     */
    public String getOrientation() {
        String orientation = this.prefs.getString(ORIENTATION, null);

        if (orientation == null || "".equals(orientation)) {
            orientation = this.getMetadata(METADATA_ORIENTATION);
        }

        return orientation;
    }

    /**
     * An orientation other than landscape or portrait (case ignored) leaves the activity's
     * requested orientation untouched.
     */
    public void applyOrientation(Activity activity) {
        String orientation = this.getOrientation();

        if (LANRAVO_ORIENTATION_LANDSCAPE.equalsIgnoreCase(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (LANRAVO_ORIENTATION_PORTRAIT.equalsIgnoreCase(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Unlike applyOrientation, this treats anything that is not "portrait" as not portrait,
     * including a missing value.
     */
    public boolean isPortraitOrientation() {
        return LANRAVO_ORIENTATION_PORTRAIT.equalsIgnoreCase(this.getOrientation());
    }

    /**
     * Reads the manifest meta-data again on each call. Values of any type, such as booleans or
     * numbers written in the manifest, are turned into strings, so a boolean true reaches
     * parseBoolean as "true". Returns null when the entry or the whole bundle is absent.
     */
    private String getMetadata(String name) {
        String value = null;

        try {
            ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo.metaData != null) {
                Object object = appInfo.metaData.get(name);

                if (object != null) {
                    value = String.valueOf(object);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Could not get metadata with name " + name);
        }

        return value;
    }

    /**
     * Catches every exception, so a missing or wrongly typed resource id yields null instead of
     * propagating.
     */
    private String getReferencedMetadata(String name) {
        String value = null;

        try {
            ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo.metaData != null) {
                value = this.context.getString(appInfo.metaData.getInt(name));
            }
        } catch (Exception e) {
            Timber.e(e, "Could not get metadata with name " + name);
        }

        return value;
    }

    /**
     * Removes only the token JSON. The set of registered ids and the saved flag stay.
     */
    public void clearPushToken() {
        this.prefs.edit().remove(PUSH_TOKEN).apply();
    }

    /**
     * Besides storing the token JSON, adds the token's id (when there is one) to the set of
     * registered ids. The set returned by getStringSet is copied before adding, because
     * SharedPreferences forbids changing that instance. A duplicate id leaves the set as it was.
     */
    public void savePushToken(PushToken aToken) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(PUSH_TOKEN, Lanravo.GSON.toJson(aToken)).apply();
        if (aToken.id != null) {
            Set<String> push_token_ids = new HashSet<String>(this.prefs.getStringSet(PUSH_TOKEN_IDS, new HashSet<String>()));
            push_token_ids.add(aToken.id);
            editor.putStringSet(PUSH_TOKEN_IDS, push_token_ids);
        }
        editor.apply();
    }

    public PushToken getPushToken() {
        String data = prefs.getString(PUSH_TOKEN, null);

        if (data != null) {
            return Lanravo.GSON.fromJson(data, PushToken.class);
        }

        return null;
    }

    /**
     * Returns the set exactly as SharedPreferences gives it. Copy it before changing it, as
     * removeRegisteredPushID does.
     */
    public Set<String> getRegisteredPushIDS() {
        return this.prefs.getStringSet(PUSH_TOKEN_IDS, new HashSet<String>());
    }

    /**
     * Removing an id that is not in the set still rewrites the set unchanged.
     */
    public void removeRegisteredPushID(String id) {
        Set<String> push_token_ids = new HashSet<String>(this.prefs.getStringSet(PUSH_TOKEN_IDS, new HashSet<String>()));
        push_token_ids.remove(id);
        this.prefs.edit().putStringSet(PUSH_TOKEN_IDS, push_token_ids).apply();
    }

    /**
     * Appends by parsing the whole stored JSON array, copying it into an array one slot longer and
     * writing it back. For example, two stored messages become three, with aPush last. "[]" is the
     * default when nothing is stored yet.
     */
    public void savePushMessage(PushMessage aPush) {
        String data = prefs.getString(PUSH_MESSAGES, "[]");
        PushMessage[] messages = Lanravo.GSON.fromJson(data, PushMessage[].class);
        PushMessage[] newArray = new PushMessage[1 + messages.length];
        System.arraycopy(messages, 0, newArray, 0, messages.length);
        newArray[messages.length] = aPush;
        this.prefs.edit().putString(PUSH_MESSAGES, Lanravo.GSON.toJson(newArray)).apply();
    }

    /**
     * Reading drains the queue, because the stored array is removed after parsing. A second call
     * then returns an empty array until savePushMessage runs again.
     */
    public PushMessage[] getPushMessages() {
        String data = prefs.getString(PUSH_MESSAGES, "[]");
        PushMessage[] messages = Lanravo.GSON.fromJson(data, PushMessage[].class);
        this.prefs.edit().remove(PUSH_MESSAGES).apply();
        return messages;
    }


    /**
     * Replaces any earlier invitation, since only one is kept under FRIEND_INVITATION.
     */
    public void saveFriendInvitation(FriendInvitation aFriendInvitation) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(FRIEND_INVITATION, Lanravo.GSON.toJson(aFriendInvitation)).apply();
        editor.apply();
    }

    public FriendInvitation getFriendInvitation() {
        String data = prefs.getString(FRIEND_INVITATION, null);

        if (data != null) {
            return Lanravo.GSON.fromJson(data, FriendInvitation.class);
        } else {
            return null;
        }
    }


    /**
     * A null argument is ignored, so any earlier flag, and with it notificationSettingChosen,
     * stays unchanged.
     */
    public void savePushTokenState(Boolean token_is_saved) {
        if (token_is_saved != null) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean(PUSH_TOKEN_IS_SAVED, token_is_saved).apply();
        }
    }

    /**
     * Gives false when no state has been saved.
     */
    public Boolean getPushTokenState() {
        return this.prefs.getBoolean(PUSH_TOKEN_IS_SAVED, false);
    }

    @SuppressLint("CommitPrefEdits")
    public void clearPrefs() {
        // Server URL, game id and orientation are read first because they are overrides that must
        // survive a reset; everything else in the "lanravo" file, including push state, counters
        // and settings, is dropped.
        String url = this.prefs.getString(SERVER_URL, null);
        String gameId = this.prefs.getString(GAME_ID, null);
        String orientation = this.prefs.getString(ORIENTATION, null);


        // commit is synchronous, so the clear is finished before the kept values are written back.
        this.prefs.edit().clear().commit();

        // putString with a null value removes the key, so overrides that were absent before the
        // reset stay absent.
        this.prefs.edit()
                .putString(SERVER_URL, url)
                .putString(GAME_ID, gameId)
                .putString(ORIENTATION, orientation)
                .commit();
    }

    /**
     * Compares against the name from getEnvironmentName, so a custom URL whose host contains the
     * production host also counts as production.
     */
    public boolean isProductionEnvironment() {
        return getEnvironmentName().equals(LanravoPreferences.LANRAVO_PRODUCTION_NAME);
    }

    public boolean isCustomEnvironment() {
        return getEnvironmentName().equals(LanravoPreferences.LANRAVO_CUSTOM_NAME);
    }

    /**
     * A later cell with the same key overwrites an earlier one. The resulting map replaces the
     * whole stored settings JSON, so keys missing from this array are dropped.
     */
    public void updateSettings(SettingCell[] settings) {
        HashMap<String, String> settingsMap = new HashMap<String, String>();
        for (SettingCell z_setting : settings) {
            settingsMap.put(z_setting.getKey(), z_setting.getValue());
        }
        Gson gson = new Gson();
        this.prefs.edit().putString(LanravoPreferences.SETTINGS, gson.toJson(settingsMap)).apply();
    }

    /**
     * The "{}" default yields an empty map when nothing is stored. Uses a plain Gson instance
     * rather than Lanravo.GSON.
     */
    public Map<String, String> getSettings() {
        String jsonString = this.prefs.getString(SETTINGS, "{}");
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        Map<String, String> settings = gson.fromJson(jsonString, type);
        return settings;
    }

    /**
     * Uses the setting's own default when its key is missing from the stored map.
     */
    public String getSetting(final GameSetting setting) {
        String value = getSettings().get(setting.getKey());
        if (value == null) {
            value = setting.getDefaultValue();
        }

        return value;
    }

    public boolean getUseLocalJSServer() {
        return this.prefs.getBoolean(USE_LOCAL_JS_SERVER, false);
    }

    public void setUseLocalJSServer(boolean value) {
        this.prefs.edit().putBoolean(USE_LOCAL_JS_SERVER, value).apply();
    }

    public String getLocalJSServerIP() {
        return this.prefs.getString(LOCAL_JS_SERVER_IP, "127.0.0.1:8081");
    }

    public void setLocalJSServerIP(String localJSServerIP) {
        this.prefs.edit().putString(LOCAL_JS_SERVER_IP, localJSServerIP).apply();
    }


    public void setLastKnownServerUrl(String url) {
        this.prefs.edit().putString(LAST_KNOWN_SERVER_URL, url).apply();
    }

    public String getLastKnownServerUrl() {
        return this.prefs.getString(LAST_KNOWN_SERVER_URL, null);
    }


    public void setLastKnownGameId(String gameId) {
        this.prefs.edit().putString(LAST_KNOWN_GAME_ID, gameId).apply();
    }

    public String getLastKnownGameId() {
        return this.prefs.getString(LAST_KNOWN_GAME_ID, null);
    }



    public String getLastKnownCodeVersion() {
        return this.prefs.getString(LAST_KNOWN_CODE_VERSION, null);
    }

    public void setLastKnownVersionCode(String version) {
        this.prefs.edit().putString(LAST_KNOWN_CODE_VERSION, version).apply();
    }



    /**
     * Reads, adds one and writes back, so a count of 2 becomes 3. Z-versus games and cash games
     * count under separate keys.
     */
    public void addPlayAgain(boolean isZVersusGame) {
        int numPlayAgain = this.getPlayAgainNumber(isZVersusGame);
        setPlayAgainNumber(isZVersusGame, ++numPlayAgain);
    }

    private void setPlayAgainNumber(boolean isZVersusGame, int newNumber) {
        this.prefs.edit().putInt(getCurrentPlayAgainKey(isZVersusGame), newNumber).apply();
    }

    private String getCurrentPlayAgainKey(boolean isZVersusGame) {
        return isZVersusGame ? PLAY_AGAIN_CURRENT_NUMBER_Z : PLAY_AGAIN_CURRENT_NUMBER_CASH;
    }

    /**
     * Stores 0 in both counters rather than removing them.
     */
    public void resetPlayAgain() {
        this.setPlayAgainNumber(true, 0);
        this.setPlayAgainNumber(false, 0);
    }

    /**
     * Gives 0 when the counter has never been written.
     */
    public int getPlayAgainNumber(boolean isZVersusGame) {
        return this.prefs.getInt(getCurrentPlayAgainKey(isZVersusGame), 0);
    }

    /**
     * Parses the setting text as an int, so a non-numeric stored or default value throws
     * NumberFormatException.
     */
    public int getMaxPlayAgainNumber(boolean isZVersusGame) {
        return Integer.valueOf(this.getSetting(isZVersusGame ?
                GameSetting.VERSUS_MAX_PLAY_AGAIN_Z :
                GameSetting.VERSUS_MAX_PLAY_AGAIN_CASH));
    }

    /**
     * Gives 0 when no grant has been stored, including after clearGrant.
     */
    public long getGrantTime() {
        return this.prefs.getLong(GRANT_TIMESTAMP, 0);
    }

    public void clearGrant() {
        this.prefs.edit()
                .remove(OAUTH_GRANT)
                .remove(GRANT_TIMESTAMP)
                .apply();
    }

    /**
     * Writes the grant and its timestamp in one edit so they change together. clearGrant removes
     * both together too.
     */
    public void updateGrant(OAuthApi.Grant aGrant, long aGrantTimestamp) {
        String dataToStore = Lanravo.GSON.toJson(aGrant);
        this.prefs.edit()
                .putString(OAUTH_GRANT, dataToStore)
                .putLong(GRANT_TIMESTAMP, aGrantTimestamp)
                .apply();
    }

    public void setMopubAdUnits(String aMopubUnits) {
        this.prefs.edit()
                .putString(MOPUB_UNITS, aMopubUnits)
                .apply();
    }

    /**
     * The ad units are kept as one JSON object keyed by location. The "{}" default gives an empty
     * map, and MoPubAdUnits.createFromMap builds the array from that map.
     */
    public MoPubAdUnits[] getMopubAdUnits() {
        String dataMopub = this.prefs.getString(MOPUB_UNITS, "{}");
        Gson gsonMopub = new Gson();
        Type typeMoPub = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> mopubs = gsonMopub.fromJson(dataMopub, typeMoPub);
        MoPubAdUnits[] mopubAdUnits = MoPubAdUnits.createFromMap(mopubs);
        return mopubAdUnits;
    }

    /**
     * Keys the map by each unit's location, so of two units with the same location only the last
     * is kept. The result replaces the stored JSON that getMopubAdUnits reads.
     */
    public void updateMopubAdUnits(MoPubAdUnits[] newUnits) {
        HashMap<String, HashMap> mopubMap = new HashMap<String, HashMap>();
        for (MoPubAdUnits unit : newUnits) {
            mopubMap.put(unit.getLocation(), unit.getValue());
        }
        Gson gson = new Gson();
        this.prefs.edit().putString(MOPUB_UNITS, gson.toJson(mopubMap)).apply();

    }

    /**
     * Null when no grant has been stored or after clearGrant.
     */
    public OAuthApi.Grant getGrant() {
        String data = prefs.getString(OAUTH_GRANT, null);

        if (data != null) {
            return Lanravo.GSON.fromJson(data, OAuthApi.Grant.class);
        }

        return null;
    }

    /**
     * Saves the grant JSON and timestamp, lets clearPrefs wipe the file, then restores both with
     * commit. If no grant existed, an empty string and 0 are written back, so OAUTH_GRANT then
     * exists as a key. The method is synchronized on the instance, which stops two calls of this
     * method from interleaving but does not block other writers.
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized void clearPrefsExceptGrantInfo() {
        String grantData = prefs.getString(OAUTH_GRANT, "");
        long grantTimestamp = prefs.getLong(GRANT_TIMESTAMP, 0);
        this.clearPrefs();
        this.prefs.edit()
                .putString(OAUTH_GRANT, grantData)
                .putLong(GRANT_TIMESTAMP, grantTimestamp)
                .commit();
    }

    /**
     * Written with commit, so the value is on disk before this returns. These keys share the
     * "lanravo" file with the fixed keys above, so a caller's key can overwrite them.
     */
    @SuppressLint("CommitPrefEdits")
    public void setSetting(String key, String value) {
        this.prefs.edit().putString(key, value).commit();
    }

    /**
     * Returns an empty string, not null, when the key is absent.
     */
    public String getSetting(String key) {
        return this.prefs.getString(key, "");
    }

    public boolean isGameTutorialViewed() {
        return prefs.getBoolean(IS_TUTORIAL_VIEWED, false);
    }

    /**
     * The key is IS_TUTORIAL_VIEWED with the tournament id appended, so each tournament has its
     * own flag, and the flag is false until it is set.
     */
    public boolean isTournamentTutorialViewed(String tournamentId) {
        return prefs.getBoolean(IS_TUTORIAL_VIEWED + tournamentId, false);
    }

    public void setTournamentTutorialViewed(String tournamentId, boolean viewed) {
        prefs.edit().putBoolean(IS_TUTORIAL_VIEWED + tournamentId, viewed).apply();
    }

    public void setGameTutorialViewed(boolean viewed) {
        prefs.edit().putBoolean(IS_TUTORIAL_VIEWED, viewed).apply();
    }
}
