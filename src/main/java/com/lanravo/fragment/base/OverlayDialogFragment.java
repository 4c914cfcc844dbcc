/*
 * A DialogFragment that drops the title in onCreate and, when mFullscreen is set, makes the window
 * transparent and screen-sized in onStart. Because the flag is read only in onStart, it may be set
 * before or after the dialog is built. It also forwards view look-ups and toasts to ViewUtils,
 * like BaseLanravoFragment.
 */
package com.lanravo.fragment.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.util.ViewUtils;

/**
 * A dialog without a title that may fill the screen. Added to a container instead of shown, it
 * has no dialog and acts as a plain fragment.
 */
public class OverlayDialogFragment extends DialogFragment {

    /**
     * Read only in onStart; false by default, so the dialog keeps its normal size.
     */
    private boolean mFullscreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the style to take effect; getTheme
        // keeps the current theme.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    /**
     * May be called before or after the dialog is built; the window is sized in onStart.
     */
    public void setFullscreen(final boolean aFullscreen) {
        mFullscreen = aFullscreen;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // No dialog exists when the fragment is added to a container, and its view then just fills
        // that container.
        if (mFullscreen && dialog != null) {
            // A plain background drops the theme's insets, so the content reaches the screen edges.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // MATCH_PARENT in both directions makes the window as large as the screen; without it
            // the dialog wraps its content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Same unchecked cast as in BaseLanravoFragment.byId.
     */
    public <T extends View> T byId(final View aParent, final int aId) {
        return ViewUtils.byId(aParent, aId);
    }

    public <T extends View> T byIdWithClick(final View aParent, final int aId,
                                            final View.OnClickListener aListener) {
        return ViewUtils.byIdWithClick(aParent, aId, aListener);
    }

    public void placeholderToast(final String aToast) {
        ViewUtils.placeholderToast(getActivity(), aToast);
    }
}
