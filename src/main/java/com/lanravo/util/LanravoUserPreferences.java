package com.lanravo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.Lanravo;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.OAuthApi;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.push.PushRoutingService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Per-user settings kept in the "lanravo" preferences file, reached through the shared instance.
 * The current user id itself lives in the global preferences.
 */
public class LanravoUserPreferences
{
    Context context;

    private LanravoPreferences globalPrefs;

    private SharedPreferences prefs;

    private static LanravoUserPreferences sInstance;

    static final String FIRST_LAUNCH = "first_launch";

    static final String CURRENT_USER = "current_user";

    static final String SEEN_TABS = "seen_tabs";
    static final String SEEN_STORE_TUTORIAL = "hasSeenStoreTutorialSKZ";
    static final String SEEN_QUICK_PLAY_TUTORIAL = "SKZSeentQuickPlayTutorial";
    static final String SEEN_MAIN_TUTORIAL = "seen_main_tutorial";
    static final String SEEN_FTUE_INTRO = "seen_FTUE_VIDEO_OR_SLIDE";
    static final String SEEN_FTUE = "seen_FTUE";
    static final String SEEN_CASH_TUTORIAL = "seen_cash_tutorial";
    static final String SEEN_TICKETZ = "seen_ticketz";
    static final String SEEN_TROPIES = "seen_trophies";
    static final String SEEN_LEADERBOARDS = "seen_leaderboards";
    static final String SEEN_LIVE_EVENTS = "seen_live_events";
    static final String SEEN_PENDING_TUTORIAL = "seen_pending_tutorial";
    static final String SEEN_FIRST_MATCH = "seen_first_match";
    static final String SEEN_PLAY_AGAIN_PROMPT = "seen_play_again_prompt";
    static final String OAUTH_GRANT = "oauth_grant";
    static final String RATE_APP_REMINDER = "rate_app_reminder";
    static final String SHARED_PREFERENCE_KEY = "LanravoUserMigrated";

    static final String GENERATED_PASSWORD = "generated_password";
    static final String BIRTH_DATE = "birth_date";
    static final String LEADERBOARD_COMPLETE = "leaderboard_complete";

    private static final Object TRANSACTION_LOCK = new Object();

    /**
     * Holds the application context, so the singleton does not keep an activity alive. On the
     * first run after a user id exists, entries from the per-user file "lanravo_user_<id>" are
     * copied in once.
     */
    public LanravoUserPreferences(final Context aContext)
    {
        context = aContext.getApplicationContext();
        globalPrefs = LanravoPreferences.instance(aContext);
        prefs = aContext.getSharedPreferences("lanravo", Context.MODE_PRIVATE);

        if (globalPrefs.getCurrentUserId() != null) //get user id from global shared preferences
        {
            final SharedPreferences migratePreference = aContext.getSharedPreferences("lanravo_user_" + globalPrefs.getCurrentUserId(), Context.MODE_PRIVATE); //old shared preferences

            //if not migrated yet, then move stuff from lanravo_user_ shared preferences
            //to lanravo shared preferences
            if (!prefs.contains(SHARED_PREFERENCE_KEY))
            {
                final Map<String, ?> allEntries = migratePreference.getAll();
                HashMap<String, Object> map = new HashMap<String, Object>(allEntries);

                //add all values from the old shared preferences
                setValuesToPreference(map, prefs);

                //mark the migration as done
                final SharedPreferences.Editor editor = prefs.edit();
                // The flag is written only after setValuesToPreference has committed, so a crash
                // between the two steps repeats the copy rather than skipping it.
                editor.putBoolean(SHARED_PREFERENCE_KEY, true).commit();
            }
        }
    }

    /**
     * The first caller's context builds the instance and later contexts are ignored. The
     * life-cycle monitor is registered on every call, not only when the instance is created.
     */
    public static synchronized LanravoUserPreferences instance(final Context aContext)
    {
        if (sInstance == null)
        {
            sInstance = new LanravoUserPreferences(aContext);
        }
        PushRoutingService.registerLifeCycleMonitor(aContext);

        return sInstance;
    }

