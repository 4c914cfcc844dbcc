/*
 * Shows a non-cancelable yes/no alert and reports the choice to the target fragment when that
 * fragment implements WithdrawalInfoChangeDialogListener. Yes reports true and No reports false.
 * Without such a target, the buttons just close the alert.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.lanravo.R;

/**
 * Yes/no prompt shown when the withdrawal info has changed.
 */
public class WithdrawalInfoChangedDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private WithdrawalInfoChangeDialogListener mListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot close it, so a button is the only way out.
        setCancelable(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Needs setTargetFragment before showing; otherwise mListener stays null.
        Fragment frag = getTargetFragment();
        if (frag instanceof WithdrawalInfoChangeDialogListener) {
            mListener = (WithdrawalInfoChangeDialogListener) frag;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
        bldr.setTitle(R.string.skz_withdrawal_info_changed_dialog_title);
        bldr.setMessage(R.string.skz_withdrawal_info_changed_dialog_message);
        bldr.setPositiveButton(R.string.skz_yes, this);
        bldr.setNegativeButton(R.string.skz_no, this);
        return bldr.create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (mListener != null) {
            // Only BUTTON_POSITIVE yields true; any other button yields false.
            mListener.onDialogDismissed(DialogInterface.BUTTON_POSITIVE == which);
        }
    }

    public interface WithdrawalInfoChangeDialogListener {
        /**
         * aSaveChanges is true only when Yes was pressed.
         */
        void onDialogDismissed(boolean aSaveChanges);
    }
}
