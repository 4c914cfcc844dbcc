/*
 * Single callback that passes the chosen new username to whatever applies it.
 */
package com.lanravo.util;

/**
 * Carries out a username change the user confirmed.
 */
public interface UsernameInfoUpdateListener {

    void updateUsername(String username);
}