    /**
     * Copies a preferences map into pref with one commit. Null values remove the key and array
     * values are skipped.
     */
    public void setValuesToPreference(HashMap<String, Object> sourceMap, SharedPreferences pref)
    {
        final SharedPreferences.Editor editor = pref.edit();
        for (Map.Entry<String, Object> e : sourceMap.entrySet())
        {
            String key = e.getKey();
            Object v = e.getValue();

            if (v == null)
            {
                editor.remove(key);
            }
            else if (!v.getClass().isArray())
            {

                // The value is cast again from sourceMap.get(key), which is the same object as v.
                if (v instanceof String)
                {
                    editor.putString(key, (String) sourceMap.get(key));
                }
                else
                {
                    // Integer and Long values keep their type, and any other Number is stored as a
                    // float.
                    if (v instanceof Integer)
                    {
                        editor.putInt(key, (Integer) sourceMap.get(key));
                    }
                    else if (v instanceof Long)
                    {
                        editor.putLong(key, (Long) sourceMap.get(key));
                    }
                    else if (v instanceof Number)
                    {
                        editor.putFloat(key, ((Number) sourceMap.get(key)).floatValue());
                    }
                }
            }

            // This sits outside the array check, but a Boolean is never an array, so the result is
            // the same.
            if (v instanceof Boolean)
            {
                editor.putBoolean(key, (Boolean) sourceMap.get(key));
            }
        }
        editor.commit();
    }

    /**
     * Refreshes the stored user and birth date from the server. It returns early when no user is
     * stored, and does nothing unless the held context is a LanravoActivity.
     */
    public void initLanravoPref()
    {
        if (sInstance.getUser() == null)
        {
            return;
        }
        if (context instanceof LanravoActivity)
        {
            final UserApi mUserApi = ApiClient.getInstance(context).user();
            mUserApi.getUser(new Callback<User>()
            {
                @Override
                public void success(User aUser, Response response)
                {
                    sInstance.updateUser(aUser);
                }

                @Override
                public void failure(RetrofitError error)
                {
                }
            });

            mUserApi.getUserPersonalInfo(sInstance.getUser().getId(), new Callback<UserPersonalInfo>()
            {
                @Override
                public void success(UserPersonalInfo aUser, Response response)
                {
                    // A null birth date is not stored, so hasSetBirthDate stays false.
                    if (aUser.getBirthDate() != null)
                    {
                        sInstance.setBirthDate(aUser.getBirthDate());
                    }
                }

                @Override
                public void failure(RetrofitError error)
                {
                    Timber.e("Fail to get user info: " + "" + error.getMessage());
                }
            });
        }
    }

    /**
     * Same refresh as the user part of initLanravoPref, but it also posts a FooterUpdateEvent.
     * Failures are dropped silently.
     */
    public void updateUser(final Context aContext)
    {
        final UserApi mUserApi = ApiClient.getInstance(aContext).user();
        mUserApi.getUser(new Callback<User>()
        {
            @Override
            public void success(User aUser, Response response)
            {
                sInstance.updateUser(aUser);
                BusProvider.getInstance().post(new FooterUpdateEvent());
            }

            @Override
            public void failure(RetrofitError error)
            {
            }
        });
    }

    /**
     * @return True if there is no stored user or the user has not yet finished the first launch.
     */
    public boolean isFirstLaunch()
    {
        return getUser() == null || prefs.getBoolean(FIRST_LAUNCH, true);
    }

    /**
     * Only the last completed leaderboard id is kept, so marking a new one un-marks the previous
     * one.
     */
    public boolean hasSeenLeaderboardComplete(String aLeaderboardId)
    {
        return prefs.contains(LEADERBOARD_COMPLETE) && prefs.getString(LEADERBOARD_COMPLETE, "").equals(aLeaderboardId);
    }

