/*
 * Shows a transparent, undimmed overlay that spotlights the first entry of the trophy list in the
 * host activity. onAttach takes a listener from the target fragment when it implements
 * TrophyTutorialListener, and records in preferences that trophies were seen. onCreateView
 * inflates the overlay and wires its taps. onActivityCreated posts mTutorialRunner, which reads
 * the on-screen bounds of the list's first child, places the button over it, and inserts a
 * MaskingFrameLayout cut out around it. The runner reposts itself until the list has a child, and
 * onPause removes any pending post.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanravo.R;
import com.lanravo.fragment.base.MaskingOverlayDialog;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.lanravo.widget.MaskingFrameLayout;

public class TrophyTutorialDialog extends MaskingOverlayDialog {
    /**
     * Used as the fragment tag in show, so an existing tutorial can be found and replaced.
     */
    private static final String TAG = TrophyTutorialDialog.class.getCanonicalName();

    private ViewGroup rootView;
    private ViewGroup mainView;
    private TrophyTutorialListener listener;

    public static TrophyTutorialDialog newInstance() {
        TrophyTutorialDialog instance = new TrophyTutorialDialog();
        instance.setArguments(new Bundle());
        return instance;
    }

    /**
     * A null manager makes this a no-op. A dialog already shown under TAG is dismissed, allowing
     * state loss, before a new one is added, so a repeated call replaces the tutorial.
     */
    public static void show(final FragmentManager aMgr) {
        if (aMgr != null) {
            if (aMgr.findFragmentByTag(TAG) != null) {
                final Fragment overlay = aMgr.findFragmentByTag(TAG);
                if (overlay instanceof TrophyTutorialDialog) {
                    ((TrophyTutorialDialog) overlay).dismissAllowingStateLoss();
                }
            }
            final TrophyTutorialDialog dialog = new TrophyTutorialDialog();
            dialog.show(aMgr, TAG);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // When the target fragment does not implement the interface, listener stays null and the
        // button only dismisses.
        if (getTargetFragment() instanceof TrophyTutorialListener) {
            listener = (TrophyTutorialListener) getTargetFragment();
        }
        // The flag is set on attach, so the tutorial counts as seen even if the user never taps
        // it.
        LanravoUserPreferences.instance(getActivity()).setSeenTrophies(true);
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aIcicle) {
        // getDialog is null when the fragment is embedded rather than shown as a dialog. The
        // window gets no title, a transparent background and zero dim, so only the mask view
        // shades the screen. requestFeature has to run before the window gets its content, which
        // is why it is done here.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setDimAmount(0f);
        }
        rootView = (ViewGroup) aInflater.inflate(R.layout.skz_trophies_tutorial, aContainer, false);
        // A tap on the main view closes the tutorial without notifying the listener.
        byIdWithClick(rootView, R.id.skz_trophy_tutorial_main_view, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        byIdWithClick(rootView, R.id.skz_trophy_tutorial_button, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener is called before dismiss, while the fragment is still attached.
                if (listener != null) {
                    listener.onTrophyTutorialClicked();
                }
                dismiss();
            }
        });
        return rootView;
    }

    /**
     * onCreateView above builds the layout itself without calling the superclass, and this hook
     * returns null.
     */
    @Override
    protected View createView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aIcicle) {
        return null;
    }

    @Override
    public void onActivityCreated(final Bundle icicle) {
        super.onActivityCreated(icicle);
        // Posted so the trophy list is laid out before its bounds are measured.
        rootView.post(mTutorialRunner);

    }

    @Override
    public void onPause() {
        super.onPause();
        rootView.removeCallbacks(mTutorialRunner);
    }

    /**
     * Runs after layout. All bounds here are global screen rectangles from getGlobalVisibleRect.
     */
    private Runnable mTutorialRunner = new Runnable() {

        @Override
        public void run() {
            // The fragment may be detached by the time the post runs, so the runner stops when
            // there is no activity.
            if (getActivity() == null) {
                return;
            }
            mainView = (ViewGroup) rootView.findViewById(R.id.skz_trophy_tutorial_main_view);

            // The list belongs to the host activity, not to the dialog's layout.
            final RecyclerView recList = (RecyclerView) getActivity().findViewById(R.id.skz_trophy_recyclerview);
            // A null child here means the list is still empty, so the runner waits for the next pass.
            View firstItemView = recList.getChildAt(0);
            // Reposting lets another layout pass fill the list; the loop ends once a child exists,
            // or when onPause removes the post.
            if (firstItemView == null) {
                rootView.post(this);
                return;
            }

            Rect imageBounds = new Rect();
            Rect firsChildBounds = new Rect();
            firstItemView.getGlobalVisibleRect(firsChildBounds);
            MaskingFrameLayout mask;
            int maskColor = getResources().getColor(R.color.skz_trophy_tutorial_overlay);
            View button = byId(rootView, R.id.skz_trophy_tutorial_button);
            // The cast requires the button's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
            int[] coords = new int[2];
            mainView.getLocationOnScreen(coords);
            Rect offsetViewBounds = new Rect();
            offsetViewBounds.offset(-coords[0], -coords[1]);
            float textPadding = getResources().getDimension(R.dimen.skz_trophy_tut_top_padding);
            // Portrait spotlights only the gift image. Example: image bounds (40,300,200,460) with
            // textPadding 24 give margins left 40, top 276, right 224, bottom 460.
            if (ViewUtils.isPortrait(rootView)) {
                ImageView sliderImageView = (ImageView) firstItemView.findViewById(R.id
                        .skz_trophy_gift_image);

                sliderImageView.getGlobalVisibleRect(imageBounds);
                layoutParams.setMargins(imageBounds.left,
                        Math.round(imageBounds.top - textPadding), Math.round(imageBounds.right + textPadding),
                        imageBounds.bottom);
                button.setLayoutParams(layoutParams);
                // The mask receives the image rectangle as the area left uncovered.
                mask = new MaskingFrameLayout(getActivity(), maskColor, imageBounds);
                mask.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                // Pushes the main view's content below the first item. Example: a child bottom of
                // 520 with padding 24 gives a top padding of 496.
                mainView.setPadding(0, Math.round(firsChildBounds.bottom - textPadding), 0, 0);
            } else {
                // Landscape spotlights the whole item root, and the gift image is looked up inside
                // the item's left group.
                View sliderImageViewGroup = firstItemView.findViewById(R.id.skz_trophy_item_left);
                View firstItemRoot = firstItemView.findViewById(R.id.skz_trophy_item_root);
                Rect firsItemBounds = new Rect();
                firstItemRoot.getGlobalVisibleRect(firsItemBounds);
                ImageView sliderImageView = (ImageView) sliderImageViewGroup.findViewById(R.id
                        .skz_trophy_gift_image);
                sliderImageView.getGlobalVisibleRect(imageBounds);
                // The button spans the item horizontally and is widened vertically by textPadding
                // on both sides. Example: item top 200 and bottom 320 with padding 24 give a top
                // margin of 176 and a bottom margin of 344.
                layoutParams.setMargins(firsItemBounds.left, Math.round(firsItemBounds.top -
                        textPadding), firsItemBounds.right,
                        Math.round(firsItemBounds.bottom + textPadding));
                button.setLayoutParams(layoutParams);
                mask = new MaskingFrameLayout(getActivity(), maskColor, firsItemBounds);
                mask.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                // Example: a child top of 200 with padding 24 gives a top padding of 188, half the
                // padding above the item.
                mainView.setPadding(0, Math.round(firsChildBounds.top - textPadding / 2), 0, 0);
                FontTextView congratView = (FontTextView) rootView.findViewById(R.id
                        .skz_trophy_tutorial_congr);
                LinearLayout.LayoutParams congratLayoutParams = (LinearLayout.LayoutParams)
                        congratView.getLayoutParams();
                // Integer halving of the child's top. Example: a top of 201 gives a margin of 100.
                // The cast requires the congratulation view's parent to be a LinearLayout.
                congratLayoutParams.topMargin = (int) firsChildBounds.top / 2;
                congratView.setLayoutParams(congratLayoutParams);
            }
            // Index 0 draws the mask first, under the button and text already in mainView.
            mainView.addView(mask, 0);
        }
    };
}
