/*
 * Shows an alert whose save button opens CaptureEmailFragment for an ACCOUNT user. This dialog's
 * own target fragment is passed on to that fragment, so the result skips this alert. Cancel has no
 * listener and only closes the alert.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.fragment.CaptureEmailFragment;

/**
 * Asks the player to save the account before going on; saving opens the capture-email dialog,
 * which reports back to this dialog's target fragment.
 */
public class AccountRequiredDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built fresh in onCreateDialog, so the buttons are rebuilt whenever the dialog is
        // recreated.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.skz_account_required_message)
                .setPositiveButton(R.string.skz_account_required_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ACCOUNT type is chosen here, since this dialog is about saving an
                        // account.
                        CaptureEmailFragment email =
                                CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
                        // Passes on this dialog's own target, so the email result reaches the
                        // fragment that opened this dialog rather than this alert, which closes on
                        // the click.
                        email.setTargetFragment(getTargetFragment(), 0);
                        email.show(getFragmentManager(), CaptureEmailFragment.class.getSimpleName());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
