/*
 * Shows an overlay that asks the user to enable push notifications. Update starts push
 * registration with the application context, saves a true push token state in preferences, and
 * dismisses; cancel only dismisses. The preferences object is fetched in onAttach and fetched
 * again in onCreateView from the application context.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.util.LanravoPreferences;

public class PushNotificationDialog extends OverlayDialogFragment {
    private LanravoPreferences prefs;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        prefs = LanravoPreferences.instance(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_push_notifications, container, false);

        // Replaces the instance set in onAttach, so the update handler writes through the one
        // obtained from the application context.
        prefs = LanravoPreferences.instance(getActivity().getApplicationContext());

        final Button update = byId(view, R.id.update);
        final Button cancel = byId(view, R.id.cancel);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View aView) {
                // Registration is started before the state is saved, and the dialog closes without
                // waiting for the result.
                PushRegistrationService.register(getActivity().getApplicationContext());
                prefs.savePushTokenState(true);
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View aView) {
                dismiss();
            }
        });

        return view;
    }

}
