/*
 * Adds a static show entry point to the inherited switch-accounts dialog so the first-launch
 * screens can open it.
 */
package com.lanravo.fragment;

import android.support.v4.app.FragmentManager;

import com.lanravo.fragment.dialog.SwitchAccounts;

/**
 * Sign-in form for an existing account, opened from the first-launch screens. It is the switch
 * accounts form: a wrong password shows SignInErrorDialog, which leads to the forgot-password
 * dialog, and a successful sign-in restarts at the home screen.
 */
public class SignInFragment extends SwitchAccounts {

    /**
     * Null manager is ignored; shown under the tag "SKZ_SIGN_IN_FRAGMENT".
     */
    public static void show(FragmentManager aMgr) {
        // A null manager is skipped silently instead of showing.
        if (aMgr != null) {
            new SignInFragment().show(aMgr, "SKZ_SIGN_IN_FRAGMENT");
        }
    }
}
