/*
 * Callers use the static show and dismiss helpers rather than instances. Both find the dialog by
 * one fixed tag, so show adds one only when no fragment holds that tag. The dialog itself is a
 * bare window with a transparent background and one spinner.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner over the screen that the user cannot dismiss, shown while a request runs. At most
 * one is shown per FragmentManager.
 */
public class ProgressModalDialog extends DialogFragment {

    /**
     * The single tag that show and dismiss both look up, which keeps it to one per manager.
     */
    private static final String TAG = ProgressModalDialog.class.getCanonicalName();

    public static ProgressModalDialog newInstance() {
        ProgressModalDialog dialog = new ProgressModalDialog();
        // Back presses and outside taps do nothing, so only code closes it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Does nothing without a live manager or when one is already shown there. State loss is
     * allowed, so it may be called from callbacks that run after the host saved its state.
     */
    public static void show(FragmentManager aMgr) {
        if (aMgr != null && !aMgr.isDestroyed() && aMgr.findFragmentByTag(TAG) == null) {
            aMgr.beginTransaction().add(newInstance(), TAG).commitAllowingStateLoss();
        }
    }

    /**
     * Safe to call when none is shown or the manager is null.
     */
    public static void dismiss(FragmentManager aMgr) {
        if (aMgr != null) {
            Fragment modal = aMgr.findFragmentByTag(TAG);
            // The instanceof test also skips a null lookup and any other fragment that uses the
            // same tag.
            if (modal instanceof ProgressModalDialog) {
                ((ProgressModalDialog) modal).dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without the transparent drawable, the spinner would sit on the default dialog panel.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(new ProgressBar(getActivity()));
        return dialog;
    }
}
