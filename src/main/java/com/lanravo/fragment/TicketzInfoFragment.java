/*
 * Shows the user's ticketz tier status: the current, previous and next tier medals, the user's
 * balance, a progress bar toward the next goal and the date the tier expires. onCreate reads the
 * stored user's ticketz info into mInfo. onCreateView shows a progress modal and requests tier
 * status from the API. The success callback fills the views through setupUI, and both callbacks
 * hide the modal. Most values shown come from mInfo; the API response supplies only the tier
 * thresholds, looked up by an index derived from the current multiplier.
 */
package com.lanravo.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.TicketzTierStatus;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit.LanravoError;

public class TicketzInfoFragment extends BaseLanravoFragment {

  private static final String TAG = TicketzInfoFragment.class.getCanonicalName();
  /**
   * Set in onCreate and read by setupUI and both tier-value lookups, so those run only after
   * onCreate.
   */
  private User.TicketzInfo mInfo;

  public static void show(FragmentManager aMgr, @IdRes int aContainer) {
    if (aMgr == null) return;

    // Adding only when no fragment holds this tag keeps repeated show calls from stacking copies;
    // the back-stack entry lets a back press slide it out again.
    if (aMgr.findFragmentByTag(TAG) == null) {
      aMgr.beginTransaction().setCustomAnimations(R.anim.slide_in_up,
          R.anim.none, R.anim.none, R.anim.slide_out_down)
          .add(aContainer, new TicketzInfoFragment(), TAG)
          .addToBackStack(null).commit();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mInfo = LanravoUserPreferences.instance(getActivity()).getUser().getTicketzInfo();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.skz_fragment_ticketz_info, container, false);

    // Shown before the request starts; each API callback dismisses it.
    showProgressModal();

    getTicketzTierStatus(view);

    return view;
  }

  /**
   * Multipliers 4 and 5 share the 4x medal, and any value not listed (1, 0, negative, above 6)
   * falls back to the 1x medal.
   */
  private void setTierLarge(ImageView aTierImage, int aMultiplier) {
    switch(aMultiplier) {
      case 2:
        aTierImage.setImageResource(R.drawable.ic_2x_tier_medal_lrg);
        break;
      case 3:
        aTierImage.setImageResource(R.drawable.ic_3x_tier_medal_lrg);
        break;
      case 4:
      case 5:
        aTierImage.setImageResource(R.drawable.ic_4x_tier_medal_lrg);
        break;
      case 6:
        aTierImage.setImageResource(R.drawable.ic_6x_tier_medal_lrg);
        break;
      default:
        aTierImage.setImageResource(R.drawable.ic_1x_tier_medal_lrg);
        break;
    }
  }

  private void getTicketzTierStatus(View view) {
    ApiClient.getInstance(getActivity())
        .api()
        .getTicketzTierStatus(new LanravoCallback<TicketzTierStatus>(getActivity()) {
          @Override
          public void success(TicketzTierStatus tierStatus) {
            // The views are filled before the modal is hidden, using the view passed into
            // getTicketzTierStatus.
            setupUI(view, tierStatus);
            hideProgressModal();
            Timber.i("TicketzTierStatus");
          }

          @Override
          public void failure(LanravoError error) {
            hideProgressModal();
            Timber.i(error.toString());
          }
        });
  }

  /**
   * Reads the threshold one tier below the current one, e.g. multiplier 3 reads tiers[1].
   * Multipliers 1 and 5 fall through and return 0. Multiplier 6 needs at least four tiers in the
   * response.
   */
  private int previousTierValue(TicketzTierStatus aTierStatus) {
    int multiplier = 0;

    switch (mInfo.getMultiplier()) {
      case 2:
        multiplier = aTierStatus.getTiers().get(0).getTicketz();
        break;
      case 3:
        multiplier = aTierStatus.getTiers().get(1).getTicketz();
        break;
      case 4:
        multiplier = aTierStatus.getTiers().get(2).getTicketz();
        break;
      case 6:
        multiplier = aTierStatus.getTiers().get(3).getTicketz();
        break;
    }

    return multiplier;
  }

  /**
   * Reads the threshold one index above previousTierValue, e.g. multiplier 6 reads tiers[4], so
   * the response needs five tiers. Unlisted multipliers return 0.
   */
  private int currentTierValue(TicketzTierStatus aTierStatus) {
    int multiplier = 0;

    switch (mInfo.getMultiplier()) {
      case 2:
        multiplier = aTierStatus.getTiers().get(1).getTicketz();
        break;
      case 3:
        multiplier = aTierStatus.getTiers().get(2).getTicketz();
        break;
      case 4:
        multiplier = aTierStatus.getTiers().get(3).getTicketz();
        break;
      case 6:
        multiplier = aTierStatus.getTiers().get(4).getTicketz();
        break;
    }

    return multiplier;
  }

