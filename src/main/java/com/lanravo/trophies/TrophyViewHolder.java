/*
 * Binds cards for the viewer's own trophies. Each holder wraps one card in portrait or a left and
 * right card in landscape, and the static bind fills a card's image, text, progress bar and gift
 * icon from the trophy's state. Title-length thresholds and text sizes are read from resources
 * into static fields that every holder shares. They are reloaded when a new holder's orientation
 * differs from the previous one. A gift tap hands the card's current trophy to the listener, which
 * may be null.
 */
package com.lanravo.trophies;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.model.Trophy;
import com.lanravo.trophies.TrophyAdapter.OnTrophyClickListener;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

public abstract class TrophyViewHolder extends RecyclerView.ViewHolder {

  // Shared data among all view-holders
  private static boolean mLastViewPortrait = false;
  /**
   * Zero means not yet loaded; the constructor uses it as the trigger to read resources.
   */
  private static int mMediumLengthTitle = 0;
  private static int mLongLengthTitle = 0;
  private static float mShortTitleSize = 0F;
  private static float mMediumTitleSize = 0F;
  private static float mLongTitleSize = 0F;

  protected final OnTrophyClickListener mListener;

  public TrophyViewHolder(View itemView, @Nullable OnTrophyClickListener aClickListener) {
    super(itemView);
    mListener = aClickListener;

    // initialize static data
    boolean isPortrait = ViewUtils.isPortrait(itemView);
    // Reloads on first use, or when a holder of the other orientation is created, since the
    // integer and dimension values can differ by orientation. Updating mLastViewPortrait
    // afterwards records which set is loaded.
    if (mMediumLengthTitle == 0 || isPortrait != mLastViewPortrait) {
      Resources res = itemView.getResources();
      mMediumLengthTitle = res.getInteger(R.integer.skz_trophy_title_length_med);
      mLongLengthTitle = res.getInteger(R.integer.skz_trophy_title_length_long);
      mShortTitleSize = res.getDimension(R.dimen.skz_trophy_title_short);
      mMediumTitleSize = res.getDimension(R.dimen.skz_trophy_title_med);
      mLongTitleSize = res.getDimension(R.dimen.skz_trophy_title_long);
    }
    mLastViewPortrait = isPortrait;
  }

  abstract public void bind(TrophyItem aItem);


  /** Face-of-card fields */
  public static class CardHolder {
    private final View root;
    private final ImageView image;
    private final ImageView imageOverlay;
    private final ImageView imageGift;
    private final FontTextView description;
    private final FontTextView name;
    private final ProgressBar progress;
    private final FontTextView progressLabel;
    /**
     * Holds the gift pulse, kept per card so that a rebind can cancel the previous run.
     */
    private AnimatorSet mAnimation;

    public CardHolder(View aCardRoot) {
      root = aCardRoot;
      image = ViewUtils.byId(aCardRoot, R.id.skz_trophy_image);
      imageOverlay = ViewUtils.byId(aCardRoot, R.id.skz_trophy_image_overlay);
      imageGift = ViewUtils.byId(aCardRoot, R.id.skz_trophy_gift_image);
      description = ViewUtils.byId(aCardRoot, R.id.skz_trophy_description);
      name = ViewUtils.byId(aCardRoot, R.id.skz_trophy_name);
      progress = ViewUtils.byId(aCardRoot, R.id.skz_trophy_progressbar);
      progressLabel = ViewUtils.byId(aCardRoot, R.id.skz_trophy_progress_label);
    }
  }

  /** Portrait-specific {@link TrophyViewHolder}. */
  public static class Portrait extends TrophyViewHolder {
    private final CardHolder mHolder;
    /**
     * Updated on every bind, so the click listener, created once, always claims the trophy now
     * shown in this recycled holder.
     */
    private Trophy mTrophy;

