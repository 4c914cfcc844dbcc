/*
 * Shows the first step of a three-step ticket tutorial as a transparent dialog over the activity's
 * ticket screen. The static show method clears any tutorial dialogs already present by tag and
 * adds a fresh instance. onCreateView inflates the layout, and onActivityCreated posts a runner
 * that reads the activity's header and builds a colored mask from its bounds. The runner also
 * points a bouncing arrow at the balance view. Next hands off to the second step, while Skip
 * records in user preferences that the tutorial was seen.
 */
package com.lanravo.fragment.dialog;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout.LayoutParams;

import com.lanravo.R;
import com.lanravo.fragment.base.MaskingOverlayDialog;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.MaskingFrameLayout;

public class TicketzTutorial1Dialog extends MaskingOverlayDialog {
   
   /**
    * Tag built from the class's canonical name, so each tutorial step has its own tag for lookup
    * and dismissal.
    */
   private static final String TAG = TicketzTutorial1Dialog.class.getCanonicalName();
   
   /**
    * Inflated layout root, set in onCreateView; the runner and lifecycle methods dereference it,
    * so they rely on onCreateView having run first.
    */
   private ViewGroup mRootView;
   
   /**
    * Posted from onActivityCreated rather than run directly, so it measures views on a later
    * main-thread pass; the getActivity check skips all work if the fragment was detached before it
    * ran.
    */
   private Runnable mTutorialRunner = new Runnable() {
      @Override
      public void run() {
         if (getActivity() != null) {
            View header = getActivity().findViewById(R.id.skz_ticketz_header);
            Rect headerBounds = new Rect();
            // The header's visible rect, trimmed by 3 dp at the bottom (6 px at a density of 2),
            // is the rect the mask receives.
            header.getGlobalVisibleRect(headerBounds);
            
            // only semi-transparentize header
            headerBounds.bottom -= (int) (3 * getResources().getDisplayMetrics().density);
            int overlay = getResources().getColor(R.color.skz_ticketz_tut_overlay);
            MaskingFrameLayout mask = new MaskingFrameLayout(getActivity(), overlay,
                  headerBounds);
            mask.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                  LayoutParams.MATCH_PARENT));
            // Added at index 0, so the mask is drawn first and sits beneath the layout's arrow and
            // buttons.
            mRootView.addView(mask, 0);
            
            View arrow = byId(mRootView, R.id.skz_ticketz_tut1_arrow);
            View balance = header.findViewById(R.id.skz_ticketz_balance);
            
            // arrow
            int[] rootPos = new int[2];
            mRootView.getLocationOnScreen(rootPos);
            Rect balanceBounds = new Rect();
            balance.getGlobalVisibleRect(balanceBounds);
            // Shifting by the root's on-screen position turns the balance rect into offsets within
            // the root, which is what the arrow's margins are measured against.
            balanceBounds.offset(-rootPos[0], -rootPos[1]);

            float bounceDist = getResources().getDimension(R.dimen.skz_ticketz_tut_arrow_bounce);
            ObjectAnimator anim;
            if (ViewUtils.isPortrait(balance)) {
               LayoutParams params = (LayoutParams) arrow.getLayoutParams();
               // E.g. root width 1080 and balance left 700 give a right margin of 380, the
               // distance from the balance's left edge to the root's right edge; the top margin
               // centers the arrow on the balance, so top 100, height 60 and arrow height 40 give
               // 110.
               params.rightMargin = mRootView.getWidth() - balanceBounds.left;
               params.topMargin = balanceBounds.top + (balance.getHeight() -
                     arrow.getHeight()) / 2;
               arrow.setLayoutParams(params);
               // In portrait the arrow bounces left; in landscape it sits just below the balance,
               // right-aligned with it, and bounces downward.
               anim = ObjectAnimator.ofFloat(arrow, "translationX", 0,
                     -bounceDist);
            } else {
               LayoutParams params = (LayoutParams) arrow.getLayoutParams();
               params.rightMargin = mRootView.getWidth() - balanceBounds.right;
               params.topMargin = balanceBounds.bottom;
               arrow.setLayoutParams(params);
               anim = ObjectAnimator.ofFloat(arrow, "translationY", 0,
                     bounceDist);
            }
            // Each leg takes 500 ms and reverses without end, so the arrow moves out and back once
            // a second while the dialog is up.
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setRepeatMode(ObjectAnimator.REVERSE);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.setDuration(500);
            anim.start();
         }
      }
   };
   
   /**
    * A null manager makes this a no-op.
    */
   public static void show(FragmentManager aMgr) {
      if (aMgr != null) { 
         // just to make extra sure they're gone
         TicketzTutorial2Dialog.dismiss(aMgr);
         TicketzTutorial3Dialog.dismiss(aMgr);
         
         // An existing first-step dialog under this tag is dismissed allowing state loss before
         // the new one is shown, so repeated calls replace the earlier instance.
         if (aMgr.findFragmentByTag(TAG) != null) {
            Fragment tut = aMgr.findFragmentByTag(TAG);
            if (tut instanceof TicketzTutorial1Dialog) {
               ((TicketzTutorial1Dialog) tut).dismissAllowingStateLoss();
            }
         }
         TicketzTutorial1Dialog tutorialDialog = new TicketzTutorial1Dialog();
         tutorialDialog.show(aMgr, TAG);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Window features must be requested before the dialog's content is set; the transparent
      // background and zero dim leave the mask as the only darkening.
      if (getDialog() != null) {
         // Make dialog frame transparent
         getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         getDialog().getWindow().setDimAmount(0.0f);
      }
      
      mRootView = (ViewGroup) inflater.inflate(R.layout.skz_dialog_tutorial_1, container, false);
      
      byIdWithClick(mRootView, R.id.skz_ticketz_tut1_skip_btn, new OnClickListener() {
         @Override
         public void onClick(View aV) {
            // Only Skip sets the seen flag here; Next leaves it untouched and opens the second
            // step.
            LanravoUserPreferences.instance(getActivity()).setSeenTicketz(true);
            dismiss();
         }
      });
      
      byIdWithClick(mRootView, R.id.skz_ticketz_tut1_next_btn, new OnClickListener() {
         @Override
         public void onClick(View aV) {
            dismiss();
            TicketzTutorial2Dialog.show(getFragmentManager());
         }
      });
      return mRootView;
   }
   
   @Override
   protected View createView(LayoutInflater aInflater, ViewGroup aContainer,
         Bundle aSavedInstanceState) {
      // onCreateView above does not call super, so the view shown is the one it inflates.
      return null;
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      mRootView.post(mTutorialRunner);
   }
   
   @Override
   public void onPause() {
      super.onPause();
      // Removes the runner if it has not run yet, so a paused dialog does not attach a mask or
      // start an animation.
      mRootView.removeCallbacks(mTutorialRunner);
   }
   
}
