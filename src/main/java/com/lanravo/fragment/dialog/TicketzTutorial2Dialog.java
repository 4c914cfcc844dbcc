/*
 * Shows the second tutorial step: a transparent dialog that masks the ticket list area and points
 * a bouncing arrow at a redeem button. show clears the third step and any earlier second step
 * before adding a new instance, and dismiss removes one found by tag. onCreateView inflates the
 * layout, and onActivityCreated posts a runner that measures the activity's views and builds the
 * mask and arrow. onPause cancels the runner if it is still pending. Next hands off to the third
 * step, and Skip records that the tutorial was seen.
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

public class TicketzTutorial2Dialog extends MaskingOverlayDialog {
   
   private static final String TAG = TicketzTutorial2Dialog.class.getCanonicalName();
   
   private ViewGroup mRootView;
   
   private Runnable mTutorialRunner = new Runnable() {
      @Override
      public void run() {
         if (getActivity() != null) {
            int[] rootPos = new int[2];
            mRootView.getLocationOnScreen(rootPos);
            
            // Orientation decides both the masked region and where the redeem button is looked up.
            boolean isPortrait = ViewUtils.isPortrait(mRootView);
            
            Rect maskBounds = new Rect();
            if (isPortrait) {
               // portrait
               View header = getActivity().findViewById(R.id.skz_ticketz_header);
               header.getGlobalVisibleRect(maskBounds);
               // The portrait mask runs from 3 dp above the header's bottom down to the root's
               // bottom; e.g. header bottom 300 at density 2 and a root 1800 tall at y 50 give top
               // 294 and bottom 1850.
               maskBounds.top = maskBounds.bottom - (int) (3 * getResources()
                     .getDisplayMetrics().density);
               maskBounds.bottom = mRootView.getHeight() + rootPos[1];
            } else {
               // landscape, just the right side
               View list = getActivity().findViewById(R.id.skz_ticketz_recyclerview);
               list.getGlobalVisibleRect(maskBounds);
               // The landscape mask keeps only the right half of the list's visible rect, e.g. a
               // list spanning 0 to 1920 becomes 960 to 1920.
               maskBounds.left = maskBounds.centerX();
            }
            
            int overlay = getResources().getColor(R.color.skz_ticketz_tut_overlay);
            MaskingFrameLayout mask = new MaskingFrameLayout(getActivity(), overlay, maskBounds);
            mask.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                  LayoutParams.MATCH_PARENT));
            // Inserted at index 0 so the mask draws beneath the arrow and buttons of the inflated
            // layout.
            mRootView.addView(mask, 0);
            
            View arrow = byId(mRootView, R.id.skz_ticketz_tut2_arrow);
            View redeem;
            if (isPortrait) {
               redeem = getActivity().findViewById(R.id.skz_ticketz_redeem_btn);
            } else {
               // In landscape the search is limited to the right-hand prize view, matching the
               // right-half mask.
               View prizeRight = getActivity().findViewById(R.id.skz_ticketz_prize_right);
               redeem = prizeRight.findViewById(R.id.skz_ticketz_redeem_btn);
            }
            
            // If no redeem button is found, the arrow keeps its layout position but still bounces.
            if (redeem != null) {
               // move arrow
               Rect redeemBounds = new Rect();
               redeem.getGlobalVisibleRect(redeemBounds);
               redeemBounds.offset(-rootPos[0], -rootPos[1]);
               
               LayoutParams params = (LayoutParams) arrow.getLayoutParams();
               // Bounds are shifted into root coordinates first; the right margin is the distance
               // from the button's left edge to the root's right edge, and the top margin centers
               // the arrow on the button, e.g. top 400, button height 80 and arrow height 40 give
               // 420.
               params.rightMargin = mRootView.getWidth() - redeemBounds.left;
               params.topMargin = redeemBounds.top + (redeem.getHeight() - arrow.getHeight()) / 2;
               
               arrow.setLayoutParams(params);
            }
            
            float bounceDist = getResources().getDimension(R.dimen.skz_ticketz_tut_arrow_bounce);
            // Bounces left by the bounce dimension in both orientations, 500 ms each way,
            // reversing without end.
            ObjectAnimator anim = ObjectAnimator.ofFloat(arrow, "translationX", 0, -bounceDist);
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
         // just to make extra sure it's gone
         TicketzTutorial3Dialog.dismiss(aMgr);
         // Clears an existing second step before adding a new one, so repeated calls replace it.
         dismiss(aMgr);
         TicketzTutorial2Dialog tutorialDialog = new TicketzTutorial2Dialog();
         tutorialDialog.show(aMgr, TAG);
      }
   }
   
   /**
    * Does nothing if the manager is null or no dialog of this class holds the tag; dismissing
    * allowing state loss avoids the exception a normal dismiss throws after state has been saved.
    */
   public static void dismiss(FragmentManager aMgr) {
      if (aMgr != null) {
         Fragment tut = aMgr.findFragmentByTag(TAG);
         if (tut instanceof TicketzTutorial2Dialog) {
            ((TicketzTutorial2Dialog) tut).dismissAllowingStateLoss();
         }
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Window features have to be requested before content is set; the transparent, undimmed
      // window leaves the mask as the only darkening.
      if (getDialog() != null) {
         // Make dialog frame transparent
         getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         getDialog().getWindow().setDimAmount(0.0f);
      }
      
      mRootView = (ViewGroup) inflater.inflate(R.layout.skz_dialog_tutorial_2, container, false);
      
      byIdWithClick(mRootView, R.id.skz_ticketz_tut2_skip_btn, new OnClickListener() {
         @Override
         public void onClick(View aV) {
            LanravoUserPreferences.instance(getActivity()).setSeenTicketz(true);
            dismiss();
         }
      });
      
      byIdWithClick(mRootView, R.id.skz_ticketz_tut2_next_btn, new OnClickListener() {
         @Override
         public void onClick(View aV) {
            // Dismisses this step, then opens the third, whose show first clears any existing
            // third step.
            dismiss();
            TicketzTutorial3Dialog.show(getFragmentManager());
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
      // Posted so measurement waits for a later main-thread pass after the activity is created.
      mRootView.post(mTutorialRunner);
   }
   
   @Override
   public void onPause() {
      super.onPause();
      // Cancels a still-pending runner so nothing is attached after the dialog pauses.
      mRootView.removeCallbacks(mTutorialRunner);
   }
   
}
