/*
 * Shows an overlay that signs in with a different account and replaces the stored user. Login
 * shows a progress modal, calls apiClient.login, and on success fetches the user. With that user
 * it fires a check-in, clears the database file if one exists, updates preferences, and restarts
 * HomeActivity. Either failure dismisses the modal and shows an error dialog. Cancel either exits
 * the app or just dismisses, depending on setExitOnCancel, which must be called before the button
 * is tapped.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class SwitchAccounts extends OverlayDialogFragment {

    private LanravoUserPreferences prefs;

    private EditText username;

    private EditText password;

    private ApiClient apiClient;

    private UserApi userApi;

    /**
     * Defaults to false, so cancel only dismisses unless setExitOnCancel(true) was called.
     */
    private boolean exitOnCancel;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        prefs = LanravoUserPreferences.instance(activity);
        apiClient = ApiClient.getInstance(activity);
        userApi = apiClient.user();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_switch_accounts, container, false);

        username = byId(view, R.id.user_login);
        password = byId(view, R.id.user_password);

        final Button login = byId(view, R.id.login);
        final Button cancel = byId(view, R.id.cancel);

        // Captured when the view is built so that the later login failure shows its error dialog
        // on this manager.
        final FragmentManager fragmentManager = getFragmentManager();
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View aView) {
                // The local names shadow the fields, hence the explicit SwitchAccounts.this to
                // read the text boxes.
                final String username = SwitchAccounts.this.username.getText().toString();
                final String password = SwitchAccounts.this.password.getText().toString();

                final FragmentActivity activity = getActivity();

                ProgressModalDialog.show(getFragmentManager());

                apiClient.login(username, password, new LanravoCallback(activity, false, false) {
                    @Override
                    public void success(final Object aObj) {
                        // Login success only chains into the user fetch. The progress modal stays
                        // up until that second callback finishes.
                        userApi.getUser(mUserCallback(activity));
                    }

                    @Override
                    public void failure(final LanravoError aError) {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        final SignInErrorDialog signInErrorDialog = SignInErrorDialog.newInstance();
                        signInErrorDialog.show(fragmentManager, SignInErrorDialog.SIGN_IN_ERROR_DIALOG_KEY);
                    }
                });
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View aView) {
                if (exitOnCancel) {
                    GameUtils.exitLanravo(getActivity());
                } else {
                    dismiss();
                }
            }
        });

        return view;
    }

    public void setExitOnCancel(final boolean exitOnCancel) {
        this.exitOnCancel = exitOnCancel;
    }

    private Callback<User> mUserCallback(final FragmentActivity activity) {
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<User>() {

            @Override
            public void success(final User aUser, final Response aResponse) {
                ProgressModalDialog.dismiss(getFragmentManager());

                final UserApi.DummyRequest dummyRequest = new UserApi.DummyRequest();
                // The check-in is started without waiting for it. Its result is only logged, and
                // the switch goes on either way.
                userApi.userCheckin(aUser.getId(), dummyRequest, new LanravoCallback<Response>(activity) {
                    @Override
                    public void success(final Response aResponse) {
                        Timber.i("getUserCheckin success");
                    }

                    @Override
                    public void failure(final LanravoError aError) {
                        Timber.e("getUserCheckin failure");
                    }
                });

                // In production the tracker is set up and a first identity event is sent before
                // the new user is stored. A second event carrying the new user's id follows the
                // preferences update.
                if (LanravoPreferences.instance(activity).isProductionEnvironment()) {
                    TrackManager.initTracker(activity.getApplicationContext());
                    TrackManager.sendIdentityLinkEvent("");
                }

                // check to see whether or not the database for the previous
                // user exists
                if (checkDatabase(activity)) {
                    // Clears the stored data before the new user is saved, so rows written for the
                    // previous account stay out of the new session.
                    final LanravoDBHelper mDb = LanravoDBHelper.getInstance(activity);
                    mDb.clearDB();
                }

                // Saves the new user and marks first launch and the first-time flow as done, so
                // the home screen skips onboarding.
                prefs.updateUser(aUser);
                prefs.setFirstLaunch(false);
                prefs.setHasSeenFTUE(true);

                if (LanravoPreferences.instance(activity).isProductionEnvironment()) {
                    TrackManager.sendIdentityLinkEvent(aUser.getId());
                }

                final Intent intent = new Intent(activity, HomeActivity.class);
                // CLEAR_TOP brings an existing HomeActivity to the top of the task instead of
                // stacking another copy over the dialog's activity.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                // reset the tutorials for the new login after a 1 second delay
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The home activity may not exist yet when the delayed task runs; in that
                        // case the reset is skipped, not retried.
                        if (HomeActivity.getHomeActivity() != null) {
                            LanravoModule.resetTutorialsForLogin(HomeActivity.getHomeActivity().getApplicationContext());
                        }
                    }
                }, 1000);
            }

            @Override
            public void failure(final RetrofitError aError) {
                ProgressModalDialog.dismiss(getFragmentManager());

                // Shows a short toast and then a general error dialog on the manager captured when
                // this callback was created.
                placeholderToast("Failed to retrieve user data!");
                final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg,
                        false, true);
                dialog.show(fragmentManager);
            }
        };
    }

    /**
     * Returns true only when a file named lanravo.db exists in the app's database directory.
     */
    private boolean checkDatabase(final FragmentActivity activity) {
        final File dbFile = activity.getApplicationContext().getDatabasePath("lanravo.db");
        return dbFile.exists();
    }
}
