/*
 * Turns an array of ticket prizes into adapter rows: one prize per row in portrait, and two per
 * row in landscape. Orientation is fixed when the adapter is built and decides both the row type
 * and the layout that is inflated. Saving state flattens the rows back into one prize list under
 * PRIZES. The Bundle constructor reads that list back and regroups it for the current orientation,
 * so a list saved in portrait can come back as landscape pairs.
 */
package com.lanravo.ticketz;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.TicketzPrize;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AbstractStateSavingAdapter;

import java.util.ArrayList;

public class TicketzAdapter extends AbstractStateSavingAdapter<TicketzItem, TicketzViewHolder> {

  private static final String PRIZES = ".prizes";

  private final boolean isPortrait;
  private final OnTicketzPrizeClickListener mClickListener;

  public TicketzAdapter(Context aContext, Bundle aBundle, OnTicketzPrizeClickListener aClickListener) {
    // The bundle must hold a list under PRIZES, since a missing list makes toArray throw on null.
    this(aContext, aBundle.<TicketzPrize>getParcelableArrayList(PRIZES).toArray(new TicketzPrize[0]), aClickListener);
  }

  public TicketzAdapter(Context aContext, TicketzPrize[] aPrizesArray, OnTicketzPrizeClickListener aClickListener) {
    mClickListener = aClickListener;
    // A null context counts as portrait.
    isPortrait = aContext == null ? true : ViewUtils.isPortrait(aContext);
    if (isPortrait) {
      Timber.i("Portrait Ticketz items...");
      for (TicketzPrize prize : aPrizesArray) {
        mItems.add(new TicketzItem.Portrait(prize));
      }
    } else {
      Timber.i("Landscape Ticketz items...");
      // Landscape rows hold two prizes; the last row may have only a left one
      for (int index = 0; index < aPrizesArray.length; index += 2) {
        // For example, five prizes make three rows: 0 and 1, 2 and 3, then 4 with a null right
        // side.
        TicketzPrize prizeL = aPrizesArray[index];
        TicketzPrize prizeR = index + 1 < aPrizesArray.length ? aPrizesArray[index + 1] : null;
        mItems.add(new TicketzItem.Landscape(prizeL, prizeR));
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle aBundle) {
    // The null right slot of the last landscape row is skipped, so five prizes are saved as five,
    // not six.
    ArrayList<TicketzPrize> prizes = new ArrayList<>();
    if (isPortrait) {
      for (TicketzItem item : mItems) {
        prizes.add(((TicketzItem.Portrait) item).prize);
      }
    } else {
      for (TicketzItem item : mItems) {
        TicketzItem.Landscape row = (TicketzItem.Landscape) item;
        prizes.add(row.prizeL);
        if (row.prizeR != null) {
          prizes.add(row.prizeR);
        }
      }
    }
    aBundle.putParcelableArrayList(PRIZES, prizes);
  }

  @Override
  public TicketzViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // isPortrait is final, so every holder of one adapter uses the same layout and viewType is
    // ignored.
    int layout = isPortrait ? R.layout.skz_ticketz_prize_item : R.layout.skz_ticketz_prize_item_landscape;
    View itemView = inflate(parent, layout);
    return isPortrait ? new TicketzViewHolder.Portrait(itemView, mClickListener)
        : new TicketzViewHolder.Landscape(itemView, mClickListener);
  }

  @Override
  public void onBindViewHolder(TicketzViewHolder holder, int position) {
    TicketzItem item = mItems.get(position);
    holder.bind(item);
  }

  public interface OnTicketzPrizeClickListener {
    void onTicketzPrizeClicked(TicketzPrize prize);
  }
}
