/*
 * Dialog for changing the password. Both fields silently reject input that contains space
 * characters. Update checks only the new password against PasswordValidation and shows an alert
 * with its error message when it fails. Otherwise it sends a UserPatch with the new and old
 * passwords for the stored user's id, behind a progress modal. The callback always closes the
 * modal; on success it also closes this dialog and shows a confirmation alert.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.util.PasswordValidation;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import retrofit.Callback;
import retrofit.LanravoError;

/**
 * Dialog to change the user's password.
 */
public class UpdatePasswordDialog extends OverlayDialogFragment {

    private EditText mUpdatedPassword;
    private EditText mCurrentPassword;
    private LanravoUserPreferences mPrefs;
    private UserApi mUserApi;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mPrefs = LanravoUserPreferences.instance(activity);
        mUserApi = ApiClient.getInstance(activity).user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_update_password, container, false);

        mCurrentPassword = byId(view, R.id.current_password);
        mUpdatedPassword = byId(view, R.id.updated_password);

        Button mUpdate = byId(view, R.id.update);
        Button mCancel = byId(view, R.id.cancel);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        mUpdate.setOnClickListener(new View.OnClickListener() {
            // The manager is captured once, when onCreateView builds this listener, not on each
            // click.
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void onClick(final View v) {
                // check for valid password
                if (!PasswordValidation.isValid(mUpdatedPassword.getText().toString())) {
                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(getString(PasswordValidation.getErrorMessageResourceId()), false, true);
                    dialog.show(fragmentManager);
                } else {
                    UserApi.UserPatch userPatch = new UserApi.UserPatch();
                    userPatch.password = mUpdatedPassword.getText().toString();
                    // The current password is sent as typed; it is not validated here.
                    userPatch.old_password = mCurrentPassword.getText().toString();

                    ProgressModalDialog.show(fragmentManager);
                    // The user stored in preferences supplies the id, so a user must be saved
                    // before Update is tapped.
                    mUserApi.updateUser(mPrefs.getUser().getId(), userPatch, getUpdateUserCallback());
                }
            }
        });

        // Returning an empty string drops the whole inserted chunk when any character in it is a
        // space, and null accepts the chunk unchanged. Example: pasting "ab c" inserts nothing.
        // Tabs pass, since isSpaceChar matches only Unicode space, line and paragraph separators.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        // setFilters replaces any filters the layout set on these fields.
        mCurrentPassword.setFilters(new InputFilter[]{filter});
        mUpdatedPassword.setFilters(new InputFilter[]{filter});

        return view;
    }

    private Callback<User> getUpdateUserCallback() {
        // Activity and manager are captured now, so the callback does not need getActivity after a
        // possible detach.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();

        return new LanravoCallback<User>(activity) {
            @Override
            public void success(User user) {
                ProgressModalDialog.dismiss(fragmentManager);
                UpdatePasswordDialog.this.dismiss();

                // show success dialog
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_updated_password, false, true, false);
                dialog.show(fragmentManager);
            }

            @Override
            public void failure(LanravoError error) {
                // Only the modal closes and the message is logged, so this dialog stays open for
                // another try.
                ProgressModalDialog.dismiss(fragmentManager);
                Timber.e(error.getMessage());
            }
        };
    }


}
