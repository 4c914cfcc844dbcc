/*
 * Leaderboard list item that holds exactly one player. It supplies view type 1, inflates the
 * single-row layout and wraps a LeaderboardPlayerHolder in an anonymous LeaderboardViewHolder. Its
 * Parcelable support writes and rebuilds that one player.
 */
package com.lanravo.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;

import java.util.List;

public class SinglePlayerItem implements LeaderboardAdapterItem {
    private Leaderboard.Player[] players;

    /**
     * Replaces any earlier player with a one-element array and returns this, so creation and
     * setting can be chained.
     */
    public SinglePlayerItem setPlayer(final Leaderboard.Player aPlayer) {
        this.players = new Leaderboard.Player[] { aPlayer };
        return this;
    }

    public int getViewType() {
        return 1;
    }

    public Leaderboard.Player[] getPlayers() {
        return players;
    }

    public LeaderboardViewHolder getViewHolder(final LayoutInflater aInflater,
                                               final ViewGroup aParent,
                                               final Leaderboard aLeaderboard) {
        final View singleItem = aInflater.inflate(R.layout.leaderboard_item_single, aParent, false);
        return getViewHolder(aLeaderboard, singleItem);
    }

    /**
     * Static so a caller can wrap an already inflated view. The leaderboard's type fixes the
     * holder's Z or cash styling.
     */
    public static LeaderboardViewHolder getViewHolder(
            final Leaderboard aLeaderboard, final View aView) {
        return new LeaderboardViewHolder(aView) {
            // Assigned by init() during the super constructor; giving this field an initializer
            // would reset it to null after init runs.
            private LeaderboardPlayerHolder mHolder;

            @Override public void init() {
                mHolder = new LeaderboardPlayerHolder(itemView, aLeaderboard.getType());
            }

            public void prepForHome() {
                mHolder.prepForHome();
            }

            public void prepForCustom() {
                mHolder.prepForCustom();
            }

            public void bind(final LeaderboardAdapterItem aItem,
                             final String aUserId,
                             @StringRes int aWinFmtRes, List<Leaderboard.Prize> prizes) {
                // The adapter must pass a SinglePlayerItem here. A row is the user's own when its
                // player id equals aUserId.
                final Leaderboard.Player player = ((SinglePlayerItem)aItem).players[0];
                mHolder.bindPlayer(player,
                        player.getUserId().equals(aUserId),
                        aWinFmtRes,
                        prizes);
            }
        };
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(final Parcel dest, final int flags) {
        // Only the first and only player is written; setPlayer must have been called first, or
        // players is null.
        dest.writeParcelable(players[0], 0);
    }

    public static final Parcelable.Creator<SinglePlayerItem> CREATOR = new Parcelable.Creator<SinglePlayerItem>() {
        public SinglePlayerItem createFromParcel(final Parcel source) {
            // Uses Player's own class loader so the parcelled player can be rebuilt.
            final Leaderboard.Player player = source.readParcelable(
                    Leaderboard.Player.class.getClassLoader());

            return new SinglePlayerItem().setPlayer(player);
        }

        public SinglePlayerItem[] newArray(final int size) { return new SinglePlayerItem[size]; }
    };
}
