/*
 * A leaderboard list item with no player that carries only a divider drawable, picked from a table
 * by position and parceled as that single int. Its view type folds the drawable id into the
 * adapter's divider base, and the holder it builds only sets that drawable on the inflated
 * ImageView.
 */
package com.lanravo.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.model.Leaderboard;

import java.util.List;

/**
 * A divider item shown before, between and after the entries in a list of leaders.
 */
public class DividerItem implements LeaderboardAdapterItem {
  /**
   * Indexed by Position ordinal, so the order must match TOP, MIDDLE, BOTTOM; BOTTOM maps to the
   * same drawable as MIDDLE.
   */
  private static final int[] DIV_IDS = {
          R.drawable.divider_rank_list_top,
          R.drawable.divider_rank_list_middle,
          R.drawable.divider_rank_list_middle // TODO create special divider to hide payout.
  };

  /**
   * Stays 0 until setType or createFromParcel sets it.
   */
  private int mDrawable;

  /**
   * Where in the leaderboard the divider is.
   */
  public enum Position {
    TOP, MIDDLE, BOTTOM
  }

  public DividerItem setType(Position aType) {
    return setDrawable(DIV_IDS[aType.ordinal()]);
  }

  private DividerItem setDrawable(@DrawableRes int aRes) {
    mDrawable = aRes;
    return this;
  }

  @Override
  public int getViewType() {
    // Adding the drawable id gives each distinct drawable its own view type, so MIDDLE and BOTTOM
    // share one. The adapter builds a divider holder for any type other than ONE_PLAYER.
    return LeaderboardAdapter.DIVIDER + mDrawable;
  }

  @Override
  public Leaderboard.Player[] getPlayers() {
    // Null makes the adapter's updateIndex skip this item.
    return null;
  }

  public
  @DrawableRes
  int getDrawable() {
    return mDrawable;
  }

  @Override
  public LeaderboardViewHolder getViewHolder(LayoutInflater aInf, ViewGroup aParent, Leaderboard aLeaderboard) {
    return getViewHolder(aInf.inflate(R.layout.leaderboard_divider, aParent, false));
  }

  public static LeaderboardViewHolder getViewHolder(final View aView) {
    return new LeaderboardViewHolder(aView) {
      @Override public void init() {
        // No initialization required for divider.
      }

      @Override public void prepForHome() {
        // No home screen layout required for divider.
      }

      @Override public void prepForCustom() {
        // No custom screen layout required for divider.
      }

      // The holder's root view must be an ImageView and the item a DividerItem, otherwise the
      // casts throw.
      @Override public void bind(LeaderboardAdapterItem aItem, String aUserId, @StringRes int aResId,
                                 List<Leaderboard.Prize> aPrizeList) {
        ((ImageView) itemView).setImageResource(((DividerItem) aItem).getDrawable());
      }
    };
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the drawable id is written; createFromParcel restores it through setDrawable, so the
    // Position itself is not kept.
    dest.writeInt(this.mDrawable);
  }

  public static final Parcelable.Creator<DividerItem> CREATOR = new Parcelable.Creator<DividerItem>() {
    public DividerItem createFromParcel(Parcel source) {
      return new DividerItem().setDrawable(source.readInt());
    }

    public DividerItem[] newArray(int size) {
      return new DividerItem[size];
    }
  };
}
