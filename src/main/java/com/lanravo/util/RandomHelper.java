/*
 * Builds random 16-character strings of letters and digits, each character picked from the 62
 * allowed by a shared SecureRandom.
 */
package com.lanravo.util;

import java.security.SecureRandom;

public final class RandomHelper {

    private static final String CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int PASSWORD_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomHelper() {
    }

    /**
     * @return A random password of letters and digits for an account the user has not yet given
     *         one, long enough to pass PasswordValidation.
     */
    public static String generateTempPassword() {
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            // nextInt(62) returns 0 to 61, so every index is valid and each character is equally
            // likely.
            password.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return password.toString();
    }
}
