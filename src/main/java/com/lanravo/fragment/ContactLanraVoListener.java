/*
 * Lets a help screen pass the player's request to contact support to whatever object implements
 * it.
 */
package com.lanravo.fragment;

/**
 * Called when the player asks to contact Lanravo support from a help screen.
 */
public interface ContactLanraVoListener {
    void onContactLanraVo();
}
