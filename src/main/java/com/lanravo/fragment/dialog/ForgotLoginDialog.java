/*
 * Shows an alert with one text field, and OK sends whatever was typed as a reset request through
 * the user API. The answer is handled by the activity captured at click time. A
 * ResetPasswordListener activity gets resetPasswordRequestSent, and any other activity shows the
 * sent notice as a GeneralAlertDialog. A failure always shows the friendly error alert. Cancel has
 * no listener and only closes the dialog.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks for the account's email or username and requests a password reset for it. The activity,
 * as ResetPasswordListener, is told once the request was sent.
 */
public class ForgotLoginDialog extends DialogFragment {

    /**
     * Implemented by an activity that wants to show its own notice once the reset request has
     * succeeded.
     */
    public interface ResetPasswordListener {
        void resetPasswordRequestSent();
    }

    public static ForgotLoginDialog newInstance() {
        return new ForgotLoginDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Created in code and captured by the OK handler, which reads it only when the button is
        // pressed.
        final EditText emailOrUsername = new EditText(getActivity());
        emailOrUsername.setHint(R.string.skz_forgot_login_hint);
        emailOrUsername.setSingleLine(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_sign_in_error_forget)
                .setView(emailOrUsername)
                .setPositiveButton(R.string.skz_sign_in_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The text is sent as typed, with no check, so an empty field still sends
                        // a request.
                        sendResetRequest(getActivity(), emailOrUsername.getText().toString());
                    }
                })
                .setNegativeButton(R.string.skz_sign_in_forgot_cancel, null).create();
    }

    /**
     * The activity is captured first: the dialog is already dismissed when the answer arrives.
     */
    private void sendResetRequest(final FragmentActivity activity, final String emailOrUsername) {
        UserApi.ResetData data = new UserApi.ResetData();
        // One field carries either an email or a username.
        data.email_or_username = emailOrUsername;
        // The callback's body type is the raw Response, and neither response is read.
        ApiClient.getInstance(activity).user().resetPassword(data, new Callback<Response>() {
            @Override
            public void success(Response response, Response ignored) {
                // Switch accounts (and so this dialog) also opens over HomeActivity, which is no
                // listener: the notice is then shown here.
                if (activity instanceof ResetPasswordListener) {
                    ((ResetPasswordListener) activity).resetPasswordRequestSent();
                } else {
                    // Shown through the captured activity's own fragment manager, since this
                    // dialog may already be gone.
                    GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false)
                            .show(activity.getSupportFragmentManager());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Every failure, network or server, gets the same generic message.
                GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true)
                        .show(activity.getSupportFragmentManager());
            }
        });
    }
}
