/*
 * Binds cards for another user's trophies. The rows have the same one- or two-card shapes as the
 * own-trophy holders, but with no gift, no progress and no listener. A group is shown only when
 * the item's earned flag is set, and the adapter sets that flag from the indices of shared
 * trophies. The static bind sets the image, name and description and toggles that group.
 */
package com.lanravo.trophies;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.model.Trophy;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

public abstract class TrophyViewHolderForOthers extends TrophyViewHolder {

  public TrophyViewHolderForOthers(View itemView) {
    // Passes a null listener; the parent constructor still runs and loads the shared title-size
    // values.
    super(itemView, null);
  }

  @Override public abstract void bind(TrophyItem aItem);

  
  /** Face-of-card fields */
  public static class CardHolderForOthers {
    private final View root;
    private final ImageView image;
    private final ImageView imageOverlay;
    private final FontTextView description;
    private final FontTextView name;
    /**
     * Shown or hidden on each bind to mark an earned trophy.
     */
    private final ViewGroup earnedGroup;
    
    public CardHolderForOthers(View aCardRoot) {
      root = aCardRoot;
      image = ViewUtils.byId(aCardRoot, R.id.skz_trophy_image);
      imageOverlay = ViewUtils.byId(aCardRoot, R.id.skz_trophy_image_overlay);
      description = ViewUtils.byId(aCardRoot, R.id.skz_trophy_description);
      name = ViewUtils.byId(aCardRoot, R.id.skz_trophy_name);
      earnedGroup = ViewUtils.byId(aCardRoot, R.id.common_trophy_group);
    }
  }

  /** Portrait-specific {@link TrophyViewHolderForOthers}. */
  public static class Portrait extends TrophyViewHolderForOthers {
    private TrophyViewHolderForOthers.CardHolderForOthers mHolder;
    private Trophy mTrophy;
    
    public Portrait(View itemView) {
      super(itemView);
      mHolder = new TrophyViewHolderForOthers.CardHolderForOthers(itemView);
    }

    @Override public void bind(TrophyItem aItem) {
      // The cast expects a portrait item, which the adapter supplies whenever it creates this
      // holder.
      mTrophy = ((TrophyItem.Portrait) aItem).trophy;
      boolean isEarned = ((TrophyItem.Portrait) aItem).isEarned;
      bind(mHolder, mTrophy, isEarned);
    }
  }

  /** Landscape-specific {@link TrophyViewHolderForOthers}. */
  public static class Landscape extends TrophyViewHolderForOthers {
    private final CardHolderForOthers mHolderL;
    private final CardHolderForOthers mHolderR;

    private Trophy mTrophyL;
    private Trophy mTrophyR;
 
    public Landscape(View itemView) {
      super(itemView);
      View trophyL = itemView.findViewById(R.id.skz_trophy_item_left);
      View trophyR = itemView.findViewById(R.id.skz_trophy_item_right);
      mHolderL = new CardHolderForOthers(trophyL);
      mHolderR = new CardHolderForOthers(trophyR);
    }

    @Override public void bind(TrophyItem aItem) {
      TrophyItem.Landscape item = (TrophyItem.Landscape) aItem;
      mTrophyL = item.trophyL;
      mTrophyR = item.trophyR;
 
      // The flags come from the item the adapter built; on a short final row the right flag is not
      // shown, because the right card is hidden.
      boolean isEarnedLeft = ((TrophyItem.Landscape) aItem).isLeftTrophyEarned;
      boolean isEarnedRight = ((TrophyItem.Landscape) aItem).isRightTrophyEarned;
      bind(mHolderL, mTrophyL, isEarnedLeft);
      if (mTrophyR != null) {
        mHolderR.root.setVisibility(View.VISIBLE);
        bind(mHolderR, mTrophyR, isEarnedRight);
      } else {
        // INVISIBLE keeps the empty slot's space, so the left card stays in place.
        mHolderR.root.setVisibility(View.INVISIBLE);
      }
    }
  }
  
  public static void bind(@NonNull final CardHolderForOthers aHolder, 
                            @NonNull final Trophy aTrophy, boolean isEarned) {
    // image
    Picasso.with(aHolder.image.getContext()).load(aTrophy.getPictureUrl()).into(aHolder.image);

    // name and description
    final String name = aTrophy.getName();
    final String description = aTrophy.getDescription();
    aHolder.name.setText(name);
    aHolder.description.setText(description);

    // The overlay is always hidden here; only the earned group changes with the flag.
    aHolder.imageOverlay.setVisibility(View.GONE);
    if (isEarned) {
      aHolder.earnedGroup.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE keeps the group's space, so card contents do not shift between earned and
      // unearned cards.
      aHolder.earnedGroup.setVisibility(View.INVISIBLE);
    }
  }

  
}
