/*
 * Adds Lanravo identity headers (token, device, game, location, language, versions) to API
 * requests and, for OkHttp calls to Lanravo hosts, retries failed attempts. The Retrofit
 * RequestFacade path only adds headers. The OkHttp path rebuilds the headered request on each
 * attempt through addLanravoHeaders, refreshes the token through the shared ApiCommon on a 401,
 * and refreshes the location on a stale-location 409. Except for the token, header values live in
 * static fields written by instance setters, so all instances send the same values. Creator hands
 * React Native networking one lazily created instance.
 */
package com.lanravo.api;

import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.Timber;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import retrofit.RequestInterceptor;

/**
 * This is an interceptor for the API calls into the Lanravo servers.
 */
public class LanravoInterceptor implements RequestInterceptor, Interceptor {
    /**
     * Per-instance Authorization value; the 401 path reads it through the synchronized getter
     * before and after a call.
     */
    private String mAuth;

    /**
     * Static, so a value set through any instance is used by all, and each request sends the value
     * current when its headers are built.
     */
    private static String gameId;
    private static String location;
    private static String fingerPrint;
    private static String deviceId;
    private static String MACAddress;
    private static ApiCommon apiCommon;
    private static String acceptLanguage;
    private static String serverURL;

    /**
     * One permit, so at most one stale-location refresh starts at a time; its starter holds the
     * permit until the Runnable passed to startLocationUpdates runs.
     */
    private static Semaphore sLocationSemaphore = new Semaphore(1);

    /**
     * Retrofit path: sends the same headers as addLanravoHeaders except Content-Type, adds the
     * location only when it is non-empty, and does no retrying.
     */
    @Override public void intercept(RequestFacade request) {
        request.addHeader("Authorization", mAuth);

        if (location != null && !"".equals(location)) {
            request.addHeader("X-Lanravo-Location", location);
        }

        LanravoPreferences prefGlobal = LanravoPreferences.instance();
        request.addHeader("X-Lanravo-Fingerprint", fingerPrint);
        request.addHeader("X-Lanravo-Ota-Version", prefGlobal.getOTAVersion());
        request.addHeader("X-Lanravo-Sdk-Version", "3.1.0.3");
        request.addHeader("X-Lanravo-Device-Id", deviceId);
        request.addHeader("X-Lanravo-Platform", "Android");
        request.addHeader("X-Lanravo-OS-Version", android.os.Build.VERSION.RELEASE);
        request.addHeader("X-Lanravo-Device", android.os.Build.MODEL);
        request.addHeader("X-Lanravo-Game", gameId);
        request.addHeader("Accept-Language", acceptLanguage);
    }

