/*
 * Declares the calls that need no user token: the OAuth token grant, in asynchronous and blocking
 * forms, and account creation. Grant maps the token response that both token calls return.
 */
package com.lanravo.api;

import com.lanravo.model.User;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Retrofit 1 declarations of the calls made with the game's Basic credentials.
 */
public interface OAuthApi {

    /**
     * The fields (grant_type, username, password or refresh_token, scope) are sent form encoded.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    void token(@FieldMap Map<String, String> fields, Callback<Grant> cb);

    /**
     * Synchronous: blocks and throws RetrofitError on failure.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Grant token(@FieldMap Map<String, String> fields);

    /**
     * Sends the patch as the JSON body, and the created user comes back in the callback.
     */
    @POST("/v1/users")
    void createUser(@Body UserApi.UserPatch user, Callback<User> cb);

    /**
     * The token response; the JSON keys are access_token, refresh_token and expires_in.
     */
    class Grant {
        /**
         * Sent as the bearer token on the user's requests.
         */
        public String accessToken;
        /**
         * Used in a refresh grant, in place of the password, to get a new access token.
         */
        public String refreshToken;
        /** Seconds from the time the grant was stored. */
        public long expiresIn;
    }
}
