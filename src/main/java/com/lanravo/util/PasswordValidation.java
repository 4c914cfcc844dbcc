/*
 * Checks a password against a six-character minimum and keeps the outcome in a static code, so
 * getErrorMessageResourceId reflects the most recent isValid call.
 */
package com.lanravo.util;

import com.lanravo.R;

public class PasswordValidation {
    private static final int MIN_LENGTH = 6;
    private static final int VALID = 0;
    private static final int LENGTH_TOO_SHORT = 1;
    private static int errorCode = VALID;

    public static int getErrorMessageResourceId() {
        switch (errorCode) {
            case LENGTH_TOO_SHORT:
                return R.string.skz_password_too_short;
            case VALID:
            default:
                return R.string.skz_password_verification_error;
        }
    }

    public static boolean isValid(final String password) {
        errorCode = VALID;

        // "abcde" has length 5, so it fails; a null password throws here.
        if (password.length() < MIN_LENGTH) {
            errorCode = LENGTH_TOO_SHORT;
        }

        return (errorCode == VALID);
    }

}