    /**
     * OkHttp entry point. Hosts not ending in ".lanravo.com" are passed through once, unmodified;
     * if that attempt throws IOException, a code-0 failure response is returned without retrying.
     */
    @Override
    public Response intercept(Chain aChain) {
        Response response = null;

        Request request = aChain.request();
        // Example: api.lanravo.com takes the Lanravo path below, while lanravo.com itself lacks
        // the leading dot and is passed through.
        if (!request.url().host().endsWith(".lanravo.com")) {
            try {
                response = aChain.proceed(request);
                Timber.d("REQUEST %s", request.url().toString());
                Timber.d("RESPONSE %d", response.code());
                if (response != null) {
                    return response;
                }
                return new Response.Builder()
                        .code(0)
                        .message("LanravoInterceptor Failure")
                        .request(request)
                        .build();
            } catch (IOException e) {
                return new Response.Builder()
                        .code(0)
                        .protocol(Protocol.HTTP_1_1)
                        .message("LanravoInterceptor Failure")
                        .request(request)
                        .build();
            }
        }

        // Counts failed attempts: a thrown exception or a 401 increments it, so neither retries
        // more than three times; a 401 that persists is returned as is.
        int attempts = 1;

        // The outer loop lets the catch count a thrown attempt and re-enter; once attempts exceeds
        // 3 the inner loop is skipped and control reaches the null check and final break. Example:
        // three exceptions in a row leave attempts at 4 after two 15 s sleeps, and a code-0
        // response is returned.
        while (true) {
            try {
                while (attempts <= 3) {
                    // Rebuilt on each attempt so a token refreshed after a 401, or a location
                    // changed by another call, goes out on the retry.
                    Request lanravoRequest = addLanravoHeaders(request);
                    // Snapshot taken before the call and compared after a 401 to see whether the
                    // token changed in the meantime.
                    String saveAuthToken = getAuthHeader();

                    response = aChain.proceed(lanravoRequest);

                    if (response.code() >= 200 && response.code() < 300) {
                        break;
                    } else if (response.code() == ApiCommon.SC_UNAUTHORIZED) {
                        // The auth header may have changed from some other api call, otherwise, refresh the auth token
                        if (saveAuthToken.equals(getAuthHeader())) {
                            // Skipped when the token no longer matches the snapshot, because it
                            // was replaced while this call was in flight and the next attempt
                            // sends the new value.
                            apiCommon.refreshToken();
                        }
                        attempts++;
                        if (attempts <= 3) {
                            // Closed only when another attempt follows; after the third 401 the
                            // body stays open because that response is returned.
                            response.body().close();
                        }
                        continue;
                    } else if (response.code() == 403) {
                        // A 403 is resent once as the request before Lanravo headers were added,
                        // and that second response is returned as is.
                        response.body().close();
                        response = aChain.proceed(request);
                    } else if (isStaleLocationResponse(response)) {
                        Timber.i("Received Stale Location Error");

                        // Check if there is another API call updating the location. If not refresh the location.
                        LocationUtils locationUtils = new LocationUtils(HomeActivity.getHomeActivity());

                        // Only the thread that wins the permit starts location updates; a thread
                        // that loses knows a refresh is running and just waits below.
                        if (sLocationSemaphore.tryAcquire()) {
                            locationUtils.startLocationUpdates(new Runnable() {
                                @Override
                                public void run() {
                                    sLocationSemaphore.release();
                                }
                            });
                        }

                        // Every thread, the starter included, blocks here until the Runnable above
                        // has released the permit. It then reads the location and releases at once
                        // so other waiters can proceed.
                        sLocationSemaphore.acquireUninterruptibly();

                        // Stored in the static field, so every later request sends it too, not
                        // only this retry.
                        location = locationUtils.getLocation();
                        sLocationSemaphore.release();

                        Timber.i("Retry Location Header: %s", request.header("X-Lanravo-Location"));

                        // Reassigned so the retry and any fallback response refer to the request
                        // with the new location; the retry's result is returned even if it is
                        // another 409.
                        request = addLanravoHeaders(request);
                        response.body().close();
                        response = aChain.proceed(request);
                    }
                    // Other statuses, such as 404 or 500, and the results of the 403 and
                    // stale-location resends end the loop without another attempt, unless the
                    // resend throws.
                    break;
                }
            } catch (Exception ex) {
                // Catches any exception, including IOException from proceed and anything thrown by
                // refreshToken, and counts it against the same limit as 401s: one 401 followed by
                // two exceptions also stops at attempts 4. An interrupted sleep is logged and the
                // retry runs at once.
                Timber.e("Request failed", ex);

                attempts++;

                if (attempts <= 3) {
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        Timber.e("Interrupted Exception", e);
                    }
                }
                continue;
            }

            // Null only if no attempt returned a response; a code-0 response is returned in its
            // place rather than null.
            if (response == null) {
                response = new Response.Builder()
                        .code(0)
                        .protocol(Protocol.HTTP_1_1)
                        .message("LanravoInterceptor Failure")
                        .request(request)
                        .build();
            }
            break;
        }

