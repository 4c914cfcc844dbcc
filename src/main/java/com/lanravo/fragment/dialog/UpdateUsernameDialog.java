/*
 * Collects a new username and hands it to a listener, without calling the API itself. Confirm
 * checks three things in order: a length over 26, permission to change the name, and an empty
 * field. Each failed check shows a toast. A name that passes goes to the listener set through
 * setUpdateListener, and a progress modal appears. The listener's owner is expected to close that
 * modal through killProgress.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UsernameInfoUpdateListener;

/**
 * Dialog to change the user's username.
 */
public class UpdateUsernameDialog extends OverlayDialogFragment {

    private EditText mEditText;
    private UsernameInfoUpdateListener updateListener;
    private LanravoUserPreferences mPrefs;
    private UserApi mUserApi;

    /**
     * Must be set before a valid name is confirmed, since the confirm path calls the listener
     * without a null check.
     */
    public void setUpdateListener(final UsernameInfoUpdateListener aUpdateListener) {
        updateListener = aUpdateListener;
    }


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mPrefs = LanravoUserPreferences.instance(activity);
        mUserApi = ApiClient.getInstance(activity).user();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_update_username, container, false);

        mEditText = byId(view, R.id.username);
        Button mConfirm = byId(view, R.id.confirm);
        Button mCancel = byId(view, R.id.cancel);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Length is checked first, so a 27-character name gets this message even when the
                // user may not change names.
                if(mEditText.getText().toString().length() > 26){
                    placeholderToast(getString(R.string.skz_username_length_exceed_limit));
                }

                else {
                    // The permission flag comes from the user cached in preferences, not from a
                    // fresh request.
                    if(mPrefs.getUser().getCanUpdateUsername()){
                        // The empty check runs only for users who may change their name.
                        if(mEditText.getText().toString().length() == 0){
                            placeholderToast(getString(R.string.skz_username_length_null));
                        }
                        else{
                            // The dialog stays open and the modal covers it until killProgress is
                            // called.
                            updateListener.updateUsername(mEditText.getText().toString());
                            ProgressModalDialog.show(getFragmentManager());
                        }
                    } else {
                        placeholderToast(getString(R.string.skz_username_can_change_once));
                    }
                }
            }
        });

        return view;
    }

    /**
     * dismisses ProgressModalDialog
     */
    public void killProgress(){
        // Uses the fragment manager current at call time.
        ProgressModalDialog.dismiss(getFragmentManager());
    }
}
