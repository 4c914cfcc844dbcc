/*
 * The ticketz home screen: a header with balance, tier and progress, a recycler list of prizes, a
 * details overlay and a claimed-prize animation. The prize list is fetched from the API on first
 * creation and rebuilt from saved state on recreation. Tapping a prize adds a
 * TicketzDetailsFragment, targeted at this fragment, to the back stack and fades in an overlay.
 * mIsDetailsShown tracks this, is saved with the instance state, and is cleared by removeDetails
 * on back press or after a claim. A claim fades the prize in over the list, counts the balance
 * down locally, then reloads the user from the server and redraws the header.
 */
package com.lanravo.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.TicketzTutorial1Dialog;
import com.lanravo.model.TicketzPrize;
import com.lanravo.model.User;
import com.lanravo.ticketz.TicketzAdapter;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class TicketzHomeFragment extends RecyclerViewFragment implements BackStackMonitor,
TicketzAdapter.OnTicketzPrizeClickListener, TicketzDetailsFragment.TicketzDetailListener {

  /**
   * Saved-state key for mIsDetailsShown.
   */
  private static final String ARG_DETAILS_SHOWN = ".detailsShown";
  /**
   * 5000 ms that the claimed-prize group stays fully visible before it fades out.
   */
  private static final long   CLAIMED_VISIBLE_MILLIS = 5 * 1000;

  /**
   * Read from preferences in onCreate and replaced by the server copy after a claim.
   */
  private User                mUser;

  // Header
  private TextView            mBalance;
  private ImageView           mMyTier;
  private ImageView           mNextTier;
  private ProgressBar         mNextProgress;
  private TextView            mEarnMore;

  // Details
  private boolean             mIsDetailsShown;
  /**
   * Faded in and made clickable while details are open, so it takes the touches over the list
   * beneath.
   */
  private View                mDetailsOverlay;

  // Claimed prize
  private View                mClaimedGroup;
  private ImageView           mClaimedImage;
  private TextView            mClaimedTitle;
  /**
   * The looping star and marquee fade; it starts in onResume and is cancelled in onPause.
   */
  private AnimatorSet         mAnimation;
  private LanravoUserPreferences mPrefs;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPrefs = LanravoUserPreferences.instance(getActivity());
    mUser = mPrefs.getUser();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.skz_fragment_ticketz_home, container, false);
    ImageView bg = byId(view, R.id.skz_ticketz_bg);
    Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

    // Header items
    byIdWithClick(view, R.id.skz_ticketz_info_btn, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TicketzInfoFragment.show(getFragmentManager(), R.id.contents_container);
      }
    });

    byIdWithClick(view, R.id.skz_ticketz_progress_bar, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TicketzInfoFragment.show(getFragmentManager(), R.id.contents_container);
      }
    });

    mBalance = byId(view, R.id.skz_ticketz_balance);
    mMyTier = byId(view, R.id.skz_ticketz_my_tier);
    mNextTier = byId(view, R.id.skz_ticketz_next_tier);
    mNextProgress = byId(view, R.id.skz_profile_ticketz_progressbar);
    mEarnMore = byId(view, R.id.skz_ticketz_earn_more);
    // Runs only after the header views are looked up. It may also pop the back stack when the user
    // has no ticketz info.
    updateHeader();

    setRecyclerView(byId(view, R.id.skz_ticketz_recyclerview));
    getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

    // Start fade animations
    View starL = byId(view, R.id.skz_ticketz_start_left);
    View starR = byId(view, R.id.skz_ticketz_start_right);
    View marquee = byId(view, R.id.skz_ticketz_prizes_marquee);
    // Each view fades from 1 to 0 and back, repeating forever. The set's 500 ms duration applies
    // to each child, so one full blink takes 1 s.
    ObjectAnimator fadeStarLeft = ObjectAnimator.ofFloat(starL, "alpha", 1f, 0f);
    ObjectAnimator fadeStarRight = ObjectAnimator.ofFloat(starR, "alpha", 1f, 0f);
    ObjectAnimator fadeMarquee = ObjectAnimator.ofFloat(marquee, "alpha", 1f, 0f);
    fadeStarLeft.setRepeatMode(ValueAnimator.REVERSE);
    fadeStarLeft.setRepeatCount(ValueAnimator.INFINITE);
    fadeStarRight.setRepeatMode(ValueAnimator.REVERSE);
    fadeStarRight.setRepeatCount(ValueAnimator.INFINITE);
    fadeMarquee.setRepeatMode(ValueAnimator.REVERSE);
    fadeMarquee.setRepeatCount(ValueAnimator.INFINITE);
    mAnimation = new AnimatorSet();
    mAnimation.playTogether(fadeMarquee, fadeStarLeft, fadeStarRight);
    mAnimation.setDuration(500);

    // Restore state
    mDetailsOverlay = byId(view, R.id.skz_ticketz_detail_overlay);
    // The overlay is restored at full opacity at once, without animation, so it matches an open
    // details view.
    if (savedInstanceState != null) {
      mIsDetailsShown = savedInstanceState.getBoolean(ARG_DETAILS_SHOWN);
      if (mIsDetailsShown) {
        mDetailsOverlay.setClickable(true);
        mDetailsOverlay.setAlpha(1f);
      }
    }

    // Claimed prize
    mClaimedGroup = byId(view, R.id.skz_ticketz_claimed_group);
    mClaimedTitle = byId(view, R.id.skz_ticketz_claimed_prize_title);
    mClaimedImage = byId(view, R.id.skz_ticketz_claimed_prize_image);

    // The first tutorial dialog is shown on every view creation until preferences report that
    // ticketz has been seen.
    if(!mPrefs.hasSeenTicketz()) {
      TicketzTutorial1Dialog.show(getFragmentManager());
    }

    return view;
  }

  /**
   * Fills the header from mUser's ticketz info. With no info it pops the back stack and leaves
   * this screen.
   */
  private void updateHeader() {
    User.TicketzInfo ticketzInfo = mUser.getTicketzInfo();
    if (ticketzInfo != null) {
      mBalance.setText(getString(R.string.skz_ticketz_balance_fmt, ticketzInfo.getBalance()));
      mMyTier.setImageResource(ViewUtils.getTierImage(ticketzInfo.getMultiplier()));
      mNextTier.setImageResource(ViewUtils.getTierImage(ticketzInfo.getNextMultiplier()));

      // A next multiplier of 0 hides the next-tier image, and below it leaves the earn-more text
      // unset.
      if (ticketzInfo.getNextMultiplier() == 0) {
        mNextTier.setVisibility(View.GONE);
      }

      // Progress as a fraction of the goal, scaled to 0–100: progress 250 and goal 1000 give 0.25,
      // so the bar is set to 25.
      float percent = (float) ticketzInfo.getProgress() / ticketzInfo.getGoal();
      mNextProgress.setProgress((int) (percent * 100));

      int ticketzNeededToReachNextTier = getTicketzProgress(ticketzInfo);
      if (ticketzInfo.getNextMultiplier() != 0) {
        // Amounts above 1000 are shown in thousands with integer division, so 2500 shows "EARN 2K
        // MORE FOR". Exactly 1000 still shows "EARN 1000 MORE FOR".
        if (ticketzNeededToReachNextTier > 1000) {
          mEarnMore.setText("EARN " + ticketzNeededToReachNextTier / 1000 + "K MORE FOR");
        } else {
          mEarnMore.setText("EARN " + ticketzNeededToReachNextTier + " MORE FOR");
        }
      }
    } else {
      getFragmentManager().popBackStack();
    }
  }

  private int getTicketzProgress(User.TicketzInfo ticketzInfo) {
    // The goal minus the progress, floored to an int: goal 1000 and progress 250 give 750.
    return (int) Math.floor(ticketzInfo.getGoal() - ticketzInfo.getProgress());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getActivity().setTitle(R.string.skz_ticketz_title);
    final FragmentActivity activity = getActivity();
    // On recreation the adapter rebuilds its prizes from the saved bundle instead of refetching. A
    // failed fetch leaves the list without an adapter.
    if (savedInstanceState != null) {
      setAdapter(new TicketzAdapter(activity, savedInstanceState, this));
    } else {
      ApiClient.getInstance(activity).api().getTicketzPrizes(
          new LanravoCallback<TicketzPrize[]>(activity) {

            @Override
            public void success(TicketzPrize[] aPrizes) {
              setAdapter(new TicketzAdapter(activity, aPrizes, TicketzHomeFragment.this));
            }

            @Override
            public void failure(LanravoError aError) {

            }
          });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    mAnimation.start();
  }

  @Override
  public void onPause() {
    super.onPause();
    mAnimation.cancel();
  }

  @Override
  public void onTicketzPrizeClicked(TicketzPrize aPrize) {
    // The details are targeted at this fragment, so their close button and claim callback come
    // back here.
    TicketzDetailsFragment details = TicketzDetailsFragment.newInstance(aPrize);
    details.setTargetFragment(this, 0);
    // The details are added, not replaced, so the list stays underneath. The custom animations
    // slide them up on entry and down when the back stack is popped.
    getFragmentManager().beginTransaction()
    .setCustomAnimations(R.anim.slide_in_up, R.anim.none, R.anim.none, R.anim.slide_out_down)
    .add(R.id.skz_ticketz_detail_container, details, "prize")
    .addToBackStack("prize")
    .commit();
    mDetailsOverlay.animate().alpha(1f).start();
    mDetailsOverlay.setClickable(true);
    mIsDetailsShown = true;
  }

  @Override
  public void onSaveInstanceState(Bundle aState) {
    super.onSaveInstanceState(aState);
    // Only the flag is saved; the overlay's look is rebuilt from it in onCreateView.
    aState.putBoolean(ARG_DETAILS_SHOWN, mIsDetailsShown);
  }

  /**
   * Pops the top back-stack entry, which is the details transaction, and fades the overlay out and
   * makes it non-clickable again.
   */
  private void removeDetails() {
    getFragmentManager().popBackStack();
    mDetailsOverlay.animate().alpha(0f).start();
    mDetailsOverlay.setClickable(false);
    mIsDetailsShown = false;
  }

  @Override
  public boolean onBackPressed() {
    // Returns true only when it closed the details; otherwise back handling is left to others.
    boolean handled = false;
    if (mIsDetailsShown) {
      removeDetails();
      handled = true;
    }
    return handled;
  }

  @Override
  public void onTicketzPrizeClaimed(TicketzPrize aPrize) {
    // The details are removed before the celebration so the claimed group is not covered.
    removeDetails();


    // Show prize image/title.
    View stars = byId(mClaimedGroup, R.id.skz_ticketz_claimed_prize_stars);
    // The stars blink until the claimed group's fade-out ends and cancels them.
    final ObjectAnimator fadeStars = ObjectAnimator.ofFloat(stars, "alpha", 1f, 0f);
    fadeStars.setRepeatMode(ValueAnimator.REVERSE);
    fadeStars.setRepeatCount(ValueAnimator.INFINITE);
    fadeStars.start();
    mClaimedGroup.setVisibility(View.VISIBLE);
    mClaimedTitle.setText(aPrize.getTitle());
    Picasso.with(getActivity()).load(aPrize.getImageUrl()).into(mClaimedImage);
    // The group fades in while the list fades out. After the fade-in, the group fades out with a
    // 5000 ms delay and the list fades back in with a 5300 ms delay.
    mClaimedGroup.setAlpha(0f);
    mClaimedGroup.animate().alpha(1f).setStartDelay(1).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        getRecyclerView().animate().alpha(1f).setStartDelay(CLAIMED_VISIBLE_MILLIS + 300).start();
        mClaimedGroup.animate().alpha(0f).setStartDelay(CLAIMED_VISIBLE_MILLIS)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            mClaimedGroup.setVisibility(View.GONE);
            fadeStars.cancel();
          }
        }).start();
      }
    }).start();
    getRecyclerView().animate().alpha(0f).setStartDelay(1).start();


    // Count down balance.
    int balBefore = (int) mUser.getTicketzInfo().getBalance();
    int balAfter = (int) (mUser.getTicketzInfo().getBalance() - aPrize.getTicketzCost());
    ValueAnimator balAnim = ValueAnimator.ofInt(balBefore, balAfter);
    balAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        // Updates can still arrive after the fragment is detached, when getString cannot be used,
        // so they are skipped then.
        if (isAdded()) {
          int val = (Integer) animation.getAnimatedValue();
          mBalance.setText(getString(R.string.skz_ticketz_balance_fmt, val));
        }
      }
    });
    balAnim.setDuration(3000).start();
    // The fresh user is stored and the header redrawn with the server's balance. On failure the
    // animated value stays on screen.
    ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
      @Override
      public void success(User aUser, Response aResponse) {
        mUser = aUser;
        mPrefs.updateUser(aUser);
        if (isAdded()) {
          updateHeader();
        }
      }

      @Override
      public void failure(RetrofitError aError) {
      }
    });
  }
}
