/*
 * View holders for ticket prize rows. The static bind fills one CardHolder with the prize image
 * loaded by Picasso, the title and a cost rounded by ViewUtils. Portrait makes its whole row one
 * clickable card. Landscape has a left card and a right card and hides the right one when the row
 * has no second prize. Click listeners are made once per holder and read the prize fields when
 * clicked, so a recycled holder reports the prize bound last.
 */
package com.lanravo.ticketz;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.TicketzPrize;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

public abstract class TicketzViewHolder extends RecyclerView.ViewHolder {
  protected final TicketzAdapter.OnTicketzPrizeClickListener mListener;

  public TicketzViewHolder(View itemView, TicketzAdapter.OnTicketzPrizeClickListener aClickListener) {
    super(itemView);
    mListener = aClickListener;
  }

  /**
   * Both subclasses use this for each card, and aPrize must not be null because its getters are
   * called directly.
   */
  public static void bind(CardHolder aHolder, TicketzPrize aPrize) {
    Picasso.with(aHolder.image.getContext()).load(aPrize.getImageUrl()).into(aHolder.image);
    String title = aPrize.getTitle();
    aHolder.title.setText(title);
    aHolder.price.setText(ViewUtils.roundDown3SigFigs(aPrize.getTicketzCost()));
  }

  public abstract void bind(TicketzItem item);

  public static class Portrait extends TicketzViewHolder {
    private final CardHolder mHolder;
    private TicketzPrize mPrize;

    public Portrait(View itemView, TicketzAdapter.OnTicketzPrizeClickListener aClickListener) {
      super(itemView, aClickListener);
      mHolder = new CardHolder(itemView);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A null listener makes clicks do nothing instead of throwing.
          if (mListener != null) {
            mListener.onTicketzPrizeClicked(mPrize);
          }
        }
      });
    }

    @Override
    public void bind(TicketzItem aItem) {
      mPrize = ((TicketzItem.Portrait) aItem).prize;
      bind(mHolder, mPrize);
    }
  }

  public static class Landscape extends TicketzViewHolder {
    private final CardHolder mHolderL;
    private final CardHolder mHolderR;
    private TicketzPrize mPrizeL;
    private TicketzPrize mPrizeR;

    public Landscape(View itemView, TicketzAdapter.OnTicketzPrizeClickListener aClickListener) {
      super(itemView, aClickListener);
      View prizeL = itemView.findViewById(R.id.skz_ticketz_prize_left);
      View prizeR = itemView.findViewById(R.id.skz_ticketz_prize_right);
      mHolderL = new CardHolder(prizeL);
      mHolderR = new CardHolder(prizeR);
      prizeL.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mListener != null) {
            mListener.onTicketzPrizeClicked(mPrizeL);
          }
        }
      });
      prizeR.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The right slot can be empty on the last row, so a tap there is dropped when no prize
          // is bound.
          if (mListener != null && mPrizeR != null) {
            mListener.onTicketzPrizeClicked(mPrizeR);
          }
        }
      });
    }

    @Override
    public void bind(TicketzItem aItem) {
      TicketzItem.Landscape item = (TicketzItem.Landscape) aItem;
      mPrizeL = item.prizeL;
      mPrizeR = item.prizeR;
      bind(mHolderL, mPrizeL);
      if (mPrizeR != null) {
        mHolderR.root.setVisibility(View.VISIBLE);
        bind(mHolderR, mPrizeR);
      } else {
        // INVISIBLE, unlike GONE, keeps the empty card's space in the layout, and the visibility
        // is set again on each bind for recycled rows.
        mHolderR.root.setVisibility(View.INVISIBLE);
      }
    }
  }
  /**
   * Caches the views of one prize card so bind need not look them up on every call.
   */
  public static class CardHolder {
    private final View root;
    private final ImageView image;
    private final AutoResizeTextView title;
    private final TextView price;

    public CardHolder(View aCardRoot) {
      root = aCardRoot;
      image = ViewUtils.byId(root, R.id.skz_ticketz_prize_image);
      title = ViewUtils.byId(root, R.id.skz_ticketz_prize_title);
      // Sets the lower limit for the auto-resizing title text.
      title.setMinTextSize(36.0f);
      price = ViewUtils.byId(aCardRoot, R.id.szk_ticketz_prize_price);
    }
  }
}
