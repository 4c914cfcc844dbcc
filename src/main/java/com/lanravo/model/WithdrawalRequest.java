/*
 * Carries just the server id of one pending withdrawal, read from JSON.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * A pending withdrawal the user may still cancel.
 */
public class WithdrawalRequest {
    @Expose private String id;

    public String getId() {
        return id;
    }
}
