/*
 * Builds an alert around a single push checkbox tied to LanravoPreferences. The box starts from
 * the saved state, and every toggle saves the new state at once. Turning it on also starts
 * PushRegistrationService. OK only closes the dialog.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanravo.R;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.util.LanravoPreferences;

/**
 * The account settings kept in the preferences: whether push notifications are on. Turning them
 * on registers the device for push.
 */
public class AccountSettingsDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context, because the listener keeps it after the dialog and its activity
        // may be gone.
        final Context context = getActivity().getApplicationContext();
        final LanravoPreferences prefs = LanravoPreferences.instance(context);

        CheckBox push = new CheckBox(getActivity());
        push.setText(R.string.skz_settings_push_notifications);
        // Starts from the saved state, so reopening the dialog shows the last choice.
        push.setChecked(prefs.getPushTokenState());
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Only turning on contacts the push service; turning off just saves false.
                if (isChecked) {
                    PushRegistrationService.register(context);
                }
                // Saved on every toggle rather than on OK, so closing the dialog any way keeps the
                // change.
                prefs.savePushTokenState(isChecked);
            }
        });

        // The checkbox is the whole content; OK has no listener and only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_settings_title)
                .setView(push)
                .setPositiveButton(R.string.skz_ok, null)
                .create();
    }
}
