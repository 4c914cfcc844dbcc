package com.lanravo.leaderboard;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lanravo.model.Leaderboard;
import com.lanravo.widget.AdapterItem;

/**
 * An entry of a leaderboard list: a row of players or a divider.
 */
public interface LeaderboardAdapterItem extends AdapterItem {

    /**
     * @return The players this item shows, or null when it shows none.
     */
    Leaderboard.Player[] getPlayers();

    /**
     * Inflates a view for this item under aParent, not attached, and wraps it in a holder.
     */
    LeaderboardViewHolder getViewHolder(LayoutInflater aInflater, ViewGroup aParent,
                                        Leaderboard aLeaderboard);
}
