package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.LanravoPreferences;

/**
 * Asks the user to rate the app, offering to rate now, be reminded later, or decline.
 */
public class RateAppDialog extends DialogFragment {

    public static final String RATE_APP_DIALOG_KEY = "rate_app_dialog";

    private String mAppPackageName;

    private LanravoPreferences mPrefs;

    public static RateAppDialog newInstance() {
        return new RateAppDialog();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        mPrefs = LanravoPreferences.instance(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Package name is stored here because launchPlayStore puts it into the store URL.
        mAppPackageName = getActivity().getApplicationContext().getPackageName();

        final ApplicationInfo applicationInfo = getActivity().getApplicationInfo();

        // The cast assumes getApplicationLabel returns a String; a label of another CharSequence
        // type would throw ClassCastException.
        final String appName = (String) getActivity().getPackageManager().getApplicationLabel(applicationInfo);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.skz_rate_app_title, appName))
                .setMessage(R.string.skz_rate_app_prompt)
                .setNegativeButton(R.string.skz_rate_app_no_thanks, mNoThanksClickListener)
                .setNeutralButton(R.string.skz_rate_app_remind, mRemindMeClickListener)
                .setPositiveButton(R.string.skz_rate_app_now, mRateAppNowClickListener)
                .create();
    }

    /**
     * User doesn't want to rate app. Save the preference to not display the
     * RateApp dialog again, and send them back to the home screen.
     */
    private DialogInterface.OnClickListener mNoThanksClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            mPrefs.setRateAppReminder(false);
            startHomeActivity();
        }
    };

    /**
     * User wants to be reminded to rate app. Save the preference to be reminded
     * to rate app, and send them back to the home screen.
     */
    private DialogInterface.OnClickListener mRemindMeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            mPrefs.setRateAppReminder(true);
            startHomeActivity();
        }
    };

    /**
     * User wants to rate app through Google Play. Save the preference to not
     * display the RateApp dialog again, then launch the user to the app's Play
     * Store page.
     */
    private DialogInterface.OnClickListener mRateAppNowClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The reminder is turned off before launching, so it stays off even if both launches
            // fail.
            mPrefs.setRateAppReminder(false);

            try {
                launchPlayStore(R.string.skz_app_play_store_url);
            } catch (final ActivityNotFoundException anfe) {
                // Falls back to the browser URL when no activity can handle the store URL; a
                // second ActivityNotFoundException is not caught.
                launchPlayStore(R.string.skz_app_browser_url);
            }
        }
    };

    private void launchPlayStore(final int url) {
        // The resource string is expected to hold a format placeholder for the package name.
        final String appPageUrl = getResources().getString(url, mAppPackageName);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appPageUrl)));
    }

    private void startHomeActivity() {
        // The activity can be gone by the time a button is tapped, so this does nothing then.
        if (getActivity() != null) {
            getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
        }
    }
}
