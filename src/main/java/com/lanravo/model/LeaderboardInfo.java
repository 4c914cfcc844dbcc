/*
 * Carries a user's cash and Z leaderboard ranks and winnings between components as a Parcelable,
 * with @Expose marking the fields for Gson; instances come from deserialization or from CREATOR.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class LeaderboardInfo implements Parcelable {
    @Expose
    private int cashRank;
    @Expose
    private double cashWinnings;
    @Expose
    private int zRank;
    @Expose
    private int zWinnings;

    protected LeaderboardInfo(Parcel in) {
        cashRank = in.readInt();
        // Cash winnings are a double while Z winnings are an int, so reads must use the matching
        // types in the same order as writeToParcel.
        cashWinnings = in.readDouble();
        zRank = in.readInt();
        zWinnings = in.readInt();
    }

    public int getCashRank() {
        return cashRank;
    }

    public double getCashWinnings() {
        return cashWinnings;
    }

    public int getZRank() {
        return zRank;
    }

    public int getZWinnings() {
        return zWinnings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cashRank);
        dest.writeDouble(cashWinnings);
        dest.writeInt(zRank);
        dest.writeInt(zWinnings);
    }

    public static final Creator<LeaderboardInfo> CREATOR = new Creator<LeaderboardInfo>() {
        @Override
        public LeaderboardInfo createFromParcel(Parcel in) {
            return new LeaderboardInfo(in);
        }

        @Override
        public LeaderboardInfo[] newArray(int size) {
            return new LeaderboardInfo[size];
        }
    };
}
