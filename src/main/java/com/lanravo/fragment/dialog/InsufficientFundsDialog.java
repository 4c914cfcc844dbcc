/*
 * Overlay dialog telling the user their funds are too low, with buttons to close it or to add
 * funds. When the host is HomeActivity or EventScoreboardActivity, the add-funds button restarts
 * HomeActivity with a deep link to the store. With any other host it only dismisses the dialog.
 */
package com.lanravo.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.activity.EventScoreboardActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.base.OverlayDialogFragment;

public class InsufficientFundsDialog extends OverlayDialogFragment {

    /**
     * A null manager is ignored; otherwise the dialog is shown under the tag "funds".
     */
    public static void show(FragmentManager aMgr) {
        if (aMgr != null) {
            new InsufficientFundsDialog().show(aMgr, "funds");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_insufficient_funds, container, false);

        byId(view, R.id.btn_close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                dismiss();
            }
        });

        byId(view, R.id.skz_funds_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                //Finish current activity if it's HomeActivity or EventScoreboardActivity and
                //restart HomeActivity with a deep link to the store
                if(getActivity() instanceof HomeActivity || getActivity() instanceof EventScoreboardActivity) {
                    // The current activity is finished before the new HomeActivity starts, so
                    // pressing back does not return to the screen that opened the dialog.
                    getActivity().finish();
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    intent.putExtra(".lanravo_deep_link", "lanravo://showStore");
                    getActivity().startActivity(intent);
                }
                else if(getActivity() instanceof HomeActivity) {
                    ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
                }
                // Dismisses the dialog in every case, after any navigation.
                dismiss();
            }
        });

        return view;
    }
}