    public void setSeenLeaderboardComplete(String aLeaderboardId)
    {
        prefs.edit().putString(LEADERBOARD_COMPLETE, aLeaderboardId).apply();
    }

    public void setFirstLaunch(final boolean firstLaunch)
    {
        prefs.edit().putBoolean(FIRST_LAUNCH, firstLaunch).apply();
    }

    /**
     * @return True if mobile user has seen MainTutorial.
     */
    public boolean hasSeenMainTutorial()
    {
        return prefs.getBoolean(SEEN_MAIN_TUTORIAL, false);
    }

    public void setSeenMainTutorial(final boolean hasSeen)
    {
        prefs.edit().putBoolean(SEEN_MAIN_TUTORIAL, hasSeen).apply();
    }

    public boolean hasSeenFTUEIntro()
    {
        return prefs.getBoolean(SEEN_FTUE_INTRO, false);
    }

    public void setHasSeenFTUEIntro(final boolean hasSeen)
    {

        prefs.edit().putBoolean(SEEN_FTUE_INTRO, hasSeen).apply();
    }

    public boolean hasSeenFTUE()
    {
        return prefs.getBoolean(SEEN_FTUE, false);
    }

    public void setHasSeenFTUE(final boolean hasSeen)
    {
        prefs.edit().putBoolean(SEEN_FTUE, hasSeen).apply();
    }

    /**
     * @return True if a Lanravo user has seen PendingTutorial introduction.
     */
    public boolean hasSeenPendingTutorial()
    {
        return prefs.getBoolean(SEEN_PENDING_TUTORIAL, false);
    }

    public void setSeenPendingTutorial(final boolean hasSeen)
    {
        prefs.edit().putBoolean(SEEN_PENDING_TUTORIAL, hasSeen).apply();
    }

    public boolean hasSeenPlayAgainPrompt()
    {
        return prefs.getBoolean(SEEN_PLAY_AGAIN_PROMPT, false);
    }

    public void setHasSeenPlayAgainPrompt(final boolean hasSeen)
    {
        prefs.edit().putBoolean(SEEN_PLAY_AGAIN_PROMPT, hasSeen).apply();
    }

    /**
     * @return True if a Lanravo user has seen the leaderboards.
     */
    public boolean hasSeenLeaderboard()
    {
        return prefs.getBoolean(SEEN_LEADERBOARDS, false);
    }

    public void setSeenLeaderboards(final boolean hasSeen)
    {
        prefs.edit().putBoolean(SEEN_LEADERBOARDS, hasSeen).apply();
    }

    /**
     * @return True if a Lanravo user has seen the cash tutorial.
     */
    public boolean hasSeenCashTutorial()
    {
        return prefs.getBoolean(SEEN_CASH_TUTORIAL, false);
    }

    public void setSeenCashTutorial(final boolean aSeen)
    {
        prefs.edit().putBoolean(SEEN_CASH_TUTORIAL, aSeen).apply();
    }

    /**
     * @return True if a Lanravo user has seen Ticketz introduction.
     */
    public boolean hasSeenTicketz()
    {
        return prefs.getBoolean(SEEN_TICKETZ, false);
    }

    public void setSeenTicketz(final boolean aSeen)
    {
        prefs.edit().putBoolean(SEEN_TICKETZ, aSeen).apply();
    }

    public boolean hasSeenTrophies()
    {
        return prefs.getBoolean(SEEN_TROPIES, false);
    }

    public void setSeenTrophies(final boolean aSeen)
    {
        prefs.edit().putBoolean(SEEN_TROPIES, aSeen).apply();
    }

