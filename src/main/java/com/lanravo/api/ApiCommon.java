/*
 * Builds and holds the Retrofit services the app talks to, and manages their OAuth credentials.
 * ApiSetup must run first: it sets up one interceptor that sends Basic auth with the game id for
 * the OAuth service, and one for the main adapter whose Bearer header comes from the stored grant.
 * It also picks the game or payment endpoint by apiType. Login, account creation and token refresh
 * go through the OAuth service and end in OAuthUpdateCallback, which stores the new grant and
 * copies it into the main header, or clears the grant on a 400 or 401.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;

import com.jakewharton.retrofit.Ok3Client;
import com.lanravo.Lanravo;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchesLoadedEvent;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.RandomHelper;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Provide common logic for the API clients
 */
public class ApiCommon
{

    /**
     * These two statuses on a token request are the ones that clear the stored grant.
     */
    public static final int SC_BAD_REQUEST   = 400;
    public static final int SC_UNAUTHORIZED  = 401;
    public static final String BASIC         = "Basic %s";
    public static final String BEARER        = "Bearer %s";


    private LanravoUserPreferences mPrefs      = null;
    private LanravoDBHelper mData         = null;


    private RestAdapter mRestAdapter     = null;
    private UserApi mUserApi             = null;
    private PaymentApi mPaymentApi = null;
    private OAuthApi mOAuthApi           = null;
    private LanravoApi mLanravoApi         = null;
    private LocationUtils locationUtils  = null;
    private LanravoInterceptor mOAuthIntercepter;
    private LanravoInterceptor mLanravoInterceptor;
    private LanravoPreferences prefGlobal = null;

    private boolean didReceiveLocationUpdates = false;
    /**
     * A single permit, so that one thread performs a token refresh while any concurrent callers
     * wait for it to finish.
     */
    private final Semaphore sRefreshTokenLock = new Semaphore(1);


    void ApiSetup(final int apiType, Context context)
    {
        // The interceptors are created once per instance; a repeated ApiSetup reuses them and only
        // reconfigures their headers.
        if(mOAuthIntercepter == null && mLanravoInterceptor == null)
        {
            mOAuthIntercepter = new LanravoInterceptor();
            mLanravoInterceptor = (LanravoInterceptor) new LanravoInterceptor.Creator().create();
        }
        RestAdapter.Builder builder = new RestAdapter.Builder()
														.setConverter(new GsonConverter(Lanravo.GSON))
														.setLog(new RestAdapter.Log()
														{
															@Override
															public void log(String message)
															{
																Timber.d(message);
															}
														});
        prefGlobal = LanravoPreferences.instance(context);
        mPrefs = LanravoUserPreferences.instance(context);

        mData = LanravoDBHelper.getInstance(context);
        locationUtils = new LocationUtils(context);
        DeviceUtils deviceUtils = new DeviceUtils(context);

        // type 0 is the common API, anything else the transactions API
        if (apiType == 0)
        {
            LanravoClient.setup(builder, prefGlobal, context);
        }
        else
        {
            LanravoClient.setupTransactions(builder, prefGlobal, context);
        }

        // The credentials are the game id plus a colon and an empty password, e.g. game id "g1"
        // gives "g1:", encoded as "ZzE6", so the header is "Basic ZzE6"; NO_WRAP keeps the value
        // on one line for the header.
        String creds = prefGlobal.getGameId() + ":";
        String base64 = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        mOAuthIntercepter.setAuthHeader(String.format(BASIC, base64));
        mOAuthIntercepter.setGameId(prefGlobal.getGameId());


        if (locationUtils != null)
        {
            // The location is read once here; refreshOAuthHeaders later updates only the game id.
            mOAuthIntercepter.setLocation(locationUtils.getLocation());
        }
        mOAuthIntercepter.setDeviceId(deviceUtils.getDeviceId());
        mOAuthIntercepter.setFingerPrint(Fingerprint.fingerprint(context));
        mOAuthIntercepter.setMACAddress(deviceUtils.getMACAddress());
        mOAuthIntercepter.setAcceptLanguage(mPrefs.getAcceptLanguage());
        // The OAuth API is built before setClientRetry runs, on a client with the same certificate
        // pinning; only the adapter built afterwards gets the retry interceptor and timeouts.
        builder.setRequestInterceptor(mOAuthIntercepter);
        builder.setClient(new Ok3Client(LanravoClient.pinnedClient(prefGlobal).build()));
        mOAuthApi = builder.build().create(OAuthApi.class);
        LanravoClient.setClientRetry(builder, this, prefGlobal);

        // The interceptor is swapped before the main adapter is built; the OAuth service built
        // above keeps the OAuth interceptor.
        builder.setRequestInterceptor(mLanravoInterceptor);

        mRestAdapter = builder.build();
        mLanravoApi = LanravoClient.getApiInstance(mRestAdapter);
        // Only one of user() and payment() is non-null per instance, chosen by apiType.
        if (apiType == 0)
        {
            mUserApi = LanravoClient.getUserApiInstance(mRestAdapter);
        }
        else
        {
            mPaymentApi = LanravoClient.getPaymentApiInstance(mRestAdapter);
        }

        mLanravoInterceptor.setDeviceId(deviceUtils.getDeviceId());
        mLanravoInterceptor.setFingerPrint(Fingerprint.fingerprint(context));
        mLanravoInterceptor.setAcceptLanguage(mPrefs.getAcceptLanguage());
        mLanravoInterceptor.setMACAddress(deviceUtils.getMACAddress());
        mLanravoInterceptor.setApiCommon(this);
    }

