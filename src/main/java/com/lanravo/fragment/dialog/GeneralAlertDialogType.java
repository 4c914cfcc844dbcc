/*
 * Pairs each error kind with a message string and two flags, whether cancel and OK appear.
 * GeneralAlertDialog reads the values through the getters. Flags and message are fixed per
 * constant and never change.
 */
package com.lanravo.fragment.dialog;

import android.support.annotation.StringRes;

import com.lanravo.R;

/**
 * Kinds of errors GeneralAlertDialog shows: the message and which buttons appear. Without OK the
 * dialog offers retry, which calls the listener's positive click.
 */
public enum GeneralAlertDialogType {
    /**
     * Cancel without OK, so the player gets retry and cancel; the two timeout kinds below work the
     * same way.
     */
    HTTP_CONNECTION_ERROR(R.string.skz_no_internet_connection, true, false),
    /**
     * The only kind with OK and no cancel: the player can only acknowledge it.
     */
    EMAIL_VALIDATION_ERROR(R.string.skz_general_error_msg, false, true),
    TIMEOUT_ON_DEPOSIT(R.string.skz_connection_problem, true, false),
    TIMEOUT_ON_JOIN_MATCH(R.string.skz_vs_fail_join_match, true, false);

    private final int mErrorMessage;
    private final boolean mShowCancel;
    private final boolean mShowOk;

    GeneralAlertDialogType(@StringRes int aErrorMessage, boolean aShowCancel, boolean aShowOk) {
        mErrorMessage = aErrorMessage;
        mShowCancel = aShowCancel;
        mShowOk = aShowOk;
    }

    @StringRes
    public int getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isShowCancel() {
        return mShowCancel;
    }

    public boolean isShowOk() {
        return mShowOk;
    }
}
