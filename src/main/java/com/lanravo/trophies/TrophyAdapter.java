/*
 * Builds the items for a trophy grid. Screen orientation decides between one trophy per row and
 * two per row. The mode decides between the viewer's own trophies, which get a claim listener, and
 * another user's trophies, which are marked by the indices that are shared. Orientation is read
 * once in the constructor, so items, layouts and holders all follow that one value. State is saved
 * as a flat trophy list, and the Bundle constructor reads it back and re-pairs it for the current
 * orientation, always in own-trophies mode.
 */
package com.lanravo.trophies;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Trophy;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AbstractStateSavingAdapter;

import java.util.ArrayList;
import java.util.HashSet;

public class TrophyAdapter extends AbstractStateSavingAdapter<TrophyItem, TrophyViewHolder> {

  public interface OnTrophyClickListener {
    void onTrophyClaim(Trophy aTrophy);
  }

  private static final String TROPHIES = ".trophies";

  private final OnTrophyClickListener clickListener;
  private final boolean isPortrait;
  private boolean isForOtherUser = false;

  public TrophyAdapter(@NonNull Context aContext,
                       Bundle aBundle,
                       @NonNull OnTrophyClickListener aClickListener) {
    // Restores the list written by onSaveInstanceState; the bundle must hold that key, since the
    // result is dereferenced directly.
    this(aContext, aBundle.getParcelableArrayList(TROPHIES).toArray(new Trophy[0]), aClickListener);
  }

  public TrophyAdapter(@NonNull Context aContext,
                       @NonNull Trophy[] trophiesOfOtherUser,
                       @NonNull int[] indexOfTrophies) {
    isForOtherUser = true;
    isPortrait = ViewUtils.isPortrait(aContext);
    clickListener = null;  // no listener needed for other's trophies
    // Indices refer to positions in trophiesOfOtherUser; a set gives constant-time lookups while
    // the items are built.
    HashSet<Integer> commonTrophyIndexSet = new HashSet<Integer>();
    for (int k : indexOfTrophies) {
      commonTrophyIndexSet.add(k);
    }
  	
    addItems(trophiesOfOtherUser, commonTrophyIndexSet);
  }

  public TrophyAdapter(@NonNull Context aContext,
                       @NonNull Trophy[] aTrophiesArray,
                       @NonNull OnTrophyClickListener aClickListener) {
    isForOtherUser = false;
    isPortrait = ViewUtils.isPortrait(aContext);
    clickListener = aClickListener;
    addItems(aTrophiesArray, null); // no other's trophies need to be shown
  }
  
  /**
   * Portrait gives one item per trophy, while landscape pairs neighbours: five trophies make rows
   * (0,1), (2,3) and (4, none). A null index set gives items with no earned flags.
   */
  private void addItems(@NonNull Trophy[] trophies, HashSet<Integer> commonTrophyIndexSet) {
    if (isPortrait) {
      Timber.i("Portrait Trophy items...");
      for (int i = 0; i != trophies.length; ++i) {
        if (isForOtherUser && commonTrophyIndexSet != null) { // add items for other
          mItems.add(new TrophyItem.Portrait(trophies[i], commonTrophyIndexSet.contains(i)));          
        } else { // add items for self
          mItems.add(new TrophyItem.Portrait(trophies[i]));
        }

      }
    } else {
      Timber.i("Landscape Trophy items...");
      // Steps by two; the right slot stays null when the count is odd.
      for (int i = 0; i < trophies.length; i += 2) {
        Trophy trophyL = trophies[i];
        Trophy trophyR = null;
        if (i + 1 < trophies.length) {
          trophyR = trophies[i + 1];
        }
        // mark which of the left/right trophies are common trophies.
        if (isForOtherUser && commonTrophyIndexSet != null) {
          mItems.add(new TrophyItem.Landscape(
              trophyL, trophyR, commonTrophyIndexSet.contains(i), commonTrophyIndexSet.contains(i + 1)));
          
        } else {
            mItems.add(new TrophyItem.Landscape(trophyL, trophyR));
        }
      }
    }
  }
  
  @Override public void onSaveInstanceState(Bundle aBundle) {
    // Unpacks the rows back into single trophies in order and skips empty right slots, so the list
    // can be re-paired if the orientation differs on restore.
    ArrayList<Trophy> trophies = new ArrayList<>();
    if (isPortrait) {
      for (TrophyItem item : mItems) {
        trophies.add(((TrophyItem.Portrait) item).trophy);
      }
    } else {
      for (TrophyItem item : mItems) {
        TrophyItem.Landscape row = (TrophyItem.Landscape) item;
        trophies.add(row.trophyL);
        if (row.trophyR != null) {
          trophies.add(row.trophyR);
        }
      }
    }
    aBundle.putParcelableArrayList(TROPHIES, trophies);
  }

  /**
   * viewType is not read, since every item reports the same type; the mode and orientation fields
   * alone choose one of four layouts and the matching holder class.
   */
  @Override public TrophyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    TrophyViewHolder holder;
    if (isForOtherUser) {
	    int layout = isPortrait ? R.layout.skz_trophy_item_for_other_user : R.layout.skz_trophy_item_for_other_user_landscape;
	    View itemView = inflate(parent, layout);
	        holder = isPortrait
	            ? new TrophyViewHolderForOthers.Portrait(itemView)
	            : new TrophyViewHolderForOthers.Landscape(itemView);
    } else {
	    int layout = isPortrait ? R.layout.skz_trophy_item : R.layout.skz_trophy_item_landscape;
	    View itemView = inflate(parent, layout);
	    holder = isPortrait
	        ? new TrophyViewHolder.Portrait(itemView, clickListener)
	        : new TrophyViewHolder.Landscape(itemView, clickListener);
    }
    return holder;
  }

  @Override public void onBindViewHolder(TrophyViewHolder holder, int position) {
    TrophyItem item = mItems.get(position);
    holder.bind(item);
  }
}