    /**
     * Configure the Log level for api network requests
     * @param aLevel Constant to set the log level on
     */
    public void setLogLevel(RestAdapter.LogLevel aLevel)
    {
        // Needs ApiSetup to have built mRestAdapter first.
        mRestAdapter.setLogLevel(aLevel);
    }

    protected void initPref()
    {
        mPrefs.initLanravoPref();
    }

    /**
     * If logged in, the stored access token is copied into the header. Otherwise, when a refresh
     * token exists, the token is refreshed, and this call blocks until the refresh is done.
     */
    public void checkAuth()
    {
        if (mPrefs != null)
        {
            if (isLoggedIn())
            {
                setAuthToken();
            } else if (hasRefreshToken()) {
                refreshToken();
            }
        }
    }

    public boolean didReceiveLocationUpdate() {
        return didReceiveLocationUpdates;
    }

    public void setDidReceiveLocationUpdate(boolean didReceive)
    {
        didReceiveLocationUpdates = didReceive;
    }

    public void restartLocationUpdates() {
        locationUtils.startLocationUpdates(new Runnable() {
            @Override
            public void run() {
                setDidReceiveLocationUpdate(true);
            }
        });
    }

    /**
     * Reset header values for client
     */
    void refreshHeaders()
    {
        // Only the game id is refreshed; the other headers keep their setup values.
        mLanravoInterceptor.setGameId(prefGlobal.getGameId());
    }

    /**
     * Return the location formatted as a string
     * @return coordinates as a string
     */
    String getLocation()
    {
        return locationUtils != null ? locationUtils.getLocation() : "";
    }

    /**
     * Reset header values for OAuth client
     */
    void refreshOAuthHeaders()
    {
        mOAuthIntercepter.setGameId(prefGlobal.getGameId());
        if (locationUtils != null)
        {
        }
    }

    void setBasicAuthToken()
    {
        // Same Basic value as in ApiSetup; createUserAndLogIn calls this so that account creation
        // is sent with game credentials.
        String creds = prefGlobal.getGameId() + ":";
        String base64 = Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        mOAuthIntercepter.setAuthHeader(String.format(BASIC, base64));
    }

    void setAuthToken()
    {
        mLanravoInterceptor.setAuthHeader(createAuthHeader());
    }

    String getAuthHeader()
    {
        return mLanravoInterceptor.getAuthHeader();
    }

    /**
     * Null when no grant is stored (e.g. a failed refresh cleared it), so callers can tell that no
     * header can be made.
     */
    public String createAuthHeader()
    {
        OAuthApi.Grant grant = prefGlobal.getGrant();
        // E.g. access token "abc" gives "Bearer abc".
        return grant == null ? null : String.format(BEARER, grant.accessToken);
    }

    public void createUserAndLogIn(final LanravoCallback callback, FragmentActivity activity)
    {
        setBasicAuthToken();
        final UserApi.UserPatch data = new UserApi.UserPatch();
        // The random password is generated here and stored in preferences once the account exists,
        // so that the account can be logged into again.
        data.password = RandomHelper.generateTempPassword();
        mOAuthApi.createUser(data, new LanravoCallback<User>(activity)
        {
            @Override
            public void success(User aUser)
            {
                mPrefs.updateUser(aUser);
                mPrefs.setGeneratedPassword(data.password);

                // Chains straight into a password login with the new credentials; the caller's
                // callback sees only the login result or a failure from either step.
                login(aUser.getUsername(), data.password, callback);
            }

            @Override
            public void failure(LanravoError aError)
            {
                callback.failure(aError);
            }
        });

    }


    public void login(String aUsername, String aPassword, LanravoCallback aCallback)
    {
        Map<String, String> map = new HashMap<>();

        // OAuth password-grant form fields, always with scope "sdk".
        map.put("grant_type", "password");
        map.put("username", aUsername);
        map.put("password", aPassword);
        map.put("scope", "sdk");

        // OAuthUpdateCallback stores the grant and sets the Bearer header before passing the raw
        // Response on to aCallback.
        oauth().token(map, new OAuthUpdateCallback(this, aCallback));
    }

