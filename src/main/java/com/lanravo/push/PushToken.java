/*
 * Holds a push token string, with id and creation-time fields.
 */
package com.lanravo.push;

public class PushToken {

    public String id;
    public String token;
    public String created_at;

    public PushToken(String aToken) {
        token = aToken;
    }
}
