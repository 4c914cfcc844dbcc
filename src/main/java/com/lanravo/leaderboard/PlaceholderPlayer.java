/*
 * Holds a prize place in the same arrays and parcels as real Leaderboard.Player entries. It
 * overrides the identity getters with fixed values and keeps only the place as state.
 */
package com.lanravo.leaderboard;

import android.content.Context;
import android.os.Parcel;

import com.lanravo.model.Leaderboard;

/**
 * A prize place no player has filled yet. Its user id is empty and its name is "OPEN", which the
 * rows take as a place without a player: tapping it opens no popup.
 */
public class PlaceholderPlayer extends Leaderboard.Player {
    private static final String OPEN = "OPEN";

    public PlaceholderPlayer(Context aContext, int aPlace) {
        setPlace(aPlace);
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getName() {
        return OPEN;
    }

    /**
     * Only the place is written, so a placeholder comes back as a placeholder.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getPlace());
    }

    /**
     * A placeholder must be read back through this CREATOR, because its parcel holds just the one
     * int for the place.
     */
    public static final Creator<PlaceholderPlayer> CREATOR = new Creator<PlaceholderPlayer>() {
        @Override
        public PlaceholderPlayer createFromParcel(Parcel source) {
            return new PlaceholderPlayer(null, source.readInt());
        }

        @Override
        public PlaceholderPlayer[] newArray(int size) {
            return new PlaceholderPlayer[size];
        }
    };
}