    public Portrait(View itemView, @Nullable OnTrophyClickListener aClickListener) {
      super(itemView, aClickListener);
      mHolder = new CardHolder(itemView);
      mHolder.imageGift.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              if (mListener != null) {
                  mListener.onTrophyClaim(mTrophy);
              }
          }
      });
    }

    @Override public void bind(TrophyItem aItem) {
      mTrophy = ((TrophyItem.Portrait) aItem).trophy;
      bind(mHolder, mTrophy);
    }
  }

  /** Landscape-specific {@link TrophyViewHolder}. */
  public static class Landscape extends TrophyViewHolder {
    private final CardHolder mHolderL;
    private final CardHolder mHolderR;

    private Trophy mTrophyL;
    private Trophy mTrophyR;

    public Landscape(View itemView, @Nullable OnTrophyClickListener aClickListener) {
      super(itemView, aClickListener);
      View trophyL = itemView.findViewById(R.id.skz_trophy_item_left);
      View trophyR = itemView.findViewById(R.id.skz_trophy_item_right);
      mHolderL = new CardHolder(trophyL);
      mHolderR = new CardHolder(trophyR);
      mHolderL.imageGift.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              if (mListener != null) {
                  mListener.onTrophyClaim(mTrophyL);
              }
          }
      });
      mHolderR.imageGift.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // A row that ends on an odd trophy has no right trophy, so the tap is ignored
              // instead of passing null.
              if (mListener != null && mTrophyR != null) {
                  mListener.onTrophyClaim(mTrophyR);
              }
          }
      });
    }

    @Override public void bind(TrophyItem aItem) {
      TrophyItem.Landscape item = (TrophyItem.Landscape) aItem;
      mTrophyL = item.trophyL;
      mTrophyR = item.trophyR;

      bind(mHolderL, mTrophyL);
      if (mTrophyR != null) {
        mHolderR.root.setVisibility(View.VISIBLE);
        bind(mHolderR, mTrophyR);
      } else {
        // INVISIBLE rather than GONE keeps the right slot's space, so the left card keeps its
        // place in the row.
        mHolderR.root.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * The state string picks one of three looks. AWARDED shows the enabled gift with an endless
   * pulse and the claim label. CLAIMED hides the gift and shows the completed label. Any other
   * state shows the disabled gift, the overlay and a progress/goal label such as 3/10.
   */
  public static void bind(@NonNull final CardHolder aHolder, @NonNull final Trophy aTrophy) {
    // image
    Picasso.with(aHolder.image.getContext()).load(aTrophy.getPictureUrl()).into(aHolder.image);

    // name, description and progress label
    final String name = aTrophy.getName();
    final String description = aTrophy.getDescription();
    // Picks a size by comparing the title length with the cached thresholds. With a medium
    // threshold of 12 and a long one of 20, a 15-character name gets the medium size and a
    // 25-character name gets the long size.
    float textSize = mShortTitleSize;
    if (name.length() > mLongLengthTitle) {
      textSize = mLongTitleSize;
    } else if (name.length() > mMediumLengthTitle) {
      textSize = mMediumTitleSize;
    }
    aHolder.name.setText(name);
    Timber.d("length=%d, textSize=%.1f, name='%s'", name.length(), textSize, name);
    aHolder.description.setText(description);
    Timber.d("length=%d, textSize=%.1f, description='%s'",
        description.length(), textSize, description);

    // Progress
    final float percent = (float)aTrophy.getProgress() / (float)aTrophy.getGoal();
    aHolder.progress.setProgress((int)(100F * percent));

    // Gift pulse
    if (aHolder.mAnimation != null) {
      aHolder.mAnimation.cancel();
      aHolder.imageGift.setScaleX(1F);
      aHolder.imageGift.setScaleY(1F);
      aHolder.mAnimation = new AnimatorSet();
    } else {
      aHolder.mAnimation = new AnimatorSet();
    }
    // Overlay and gift visibility are reset before the branches, since a recycled card keeps
    // whatever the last bind set.
    aHolder.imageOverlay.setVisibility(View.GONE);
    // Shown by default; only the claimed branch hides it.
    aHolder.imageGift.setVisibility(View.VISIBLE);

    if (aTrophy.getState().equalsIgnoreCase("AWARDED")) {
      aHolder.progressLabel.setText(R.string.skz_trophies_claim_prize);
      Picasso.with(aHolder.imageGift.getContext())
             .load(R.drawable.skz_trophy_gift_enable)
             .into(aHolder.imageGift);
      @SuppressWarnings("SpellCheckingInspection")
      ObjectAnimator animScaleX = ObjectAnimator.ofFloat(aHolder.imageGift, "scaleX", 1.1F);
      // INFINITE repeats in REVERSE mode make the icon grow to 1.1 and back, each leg lasting 500
      // ms, until it is cancelled on the next bind.
      animScaleX.setRepeatCount(ObjectAnimator.INFINITE);
      animScaleX.setRepeatMode(ObjectAnimator.REVERSE);
      ObjectAnimator animScaleY = ObjectAnimator.ofFloat(aHolder.imageGift, "scaleY", 1.1F);
      animScaleY.setRepeatCount(ObjectAnimator.INFINITE);
      animScaleY.setRepeatMode(ObjectAnimator.REVERSE);
      aHolder.mAnimation.playTogether(animScaleX, animScaleY);
      aHolder.mAnimation.setDuration(500);
      aHolder.mAnimation.start();
    } else if (aTrophy.getState().equalsIgnoreCase("CLAIMED")) {
      Picasso.with(aHolder.imageGift.getContext())
             .load(R.drawable.skz_trophy_gift_disable)
             .into(aHolder.imageGift);
      // Claimed cards hide the gift.
      aHolder.imageGift.setVisibility(View.INVISIBLE);
      aHolder.progressLabel.setText(R.string.skz_trophies_completed_progress);
    } else {
      Picasso.with(aHolder.imageGift.getContext())
          .load(R.drawable.skz_trophy_gift_disable)
          .into(aHolder.imageGift);
      aHolder.progressLabel.setText(aTrophy.getProgress().toString()+"/"+aTrophy.getGoal().toString());
      aHolder.imageOverlay.setVisibility(View.VISIBLE);
    }
  }
}
