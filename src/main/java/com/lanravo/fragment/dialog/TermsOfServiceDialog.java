/*
 * Asks whether the user wants to open the terms of service. Yes starts an ACTION_VIEW intent for
 * the URL held in a string resource, so the system picks an app such as a browser to show it. No
 * simply closes the dialog, and back or an outside tap also dismisses it.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;

public class TermsOfServiceDialog extends DialogFragment {
    public static final String TERMS_OF_SERVICE_DIALOG_KEY = "terms_of_service_dialog";

    public static TermsOfServiceDialog newInstance() {
        return new TermsOfServiceDialog();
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
                .setTitle(R.string.skz_capture_age_terms_exit_title)
                .setMessage(R.string.skz_capture_age_terms_exit_message)
                .setNegativeButton(R.string.skz_capture_age_terms_no, null)
                .setPositiveButton(R.string.skz_capture_age_terms_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        // The URL comes from resources, so changing the link needs no code change.
                        final String url = getResources().getString(R.string.skz_capture_age_terms_of_service_url);
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                })
                .create();
    }
}
