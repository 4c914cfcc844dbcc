/*
 * Shows a transparent full-screen overlay in which 25 coin images fly from just above a gift-box
 * image to the Z balance view in the activity footer, while that footer text counts up by the
 * gifted amount. The static show method captures window coordinates for the gift box, the start
 * point and the footer target into arguments. onActivityCreated rebuilds them as a Rect and
 * Points. onResume posts a runnable that shifts them into the overlay frame's own coordinates and
 * then has animate build and start one AnimatorSet. When that set ends, or the fragment is
 * destroyed while it runs, the target fragment is notified if it implements the listener, and the
 * dialog dismisses itself.
 */
package com.lanravo.fragment.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment dialog shows a fullscreen dialog with coins flying to show the user how many Z they gained.
 */
public class ZGiftAnimationDialog extends OverlayDialogFragment {
  /**
   * Used as the fragment manager tag in show, so the static dismiss can find the dialog again.
   */
  private static final String TAG = ZGiftAnimationDialog.class.getCanonicalName();
  private static final String ARG_GIFT_BOX = ".posGiftBox";
  private static final String ARG_ANIM_START = ".animStart";
  private static final String ARG_ANIM_STOP = ".animStop";
  private static final String ARG_AMOUNT_Z = ".freeAmountZ";

  private ZGiftAnimationListener mListener;
  private FrameLayout mFrame;
  private TextView mFooterZ;
  /**
   * These three hold window coordinates until mAnimate offsets them in place into frame
   * coordinates.
   */
  private Rect mGiftBox;
  private Point mStartPos;
  private Point mStopPos;
  private int mAmountFreeZ;
  /**
   * Non-null only while the set runs; animate uses it to avoid building a second set, and
   * cancelAnimations uses it to tell whether anything is running.
   */
  private AnimatorSet mAnimations;

  /**
   * Shows the animation of the Z flying from the gift box to the Z balance in the footer.
   *
   * @param aTargetFragment The target fragment to notify when the animation has completed.
   * @return The newly created {@link ZGiftAnimationDialog}, already showing.
   */
  public static ZGiftAnimationDialog show(Fragment aTargetFragment, ImageView aImageViewZ, int aAmountFreeZ) {
    final ZGiftAnimationDialog gaDialog = new ZGiftAnimationDialog();
    final Bundle args = new Bundle();
    gaDialog.setArguments(args);

    args.putInt(ARG_AMOUNT_Z, aAmountFreeZ);

    // Slots 0 and 1 get the window x and y, and slots 2 and 3 get width and height, so a 90x60 box
    // at (300, 800) is stored as {300, 800, 90, 60}.
    final int[] pos = new int[4];
    aImageViewZ.getLocationInWindow(pos);
    pos[2] = aImageViewZ.getWidth();
    pos[3] = aImageViewZ.getHeight();
    args.putIntArray(ARG_GIFT_BOX, pos);

    // Where coin animations start.
    final int[] start = {pos[0] + (int) (aImageViewZ.getWidth() / 3f),
        pos[1] - (int) (aImageViewZ.getHeight() / 3f)};
    // The start is a third of the width right of the box's left edge and a third of the height
    // above its top; the box above gives (330, 780).
    args.putIntArray(ARG_ANIM_START, start);

    // Where coin animation stops.
    final int[] stop = new int[2];
    // The footer view must exist in the target fragment's activity, otherwise getLocationInWindow
    // below is called on null.
    final View footerZ = aTargetFragment.getActivity().findViewById(R.id.skz_home_footer_z);
    footerZ.getLocationInWindow(stop);
    // The same padding nudges both axes, so a footer at (40, 1700) with padding 8 gives a stop
    // point of (48, 1708).
    final int offset = aTargetFragment.getResources().getDimensionPixelSize(R.dimen.skz_home_footer_text_padding);
    stop[0] += offset;
    stop[1] += offset;
    args.putIntArray(ARG_ANIM_STOP, stop);

    // Setting the target fragment is how onActivityCreated finds the completion listener.
    gaDialog.setTargetFragment(aTargetFragment, 0);
    gaDialog.show(aTargetFragment.getFragmentManager(), TAG);
    return gaDialog;
  }

  public static void dismiss(FragmentActivity aHomeActivity) {
    // Nothing happens if no fragment with TAG is found in this activity's support fragment
    // manager.
    final Fragment gaDialog = aHomeActivity.getSupportFragmentManager().findFragmentByTag(TAG);
    if (gaDialog != null && gaDialog instanceof DialogFragment) {
      ((DialogFragment) gaDialog).dismiss();
    }
  }

