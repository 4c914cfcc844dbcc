/*
 * Gives every Lanravo fragment thin wrappers over ViewUtils for finding views, and over
 * ProgressModalDialog for the modal. Every dialog and modal goes through getFragmentManager, so
 * show and hide use the same manager.
 */
package com.lanravo.fragment.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ViewUtils;

/**
 * Parent of the Lanravo fragments: view look-ups, dialogs and the progress modal.
 */
public class BaseLanravoFragment extends Fragment {

    /**
     * @return The view with the given id in aParent, cast to the type the caller expects.
     */
    public <T extends View> T byId(final View aParent, final int aId) {
        // The cast is unchecked, so a wrong expected type fails only where the result is used.
        return ViewUtils.byId(aParent, aId);
    }

    /**
     * Finds the view with the given id in aParent and sets its click listener.
     */
    public <T extends View> T byIdWithClick(final View aParent, final int aId,
                                            final View.OnClickListener aListener) {
        // Same look-up as byId, with the listener attached in the same call.
        return ViewUtils.byIdWithClick(aParent, aId, aListener);
    }

    /**
     * Shows the dialog in this fragment's manager, so the dialog can target this fragment.
     */
    public void showDialog(final DialogFragment aDialog) {
        // The tag is the dialog's simple class name, so two dialogs of the same class share one
        // tag.
        aDialog.show(getFragmentManager(), aDialog.getClass().getSimpleName());
    }

    public void showProgressModal() {
        // Pairs with hideProgressModal, which dismisses through the same getFragmentManager.
        ProgressModalDialog.show(getFragmentManager());
    }

    public void hideProgressModal() {
        // Call from the same fragment that showed the modal, so the managers match.
        ProgressModalDialog.dismiss(getFragmentManager());
    }
}
