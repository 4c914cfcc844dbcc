/*
 * Formats integers as English ordinals and ticket amounts as short strings with K, M or B
 * suffixes.
 */
package com.lanravo.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberUtils {

    public static String ordinal(int i) {
        String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        String string;
        // 11–13 take "th" whatever their last digit; otherwise the last digit picks the suffix,
        // e.g. 112 gives "112th" and 23 gives "23rd". Expects i >= 0 so that i % 10 is a valid
        // index.
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                string = i + "th";
                break;
            default:
                string = i + sufixes[i % 10];
            }
        return string;
    }

    public static String formatTicketz(double n) {
        final String sep = ".";
        final DecimalFormat df = new DecimalFormat("#" + sep + "##");
        // Truncates to at most two decimals instead of rounding, so 1.999 becomes "1.99".
        df.setRoundingMode(RoundingMode.DOWN);


        final double billions = 1000000000D;
        final double millions = 1000000D;
        final double thousands = 1000D;

        final String billionsFormat = "B";
        final String millionsFormat = "M";
        final String thousandsFormat = "K";

        String prefix = "";
        String format = "";

        double value = n;

        if (value < 0) {
            prefix = "-";
            value = Math.abs(value);
        }

        if (value >= billions) {
            value = value / billions;
            format = billionsFormat;
        } else if (value >= millions) {
            value = value / millions;
            format = millionsFormat;
        } else if (value >= thousands) {
            value = value / thousands;
            format = thousandsFormat;
        }

        String returnValue = df.format(value);

        // Cuts the text to four characters while a separator remains. Example: 12345 scales to
        // 12.345, formats as "12.34" and becomes "12.3K". With svi of 3, "999.99" drops its
        // decimals to "999".
        while (returnValue.length() > 4) {
            int svi = returnValue.indexOf(sep);
            if (svi == -1) break;
            if (svi < 3) {
                returnValue = returnValue.substring(0, 4 - svi + svi);
            } else {
                returnValue = returnValue.substring(0, svi);
            }
        }

        return prefix + returnValue + format;
    }
}
