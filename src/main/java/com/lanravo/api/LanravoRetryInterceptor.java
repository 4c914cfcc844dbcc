/*
 * Retries an OkHttp call up to three times when it throws, and gives auth failures a single
 * resend. On a 401, or on a 403 whose error is not PERMISSION_DENIED, it refreshes the token
 * through the ApiCommon given to the constructor and resends with the new Authorization header.
 * Any other 403 is resent once unchanged. All other responses, including a stale-location 409,
 * which is only logged, are returned at once.
 */
package com.lanravo.api;

import com.lanravo.util.Timber;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LanravoRetryInterceptor implements Interceptor {
    /**
     * Counts tries with the first included, so three tries means at most two 15 s pauses.
     */
    private static final int MAX_ATTEMPTS = 3;

    private ApiCommon api;
    private String mLocation;

    private static Semaphore sLocationSemaphore = new Semaphore(1);

    public LanravoRetryInterceptor(ApiCommon aApi) {
        api = aApi;
    }

    /**
     * Only a thrown exception causes a retry, up to MAX_ATTEMPTS tries with a 15 s pause between
     * them. The third exception is thrown to the caller.
     */
    @Override
    public Response intercept(Chain aChain) throws IOException {
        Request request = aChain.request();
        Response response = null;

        int attempts = 1;
        while (attempts <= MAX_ATTEMPTS) {
            try {
                Timber.d("Attempt %d", attempts);

                response = aChain.proceed(request);
                // Example: a 403 naming PERMISSION_DENIED fails isOAuth403 and is resent unchanged
                // by the next branch.
                if (response.code() == ApiCommon.SC_UNAUTHORIZED || isOAuth403(response)) {
                    api.refreshToken();
                    String authHeader = api.createAuthHeader();
                    // With no header available the resend is skipped, and the original 401 or 403
                    // response is returned at the end of the try block.
                    if (authHeader != null) {
                        Request.Builder builder = request.newBuilder().header("Authorization", authHeader);
                        request = builder.build();
                        response.close();
                        response = aChain.proceed(request);
                        return response;
                    }
                } else if (response.code() == 403) {
                    // The first response is closed before the resend, and the resend's result is
                    // returned whatever its status.
                    response.close();
                    response = aChain.proceed(request);
                    return response;
                } else if (isStaleLocationResponse(response)) {
                    Timber.i("Received Stale Location Error");
                }
                return response;
            } catch (Exception ex) {
                Timber.e("Request failed", ex);
                attempts++;
                if (attempts <= MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        Timber.e("Interrupted Exception", e);
                    }
                } else {
                    throw ex;
                }
            }
        }

        return response;
    }

    /**
     * Any 403 whose parsed error is missing, or is named other than PERMISSION_DENIED, counts, so
     * a 403 with no readable error triggers a token refresh.
     */
    private boolean isOAuth403(Response aResponse) {
        boolean fOAuth403 = false;

        if (aResponse.code() == 403) {
            com.lanravo.model.Error apiError = com.lanravo.model.Error.fromResponse(aResponse);
            if (apiError == null || !"PERMISSION_DENIED".equals(apiError.name)) {
                fOAuth403 = true;
            }
        }

        return fOAuth403;
    }

    /**
     * Unlike LanravoInterceptor, this version does not count JOIN_NO_CASH_LOCATION as stale.
     */
    private boolean isStaleLocationResponse(Response aResponse) {
        boolean fStaleLocation = false;

        if (aResponse.code() == 409) {
            com.lanravo.model.Error apiError = com.lanravo.model.Error.fromResponse(aResponse);
            if (apiError != null && ("JOIN_STALE_LOCATION".equals(apiError.name) ||
                    "JOIN_NO_LOCATION".equals(apiError.name))) {
                fStaleLocation = true;
            }
        }

        return fStaleLocation;
    }
}