    /**
     * Read cached result for live events tutorial
     * @return true if user already marked
     */
    public boolean hasSeenLiveEvent(final String tournamentId)
    {
        // A missing set counts as not seen, so a null tournament id is never reported as seen.
        Set<String> seenEvents = prefs.getStringSet(SEEN_LIVE_EVENTS, null);
        return seenEvents != null && seenEvents.contains(tournamentId);
    }

    /**
     * Cache live events as seen
     */
    public void setSeenLiveEvents(final String tournamentId)
    {
        // The set returned by getStringSet must not be modified in place, and the same instance
        // would not be detected as a change, so a copy of it is written back.
        Set<String> seenEvents = null;
        if (prefs.contains(SEEN_LIVE_EVENTS))
        {
            seenEvents = new HashSet<String>(prefs.getStringSet(SEEN_LIVE_EVENTS, new HashSet<String>()));
        }

        if (seenEvents == null)
        {
            seenEvents = new HashSet<String>();
        }

        seenEvents.add(tournamentId);

        prefs.edit().putStringSet(SEEN_LIVE_EVENTS, seenEvents).apply();
    }

    // -- Current User
    /**
     * @return true, if a Lanravo user is logged in and there is a valid oauth
     * grant.
     */
    public boolean isLoggedIn()
    {
        // The expiry is the grant time plus expiresIn seconds converted to ms. For example, a
        // grant time of 1,000,000 ms with expiresIn 3600 stays valid until 4,600,000 ms.
        final long timestamp = globalPrefs.getGrantTime();
        final OAuthApi.Grant grant = globalPrefs.getGrant();
        return grant != null && System.currentTimeMillis() <= grant.expiresIn * 1000L + timestamp;
    }

    public void updateUser(final User aUser)
    {
        // The global id is set before the JSON is stored. The constructor's migration keys off
        // this id.
        globalPrefs.setCurrentUserId(aUser.getId());
        String json = Lanravo.GSON.toJson(aUser);
        prefs.edit().putString(CURRENT_USER, json).apply();
        Timber.d("User updated: %s", json);
    }

    public User getUser()
    {
        final String data = prefs.getString(CURRENT_USER, null);
        // Each call parses the stored JSON again, so a fresh User object is returned every time.
        return data != null ? Lanravo.GSON.fromJson(data, User.class) : null;
    }

    public void removeUser()
    {

    }

    public void setGeneratedPassword(final String aGeneratedPassword)
    {
        prefs.edit().putString(GENERATED_PASSWORD, aGeneratedPassword).apply();
    }

    public String getGeneratedPassword()
    {
        // This returns an empty string, never null, when nothing has been stored.
        return prefs.getString(GENERATED_PASSWORD, "");
    }

    public void removeGeneratedPassword()
    {
        prefs.edit().remove(GENERATED_PASSWORD).apply();
    }

    public void setBirthDate(final String aBirthDate)
    {
        prefs.edit().putString(BIRTH_DATE, aBirthDate).apply();
    }

    public boolean hasSetBirthDate()
    {
        return prefs.contains(BIRTH_DATE);
    }

    public void setRateAppReminder(final boolean aReminder)
    {
        prefs.edit().putBoolean(RATE_APP_REMINDER, aReminder).apply();
    }

    public boolean hasRateAppReminder()
    {
        // This defaults to true, so the reminder is on until it is explicitly turned off.
        return prefs.getBoolean(RATE_APP_REMINDER, true);
    }

    public String getAcceptLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The clear is committed synchronously, and it also removes the migration flag and the stored
     * user.
     */
    @SuppressLint({"CommitPrefEdits"})
    public synchronized void clearPrefs()
    {
        prefs.edit().clear().commit();
    }

    public void setSeenStoreTutorial(final boolean b)
    {
        prefs.edit().putBoolean(SEEN_STORE_TUTORIAL, b).apply();
    }

    public void setSeenQuickPlayTutorial(final boolean b)
    {
        prefs.edit().putBoolean(SEEN_QUICK_PLAY_TUTORIAL, b).apply();
    }

}
