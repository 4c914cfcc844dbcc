/*
 * Holds one balance-history row for display. The constructor turns the Date into two-line text,
 * with the localized date, a newline, then the localized time. It stores the other values as
 * given. color starts at 0 and changes only through setGrayBackground.
 */
package com.lanravo.userBalance;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BalanceItem {

    public String gameAvatarURL;
    public String eventType;
    public String date;
    public String amount;
    public String balance;
    public boolean zVisible;
    public boolean isTicketz;
    public String type;
    public int color;

    public BalanceItem(String gameAvatarURL, String eventType, Date
            date, String amount, String balance, boolean zVisible,
            boolean isTicketz, String type) {
        // getDateInstance and getTimeInstance use the device's default locale and time zone, so
        // the stored text reflects those settings at the moment the item is built.
        String dateOfTransaction = SimpleDateFormat.getDateInstance()
                .format(date);
        String timeOfTransaction = SimpleDateFormat.getTimeInstance()
                .format(date);
        String fullDate = dateOfTransaction + "\n" + timeOfTransaction;

        this.gameAvatarURL = gameAvatarURL;
        this.eventType = eventType;
        this.date = fullDate;
        this.amount = amount;
        this.balance = balance;
        this.zVisible = zVisible;
        this.isTicketz = isTicketz;
        this.type = type;
        this.color = 0;
    }

    public void setGrayBackground(int color) {
        this.color = color;
    }
}
