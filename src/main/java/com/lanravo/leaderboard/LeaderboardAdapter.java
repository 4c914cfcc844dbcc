/*
 * Turns a list of ranked players into a flat item list of players separated by dividers and keeps
 * a map from user id to item position. It creates holders by view type and binds each one with the
 * current user's id, a winnings format chosen by whether the leaderboard is cash, and the
 * leaderboard's prizes.
 */
package com.lanravo.leaderboard;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.AbstractStateSavingAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * Displays the players of a leaderboard, separated by dividers.
 * </p>
 */
public class LeaderboardAdapter extends AbstractStateSavingAdapter<LeaderboardAdapterItem, LeaderboardViewHolder> {
  public static final int ONE_PLAYER = 1; // view type
  /**
   * DividerItem adds its drawable id to this base, so divider view types are 999 plus a resource
   * id rather than 999 itself.
   */
  public static final int DIVIDER = 999; // view type, see DividerItem#getViewType

  private final Leaderboard leaderboard;
  private final LayoutInflater inflater;
  private final String userId;
  private final int winningsFormatResource;
  /**
   * Maps each user id to the position of the item holding that player; updateIndex rebuilds it
   * whenever the items are replaced.
   */
  private final HashMap<String, Integer> playerIndex = new HashMap<>();

  /**
   * Creates a Leaderboard Adapter for the given Leaderboard and list of ranked players.
   *
   * @param aLeaderboard The leaderboard for which this adapter is being used.
   * @param aLeaders     The list of ranked players.
   */
  public LeaderboardAdapter(Context aContext, Leaderboard aLeaderboard, List<Leaderboard.Player> aLeaders) {
    super();
    leaderboard = aLeaderboard;

    final LanravoUserPreferences prefs = LanravoUserPreferences.instance(aContext);
    // userId is null when no user is stored, and it is passed to every bind as is.
    userId = (prefs.getUser() != null) ? prefs.getUser().getId() : null;
    winningsFormatResource = (leaderboard.isCash()) ?
        R.string.skz_leader_winnings_cash_fmt : R.string.skz_leader_winnings_z_fmt;
    inflater = LayoutInflater.from(aContext);

    // With no leaders the list stays empty instead of holding a lone TOP and BOTTOM divider pair.
    if (aLeaders.size() != 0) {
      mItems.addAll(getItems(aLeaders));
      updateIndex();
    }
  }

  /**
   * Lookup is by user id, so any Player object with the same id matches; -1 means no item holds
   * it.
   */
  public int getPositionOfPlayer(Leaderboard.Player aPlayer) {
    Integer x = playerIndex.get(aPlayer.getUserId());
    return x == null ? -1 : x;
  }

  /**
   * The given items are copied into mItems, and the index is rebuilt so position lookups match the
   * new list.
   */
  public void setItems(ArrayList<LeaderboardAdapterItem> aNewItems) {
    mItems.clear();
    mItems.addAll(aNewItems);
    updateIndex();
  }

  /**
   * Items without players are skipped. If one user id occurs in several items, the later position
   * wins because put overwrites.
   */
  private void updateIndex() {
    playerIndex.clear();

    for (int pos = 0, size = mItems.size(); pos < size; pos++) {
      final LeaderboardAdapterItem item = mItems.get(pos);
      final Leaderboard.Player[] players = item.getPlayers();
      if (players != null) {
        for (Leaderboard.Player player : players) {
          playerIndex.put(player.getUserId(), pos);
        }
      }
    }
  }

  @Override public LeaderboardViewHolder onCreateViewHolder(ViewGroup aParent, int aViewType) {
    LeaderboardViewHolder viewHolder;
    // Every type other than ONE_PLAYER falls to the default branch and gets a divider holder.
    switch (aViewType) {
      case ONE_PLAYER:
        final View singleView = inflateItem(R.layout.leaderboard_item_single, aParent);
        viewHolder = SinglePlayerItem.getViewHolder(leaderboard, singleView);
        break;

      default:
        viewHolder = DividerItem.getViewHolder(inflateItem(R.layout.leaderboard_divider, aParent));
        break;
    }

    return viewHolder;
  }

  private View inflateItem(@LayoutRes int aLayoutId, ViewGroup aParent) {
    return inflater.inflate(aLayoutId, aParent, false);
  }

  @Override
  public void onBindViewHolder(LeaderboardViewHolder aHolder, int aPosition) {
    final LeaderboardAdapterItem item = mItems.get(aPosition);
    // The prize list is read from the leaderboard on every bind.
    aHolder.bind(item, userId, winningsFormatResource, leaderboard.getPrizes());
  }

  /**
   * n players give 2n+1 items. Three players give TOP, P1, MIDDLE, P2, MIDDLE, P3, BOTTOM, with
   * the players at positions 1, 3 and 5.
   */
  public static ArrayList<LeaderboardAdapterItem> getItems(List<Leaderboard.Player> aLeaders) {
    final ArrayList<LeaderboardAdapterItem> output = new ArrayList<>();

    output.add(new DividerItem().setType(DividerItem.Position.TOP));
    for (int i = 0; i < aLeaders.size(); i++) {
      if (i > 0) {
        output.add(new DividerItem().setType(DividerItem.Position.MIDDLE));
      }
      output.add(new SinglePlayerItem().setPlayer(aLeaders.get(i)));
    }
    output.add(new DividerItem().setType(DividerItem.Position.BOTTOM));

    return output;
  }
}