    public void refreshToken()
    {
        // tryAcquire decides the role. The first caller sends the refresh, and callers arriving
        // meanwhile fall to the else branch, wait for it and send nothing.
        if (sRefreshTokenLock.tryAcquire())
        {
            // we own the lock now
            final OAuthApi.Grant grant = prefGlobal.getGrant();
            // The permit must be released before returning here, or every later caller would wait
            // forever.
            if (grant == null)
            {
                sRefreshTokenLock.release();
                return;
            }
            final ApiCommon common = this;
            final Map<String, String> map = new HashMap<>();
            map.put("grant_type", "refresh_token");
            map.put("refresh_token", grant.refreshToken);
            map.put("scope", "sdk");

            // The token call runs synchronously on a worker thread, but the caller joins it, so
            // refreshToken returns only after the grant is updated or cleared.
            Thread workerThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        OAuthApi.Grant newGrant = oauth().token(map);
                        // The response is null on this synchronous path, which is fine because no
                        // caller callback is attached.
                        new OAuthUpdateCallback(common).success(newGrant, null);
                    } catch (Exception exception)
                    {
                        // Only a RetrofitError reaches the failure handler; any other exception is
                        // dropped, and the grant stays unchanged.
                        if (exception instanceof RetrofitError)
                        {
                            RetrofitError error = (RetrofitError) exception;
                            new OAuthUpdateCallback(common).failure(error);
                        }
                    }
                }
            });
            workerThread.start();
            try
            {
                workerThread.join();
            } catch (InterruptedException e)
            {
                Timber.e("Could not refresh token", e);
            } finally {
                // Released in finally, so an interrupted join still frees waiting callers.
                sRefreshTokenLock.release();
            }
        } else {
            // block, and wait for the semaphore to be released
            sRefreshTokenLock.acquireUninterruptibly();
            // after we finally got the semaphore, just immediately release it so that anyone else waiting on it can
            sRefreshTokenLock.release();
        }
    }

    public boolean isLoggedIn()
    {
        return mPrefs.isLoggedIn();
    }

    public boolean hasRefreshToken()
    {
        OAuthApi.Grant grant = prefGlobal.getGrant();
        return grant != null && grant.refreshToken != null;
    }

    public void updateUserMatches()
    {
        updateUserMatches(null);
    }

    public void updateUserMatches(CompletionCallback callback)
    {
        updateUserMatches(null, null, callback);
    }

    /**
     * Fetches the user's matches and stores them and their players, then posts a
     * MatchesLoadedEvent and calls back. Dialogs are shown only with a fragment manager.
     */
    public void updateUserMatches(final Context applicationContext, final FragmentManager fragmentManager, final CompletionCallback callback)
    {
        // Needs a stored user, and mUserApi exists only after setup with apiType 0; the callback
        // shows the default error dialog and allows sign-on prompts.
        mUserApi.getMatches(mPrefs.getUser().getId(), new LanravoCallback<Match[]>(applicationContext, fragmentManager, true, true)
        {
            @Override
            public void success(Match[] aMatches)
            {
                for (Match match : aMatches)
                {
                    mData.save(match);
                    for (Player player : match.getPlayers())
                    {
                        // Each player is linked to its match's remote id before saving;
                        // MatchManager.getMyResults queries players by that column.
                        player.setMatchRemoteId(match.getId());
                        mData.save(player);
                    }
                }
                // The event is posted before the completion callback runs.
                SingletonBus.INSTANCE.post(new MatchesLoadedEvent());
                if (callback != null)
                {
                    callback.complete();
                }
            }

            @Override
            public void failure(LanravoError aError)
            {
                if (callback != null)
                {
                    callback.error(aError);
                }
            }
        });
    }



    public void deleteMatch(String matchID)
    {
        mData.deleteMatch(matchID);
    }

    public UserApi user()
    {
        return mUserApi;
    }

    public PaymentApi payment() { return mPaymentApi; }

    public OAuthApi oauth()
    {
        return mOAuthApi;
    }

    public LanravoApi api()
    {
        return mLanravoApi;
    }

    private class OAuthUpdateCallback implements Callback<OAuthApi.Grant>
    {

        private LanravoCallback callback;
        private ApiCommon client;

        public OAuthUpdateCallback(ApiCommon aClient)
        {
            client = aClient;
        }

        public OAuthUpdateCallback(ApiCommon aClient, LanravoCallback aCallback)
        {
            client = aClient;
            callback = aCallback;
        }

        @Override
        public void success(OAuthApi.Grant aGrant, Response aResp)
        {
            // The grant is stored with the current time alongside it.
            client.prefGlobal.updateGrant(aGrant, System.currentTimeMillis());

            client.setAuthToken();
            if (callback != null)
            {
                callback.success(aResp);
            }
        }

        @Override
        public void failure(RetrofitError aError)
        {
            // Only a 400 or 401 from the server clears the grant; errors with no response, such as
            // network failures, keep it so that a later refresh can try again.
            if(aError.getResponse() != null && (aError.getResponse().getStatus() == ApiCommon.SC_UNAUTHORIZED || aError.getResponse().getStatus() == ApiCommon.SC_BAD_REQUEST))
            {
                client.prefGlobal.clearGrant();
            }
            if (callback != null)
            {
                callback.failure(aError);
            }

        }
    }

    /**
     * Both methods are no-ops by default, so subclasses override only the outcome they care about.
     */
    public static class CompletionCallback
    {
        public void complete()
        {
        }

        public void error(Exception e)
        {
            //override me!
        }
    }


}
