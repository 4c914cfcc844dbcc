/*
 * Tells the user that sign-in failed and offers two buttons: okay just closes the dialog, and the
 * other opens ForgotLoginDialog. The dialog can be dismissed by back or by an outside tap.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;

public class SignInErrorDialog extends DialogFragment {
    public static final String SIGN_IN_ERROR_DIALOG_KEY = "sign_in_error_dialog";

    public static SignInErrorDialog newInstance() {
        return new SignInErrorDialog();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_sign_in_error_title)
                .setMessage(R.string.skz_sign_in_error_prompt)
                .setNegativeButton(R.string.skz_sign_in_error_forget, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        launchForgotPassword();
                    }
                })
                .setPositiveButton(R.string.skz_sign_in_okay, null).create();
    }

    /**
     * Shows the forgot-login dialog on the same fragment manager under its own tag, so it appears
     * as this dialog closes.
     */
    private void launchForgotPassword() {
        final ForgotLoginDialog forgotLoginDialog = ForgotLoginDialog.newInstance();
        forgotLoginDialog.show(getFragmentManager(), "forgot_login_dialog");
    }
}