        return response;
    }

    /**
     * header() replaces any existing value of the same name, so re-headering a request, as the
     * stale-location path does, leaves one value per header. The two branches differ only in
     * X-Lanravo-Location, which is added only for a non-empty location. Content-Type
     * application/json is set on every request, whether or not it has a body.
     */
    private Request addLanravoHeaders(Request aRequest) {
        Request lanravoRequest;
        LanravoPreferences prefGlobal = LanravoPreferences.instance();
        if (location != null && !"".equals(location)) {
            lanravoRequest = aRequest.newBuilder()
                    .header("Authorization", mAuth)
                    .header("X-Lanravo-Location", location)
                    .header("X-Lanravo-Fingerprint", fingerPrint)
                    .header("X-Lanravo-Sdk-Version", "3.1.0.3")
                    .header("X-Lanravo-Ota-Version", prefGlobal.getOTAVersion())
                    .header("X-Lanravo-Device-Id", deviceId)
                    .header("X-Lanravo-Platform", "Android")
                    .header("X-Lanravo-OS-Version", android.os.Build.VERSION.RELEASE)
                    .header("X-Lanravo-Device", android.os.Build.MODEL)
                    .header("Content-Type", "application/json")
                    .header("X-Lanravo-Game", gameId)
                    .header("Accept-Language", acceptLanguage)
                    .build();
        } else {
            lanravoRequest = aRequest.newBuilder()
                    .header("Authorization", mAuth)
                    .header("X-Lanravo-Fingerprint", fingerPrint)
                    .header("X-Lanravo-Sdk-Version", "3.1.0.3")
                    .header("X-Lanravo-Ota-Version", prefGlobal.getOTAVersion())
                    .header("X-Lanravo-Device-Id", deviceId)
                    .header("X-Lanravo-Platform", "Android")
                    .header("X-Lanravo-OS-Version", android.os.Build.VERSION.RELEASE)
                    .header("X-Lanravo-Device", android.os.Build.MODEL)
                    .header("Content-Type", "application/json")
                    .header("X-Lanravo-Game", gameId)
                    .header("Accept-Language", acceptLanguage)
                    .build();
        }
        return lanravoRequest;
    }

    /**
     * True only for a 409 whose error name is one of the three location codes. Error.fromResponse
     * peeks at the body, so it stays readable; a null result counts as not stale.
     */
    private boolean isStaleLocationResponse(Response aResponse) {
        boolean fStaleLocation = false;

        if (aResponse.code() == 409) {
            com.lanravo.model.Error apiError = com.lanravo.model.Error.fromResponse(aResponse);
            if (apiError != null && ("JOIN_STALE_LOCATION".equals(apiError.name) ||
                    "JOIN_NO_LOCATION".equals(apiError.name) ||
                    "JOIN_NO_CASH_LOCATION".equals(apiError.name))) {
                fStaleLocation = true;
            }
        }

        return fStaleLocation;
    }

    public synchronized void setAuthHeader(String aAuth) {
        mAuth = aAuth;
    }
    public synchronized String getAuthHeader() {
        return mAuth;
    }

    /**
     * Instance methods that write static fields, so a call on any instance changes what every
     * instance sends from the next request built onward.
     */
    public void setGameId(String gameId) {
        LanravoInterceptor.gameId = gameId;
    }

    public void setLocation(String location) {
        LanravoInterceptor.location = location;
    }

    public void setDeviceId(String deviceId) {
        LanravoInterceptor.deviceId = deviceId;
    }

    public void setFingerPrint(String fingerPrint) {
        LanravoInterceptor.fingerPrint = fingerPrint;
    }

    public void setMACAddress(String MACAddress) {
        LanravoInterceptor.MACAddress = MACAddress;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        LanravoInterceptor.acceptLanguage = acceptLanguage;
    }

    public void setServerURL(String serverURL) {
        LanravoInterceptor.serverURL = serverURL;
    }

    public void setApiCommon(ApiCommon apiCommon) {
        LanravoInterceptor.apiCommon = apiCommon;
    }

    /**
     * create() builds the interceptor on its first call and returns that same object on every
     * later call.
     */
    public static class Creator implements NetworkInterceptorCreator {
        private static LanravoInterceptor sLanravoInterceptor;

        @Override
        public Interceptor create() {
            if (sLanravoInterceptor == null) {
                sLanravoInterceptor = new LanravoInterceptor();
            }
            return sLanravoInterceptor;
        }
    }
}
