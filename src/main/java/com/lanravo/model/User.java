/*
 * Carries the player's account through JSON and Android parcels, with a nested TicketzInfo for the
 * Ticketz tier. Most fields are fixed once parsed; only cash, Z and the Ticketz balance have
 * setters, which change the balances in place. writeToParcel and the Parcel constructor share one
 * field order that every change must keep in step. That order includes the nested ticketzInfo and
 * leaderboardInfo, which travel as their own Parcelables and may be null.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * The signed-in player's account as the server sends it, and as LanravoUserPreferences stores it
 * (Gson JSON). Balances: cash and bonus cash in dollars, Z as a whole number, Ticketz in
 * ticketzInfo.
 */
public class User implements Parcelable {
    @Expose private String id;
    @Expose private String username;
    @Expose private String email;
    @Expose private boolean emailVerified;
    @Expose private boolean canUpdateUsername;
    @Expose private String avatarUrl;
    @Expose private String flagUrl;
    /**
     * Dollars held as a double, e.g. 12.5 for twelve dollars fifty.
     */
    @Expose private double cashBalance;
    /**
     * The part of the cash balance that came from bonuses and cannot be withdrawn.
     */
    @Expose private double bonusBalance;
    /**
     * Whole Z coins; setZBalance replaces the value outright rather than adding to it.
     */
    @Expose private int zBalance;
    @Expose private TicketzInfo ticketzInfo;
    @Expose private LeaderboardInfo leaderboardInfo;
    @Expose private boolean showSupportMessages;
    @Expose private int unreadSupportMessageCount;

    public User() {
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean getCanUpdateUsername() {
        return canUpdateUsername;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public double getCashBalance() {
        return cashBalance;
    }

    public void setCashBalance(double cashBalance) {
        this.cashBalance = cashBalance;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public int getZBalance() {
        return zBalance;
    }

    public void setZBalance(int zBalance) {
        this.zBalance = zBalance;
    }

    /**
     * Null when the server sent none.
     */
    public TicketzInfo getTicketzInfo() {
        return ticketzInfo;
    }

    /**
     * When the server sent no ticketzInfo, a new one is made so the balance has a place to live;
     * its multiplier, nextMultiplier, progress and goal then stay 0.
     */
    public void setTicketzBalance(long balance) {
        if (ticketzInfo == null) {
            ticketzInfo = new TicketzInfo();
        }
        // Direct access to the private field works because TicketzInfo is nested inside User.
        ticketzInfo.balance = balance;
    }

    public LeaderboardInfo getLeaderboardInfo() {
        return leaderboardInfo;
    }

    public boolean shouldShowSupportMessages() {
        return showSupportMessages;
    }

    public int getUnreadSupportMessageCount() {
        return unreadSupportMessageCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(email);
        // Each boolean goes as a single byte, 1 for true and 0 for false; the constructor reads
        // any non-zero byte as true.
        dest.writeByte((byte) (emailVerified ? 1 : 0));
        dest.writeByte((byte) (canUpdateUsername ? 1 : 0));
        dest.writeString(avatarUrl);
        dest.writeString(flagUrl);
        dest.writeDouble(cashBalance);
        dest.writeDouble(bonusBalance);
        dest.writeInt(zBalance);
        // Either nested object may be null; writeParcelable records that and readParcelable
        // returns null for it again.
        dest.writeParcelable(ticketzInfo, flags);
        dest.writeParcelable(leaderboardInfo, flags);
        dest.writeByte((byte) (showSupportMessages ? 1 : 0));
        dest.writeInt(unreadSupportMessageCount);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected User(Parcel in) {
        id = in.readString();
        username = in.readString();
        email = in.readString();
        emailVerified = in.readByte() != 0;
        canUpdateUsername = in.readByte() != 0;
        avatarUrl = in.readString();
        flagUrl = in.readString();
        cashBalance = in.readDouble();
        bonusBalance = in.readDouble();
        zBalance = in.readInt();
        // The class loaders let readParcelable find TicketzInfo.CREATOR and
        // LeaderboardInfo.CREATOR, and the two must be read in the order they were written.
        ticketzInfo = in.readParcelable(TicketzInfo.class.getClassLoader());
        leaderboardInfo = in.readParcelable(LeaderboardInfo.class.getClassLoader());
        showSupportMessages = in.readByte() != 0;
        unreadSupportMessageCount = in.readInt();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Ticketz balance and tier: the current multiplier, the next one (0 at the top tier) and the
     * progress toward the goal that reaches it.
     */
    public static class TicketzInfo implements Parcelable {
        /**
         * A long, unlike the int zBalance, so Ticketz counts above the int range still fit.
         */
        @Expose private long balance;
        @Expose private int multiplier;
        /**
         * With progress 30 and goal 50, for example, 20 remain before nextMultiplier applies.
         */
        @Expose private int nextMultiplier;
        @Expose private int progress;
        @Expose private int goal;

        public long getBalance() {
            return balance;
        }

        public int getMultiplier() {
            return multiplier;
        }

        public int getNextMultiplier() {
            return nextMultiplier;
        }

        public int getProgress() {
            return progress;
        }

        public int getGoal() {
            return goal;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(balance);
            dest.writeInt(multiplier);
            dest.writeInt(nextMultiplier);
            dest.writeInt(progress);
            dest.writeInt(goal);
        }

        public static final Creator<TicketzInfo> CREATOR = new Creator<TicketzInfo>() {
            @Override
            public TicketzInfo createFromParcel(Parcel in) {
                // Built field by field on a no-arg instance, reading balance, multiplier,
                // nextMultiplier, progress and goal in writeToParcel's order.
                TicketzInfo info = new TicketzInfo();
                info.balance = in.readLong();
                info.multiplier = in.readInt();
                info.nextMultiplier = in.readInt();
                info.progress = in.readInt();
                info.goal = in.readInt();
                return info;
            }

            @Override
            public TicketzInfo[] newArray(int size) {
                return new TicketzInfo[size];
            }
        };
    }
}
