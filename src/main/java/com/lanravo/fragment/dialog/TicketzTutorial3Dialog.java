/*
 * Shows the last tutorial step: a transparent dialog that masks around the ticket header and
 * points an arrow up at the next-tier view inside it. show replaces any existing instance found by
 * its tag, and the static dismiss removes it; the earlier steps also call dismiss before showing
 * themselves. onCreateView inflates the layout, onActivityCreated posts a runner that measures the
 * header and places the mask and arrow, and onPause cancels that runner if it is still pending.
 * The Start button records that the tutorial was seen and closes the dialog.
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
import com.lanravo.widget.MaskingFrameLayout;

public class TicketzTutorial3Dialog extends MaskingOverlayDialog {
   
   private static final String TAG = TicketzTutorial3Dialog.class.getCanonicalName();
   
   private ViewGroup mRootView;
   
   private Runnable mTutorialRunner = new Runnable() {
      @Override
      public void run() {
         // Skips all work if the fragment was detached before the posted runner executes.
         if (getActivity() != null) {
            int[] rootPos = new int[2];
            mRootView.getLocationOnScreen(rootPos);
            Rect maskBounds = new Rect();
            
            View header = getActivity().findViewById(R.id.skz_ticketz_header);
            // The header's visible rect, less 3 dp at its bottom (6 px at density 2), is the rect
            // the mask receives.
            header.getGlobalVisibleRect(maskBounds);
            
            // only semi-transparentize header
            maskBounds.bottom -= (int) (3 * getResources().getDisplayMetrics().density);
            int overlay = getResources().getColor(R.color.skz_ticketz_tut_overlay);
            MaskingFrameLayout mask = new MaskingFrameLayout(getActivity(), overlay,
                  maskBounds);
            mask.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                  LayoutParams.MATCH_PARENT));
            // Index 0 keeps the mask beneath the arrow and the Start button.
            mRootView.addView(mask, 0);
            
            View arrow = byId(mRootView, R.id.skz_ticketz_tut3_arrow);
            View nextTier;
            
            // Looked up inside the header, so only a next-tier view within it is matched.
            nextTier = header.findViewById(R.id.skz_ticketz_next_tier);
            
            // move the arrow to where next tier bounds are
            Rect nextTierBounds = new Rect();
            int[] screenPos = new int[2];
            // These bounds start as raw screen coordinates and are shifted by rootPos, so the
            // margins are relative to the root.
            nextTier.getLocationOnScreen(screenPos);
            nextTierBounds.set(screenPos[0], screenPos[1], screenPos[0] + nextTier.getWidth(),
                  screenPos[1] + nextTier.getHeight());
            nextTierBounds.offset(-rootPos[0], -rootPos[1]);
            LayoutParams params = (LayoutParams) arrow.getLayoutParams();
            // Centers the arrow horizontally under the tier, e.g. tier left 500, width 200 and
            // arrow width 40 give a left margin of 580; the top margin puts the arrow at the
            // tier's bottom edge.
            params.leftMargin = nextTierBounds.left +
                  (nextTier.getWidth() - arrow.getWidth()) / 2;
            params.topMargin = nextTierBounds.bottom;
            arrow.setLayoutParams(params);
            
            float bounceDist = getResources().getDimension(R.dimen.skz_ticketz_tut_arrow_bounce);
            // A negative translationY moves the arrow up toward the tier and back, 500 ms each
            // way, without end.
            ObjectAnimator anim = ObjectAnimator.ofFloat(arrow, "translationY", 0, -bounceDist);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setRepeatMode(ObjectAnimator.REVERSE);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.setDuration(500);
            anim.start();
         }
      }
   };
   
   public static void show(FragmentManager aMgr) {
      if (aMgr != null) { 
         // Removes an existing instance first, so repeated calls replace it.
         dismiss(aMgr);
         TicketzTutorial3Dialog tutorialDialog = new TicketzTutorial3Dialog();
         tutorialDialog.show(aMgr, TAG);
      }
   }
   
   /**
    * Called by this class's show and by the earlier steps before they show; a null manager, or a
    * tag holding no dialog of this class, does nothing.
    */
   public static void dismiss(FragmentManager aMgr) {
      if (aMgr != null) {
         Fragment tut = aMgr.findFragmentByTag(TAG);
         if (tut instanceof TicketzTutorial3Dialog) {
            ((TicketzTutorial3Dialog) tut).dismissAllowingStateLoss();
         }
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Features must be requested before content is set; the transparent, undimmed window leaves
      // the mask to darken the screen.
      if (getDialog() != null) {
         // Make dialog frame transparent
         getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         getDialog().getWindow().setDimAmount(0.0f);
      }
      
      mRootView = (ViewGroup) inflater.inflate(R.layout.skz_dialog_tutorial_3, container, false);
      
      byIdWithClick(mRootView, R.id.skz_ticketz_tut3_start_btn, new OnClickListener() {
         @Override
         public void onClick(View aV) {
            // The only button here sets the seen flag, so finishing the tutorial and skipping it
            // store the same result.
            LanravoUserPreferences.instance(getActivity()).setSeenTicketz(true);
            dismiss();
         }
      });
      
      return mRootView;
   }
   
   @Override
   protected View createView(LayoutInflater aInflater, ViewGroup aContainer,
         Bundle aSavedInstanceState) {
      // onCreateView does not call super, so the layout it inflates is what is shown.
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
      // Cancels the runner if it is still queued.
      mRootView.removeCallbacks(mTutorialRunner);
   }
   
}