  @Override public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
    // The view returned by super is discarded; the empty FrameLayout built below becomes the
    // content.
    super.onCreateView(aInflater, aContainer, aSavedInstanceState);

    // Prevent dialog behavior.
    setFullscreen(true);
    // getDialog is null when the fragment is not shown as a dialog, so the window tweaks are
    // skipped then. A zero dim keeps the screen behind fully visible.
    if (getDialog() != null) {
      getDialog().getWindow().setDimAmount(0);
      getDialog().getWindow().getAttributes().windowAnimations = R.anim.none;
    }

    // This TextView belongs to the activity, not to this overlay; the balance animator writes into
    // it.
    mFooterZ = (TextView) getActivity().findViewById(R.id.skz_home_footer_z);

    mFrame = new FrameLayout(getActivity());
    return mFrame;
  }

  @Override public void onActivityCreated(Bundle aSavedInstanceState) {
    super.onActivityCreated(aSavedInstanceState);

    // Relies on the arguments written by show; without them these lookups fail.
    mAmountFreeZ = getArguments().getInt(ARG_AMOUNT_Z);

    int[] pos = getArguments().getIntArray(ARG_GIFT_BOX);
    // Width and height become right and bottom, so {300, 800, 90, 60} gives Rect(300, 800, 390,
    // 860).
    mGiftBox = new Rect(pos[0], pos[1], pos[0] + pos[2], pos[1] + pos[3]);

    pos = getArguments().getIntArray(ARG_ANIM_START);
    mStartPos = new Point(pos[0], pos[1]);

    pos = getArguments().getIntArray(ARG_ANIM_STOP);
    mStopPos = new Point(pos[0], pos[1]);

    // A null or non-implementing target fails instanceof and leaves mListener null, so completion
    // goes unreported.
    if (getTargetFragment() instanceof ZGiftAnimationListener) {
      mListener = (ZGiftAnimationListener) getTargetFragment();
    }
  }

  @Override public void onResume() {
    super.onResume();
    // The offsets and the animation run in a later message on the frame's queue, not inside
    // onResume.
    mFrame.post(mAnimate);
  }

  /**
   * The null check makes repeat calls do nothing while a set exists.
   */
  private synchronized void animate() {
    if (mAnimations == null) {
      final int count = 25;
      final int duration = 1000;
      final Interpolator accel = new AccelerateInterpolator();
      // With tension 3, the vertical move first swings away from the target and then travels to
      // it.
      final Interpolator anticipate = new AnticipateInterpolator(3f);

      final List<Animator> anims = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        final ImageView dot = new ImageView(this.getActivity());
        dot.setImageResource(R.drawable.ic_z_footer);

        // The random start scale lies between 0.5 and 1.5 and animates to 1.
        final float scaleFactor = (float) (0.5 + Math.random());
        dot.setScaleX(scaleFactor);
        dot.setScaleY(scaleFactor);
        // Each coin stays hidden until its own delayed translationY starts.
        dot.setVisibility(View.INVISIBLE);

        final FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every coin starts at the same margin; movement is done only through translation.
        pos.setMargins(mStartPos.x, mStartPos.y, 0, 0);
        mFrame.addView(dot, pos);

        // Animation delay
        int delay = (int) ((45 * i * Math.random()) + 15);

        // scaleX
        ObjectAnimator anim;
        // The delay above is 15 ms plus up to 45*i ms, so coin 0 starts near 15 ms and coin 24
        // anywhere from 15 to 1095 ms.
        anim = ObjectAnimator.ofFloat(dot, "scaleX", scaleFactor, 1);
        anim.setInterpolator(accel);
        anim.setDuration(800);
        anim.setStartDelay(delay);
        anims.add(anim);

        // scaleY
        anim = ObjectAnimator.ofFloat(dot, "scaleY", scaleFactor, 1);
        anim.setInterpolator(accel);
        anim.setDuration(800);
        anim.setStartDelay(delay);
        anims.add(anim);

        // translationX
        anim = ObjectAnimator.ofFloat(dot, "translationX", 0, mStopPos.x - mStartPos.x);
        // No interpolator is set here, so ObjectAnimator's default applies to the horizontal move.
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anims.add(anim);

        // translationY
        anim = ObjectAnimator.ofFloat(dot, "translationY", 0, mStopPos.y - mStartPos.y);
        // Translations are measured from the start margin, so these deltas carry the coin's
        // top-left corner onto the stop point.
        anim.setInterpolator(anticipate);
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anims.add(anim);

        // Listener to hide coin when animation finishes.
        anim.addListener(new AnimatorListenerAdapter() {
          // The listener is on translationY, which shares the scale delay. Here the pivot moves to
          // the bottom-right corner after layout has measured the coin, and the coin appears.
          @Override public void onAnimationStart(Animator aAnim) {
            dot.setPivotY(dot.getHeight());
            dot.setPivotX(dot.getWidth());
            dot.setVisibility(View.VISIBLE);
          }

          @Override public void onAnimationEnd(Animator aAnim) {
            // Finished coins stay in the frame as GONE children until the dialog goes away.
            dot.setVisibility(View.GONE);
          }
        });
      }

      // Animate Z Balance
      final int startZ = LanravoUserPreferences.instance(getActivity()).getUser().getZBalance();
      // The count runs from the stored balance to balance plus gift, starting at 1000 ms and
      // ending at 2000 ms. For example, 120 and 30 count 120 to 150.
      final ValueAnimator zAnimator = ValueAnimator.ofInt(startZ, startZ + mAmountFreeZ);
      zAnimator.setDuration(duration);
      zAnimator.setStartDelay(duration);
      zAnimator.setInterpolator(new DecelerateInterpolator());
      zAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator anim) {
          // The concatenation turns the animated Integer into text.
          mFooterZ.setText("" + anim.getAnimatedValue());
        }
      });
      anims.add(zAnimator);

      // The set ends with its longest child: the counter at 2000 ms, or the last coin at up to
      // about 2095 ms.
      mAnimations = new AnimatorSet();
      mAnimations.playTogether(anims);
      mAnimations.addListener(new AnimatorListenerAdapter() {
        // This also runs when the set is cancelled, because Android calls onAnimationEnd after a
        // cancel.
        @Override public void onAnimationEnd(Animator aAnim) {
          // Clearing the field lets animate build a new set later and makes cancelAnimations skip.
          mAnimations = null;
          if (mListener != null) {
            mListener.onZGiftAnimationComplete();
          }
          dismissAllowingStateLoss();
        }
      });
      mAnimations.start();

      Timber.d("Animating: (%d, %d) -> (%d, %d)", mStartPos.x, mStartPos.y, mStopPos.x, mStopPos.y);

      // Front of the gift box
      final ImageView boxF = new ImageView(this.getActivity());
      boxF.setImageResource(R.drawable.img_gift_open_front_zdialog_store);
      FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(mGiftBox.width(), mGiftBox.height());
      pos.setMargins(mGiftBox.left, mGiftBox.top, 0, 0);
    }
  }

  /**
   * Kept as one instance so removeCallbacks can remove the exact object that was posted.
   * Subtracting the frame's window position converts the coordinates, e.g. a frame at (0, 75)
   * turns a start of (330, 780) into (330, 705).
   */
  private final Runnable mAnimate = new Runnable() {
    @Override public void run() {
      final int[] pos = new int[2];
      mFrame.getLocationInWindow(pos);
      mGiftBox.offset(-pos[0], -pos[1]);
      mStartPos.offset(-pos[0], -pos[1]);
      mStopPos.offset(-pos[0], -pos[1]);

      Timber.d("Gift Box: [%dx%d] (%d, %d)", mGiftBox.width(), mGiftBox.height(), mGiftBox.left, mGiftBox.top);
      animate();
    }
  };

  private void cancelAnimations() {
    // Drops the posted runnable if the fragment is destroyed before it ran.
    mFrame.removeCallbacks(mAnimate);
    if (mAnimations != null) {
      Timber.d("Cancelling Animations..");
      // notifying the attached listener that our job is done.
      if (mListener != null) {
        mListener.onZGiftAnimationComplete();
      }

      dismissAllowingStateLoss();
      // The listener is cleared before cancel, because the cancel triggers the set's
      // onAnimationEnd, which would otherwise report completion a second time.
      mListener = null;
      mAnimations.cancel();
    }
  }

  @Override public void onDestroy() {
    // Animations are stopped and the listener notified before the base class tears the fragment
    // down.
    cancelAnimations();
    super.onDestroy();
  }

  /**
   * Interface to be notified when the Z gift animation has completed.
   */
  public interface ZGiftAnimationListener {
    void onZGiftAnimationComplete();
  }
}