  private void setupUI(View view, TicketzTierStatus aTierStatus) {
    // My Tier
    ImageView myTier = byId(view, R.id.skz_ticketz_info_my_tier);
    setTierLarge(myTier, mInfo.getMultiplier());

    TextView myTierGoal = byId(view, R.id.skz_ticketz_info_my_tier_goal);
    // "%,d" adds grouping separators for the default locale, e.g. 12500 becomes "12,500" in
    // English.
    myTierGoal.setText(String.format("%,d", currentTierValue(aTierStatus)));

    // Close button
    byIdWithClick(view, R.id.skz_ticketz_info_close, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Delegating to the activity's back press pops the back-stack entry added in show, which
        // plays the slide-out animation.
        getActivity().onBackPressed();
      }
    });

    // Previous Tier
    int grayOut = 0xE62C363B;
    ImageView prevTier = byId(view, R.id.skz_ticketz_info_prev_tier);
    TextView prevTierVal = byId(view, R.id.skz_ticketz_info_prev_tier_goal);
    // The previous medal uses multiplier minus one, e.g. multiplier 6 gives 5, which setTierLarge
    // maps to the 4x medal. At multiplier 1 or below, the previous tier is hidden.
    if (mInfo.getMultiplier() > 1) {
      setTierLarge(prevTier, mInfo.getMultiplier() - 1);
      // MULTIPLY with a mostly opaque dark colour dims the medal to mark it as not the current
      // tier.
      prevTier.setColorFilter(grayOut, PorterDuff.Mode.MULTIPLY);
      prevTierVal.setText(String.format("%,d", previousTierValue(aTierStatus)));
    } else {
      prevTier.setVisibility(View.GONE);
      prevTierVal.setVisibility(View.GONE);
    }

    // Next Tier
    ImageView nextTier = byId(view, R.id.skz_ticketz_info_next_tier);
    TextView nextTierVal = byId(view, R.id.skz_ticketz_info_next_tier_goal);
    // A next multiplier of 0 or less means there is no next tier, so its medal and goal are
    // hidden.
    if (mInfo.getNextMultiplier() > 0) {
      setTierLarge(nextTier, mInfo.getNextMultiplier());
      nextTier.setColorFilter(grayOut, PorterDuff.Mode.MULTIPLY);
      nextTierVal.setText(String.format("%,d", mInfo.getGoal()));
    } else {
      nextTier.setVisibility(View.GONE);
      nextTierVal.setVisibility(View.GONE);
    }

    // My Ticketz
    TextView myTicketz = byId(view, R.id.skz_ticketz_info_my_ticketz);
    myTicketz.setText(getString(R.string.skz_ticketz_my_bal_fmt, mInfo.getBalance()));

    // Progress
    ImageView nextTierProgress = byId(view, R.id.skz_ticketz_info_progress_next_tier);
    // The image is set even when the next multiplier is 0, and the check below then hides it.
    nextTierProgress.setImageResource(ViewUtils.getTierImage(mInfo.getNextMultiplier()));
    if (mInfo.getNextMultiplier() == 0) {
      nextTierProgress.setVisibility(View.GONE);
      nextTierVal.setVisibility(View.GONE);
    }
    // Percentage toward the goal, e.g. progress 300 of goal 1200 gives 0.25 * 100 = 25. With goal
    // 0, the float division gives Infinity (cast to Integer.MAX_VALUE) or, if progress is also 0,
    // NaN (cast to 0).
    int barVal = (int) (((float) mInfo.getProgress() / (float) mInfo.getGoal()) * 100f);

    Timber.d("Ticketz Progress: %d / %d => %d / 100", mInfo.getProgress(),
        mInfo.getGoal(), barVal);

    ProgressBar bar = byId(view, R.id.skz_ticketz_info_progressbar);
    bar.setProgress(barVal);

    // Tier status
    TextView status = byId(view, R.id.skz_ticketz_info_multiplier);
    status.setText(
        getString(
            R.string.skz_ticketz_status_fmt, mInfo.getMultiplier()
        )
    );

    // Tier expiration date
    Calendar cal = Calendar.getInstance();
    // Moves today's date to the last day of the current month, keeping the time of day. For
    // example, February in a leap year gives the 29th.
    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    SimpleDateFormat fmt = new SimpleDateFormat(getString(R.string.skz_ticketz_exp_date_fmt));
    TextView expiration = byId(view, R.id.skz_ticketz_info_expiration);
    expiration.setText(
        getString(R.string.skz_ticketz_exp_fmt, fmt.format(cal.getTime()))
    );
  }

  /**
   * Routes the base class's modal through ProgressModalDialog on this fragment's manager, so show
   * and hide target the same dialog.
   */
  @Override
  public void showProgressModal() {
    ProgressModalDialog.show(getFragmentManager());
  }

  @Override
  public void hideProgressModal() {
    ProgressModalDialog.dismiss(getFragmentManager());
  }

}
