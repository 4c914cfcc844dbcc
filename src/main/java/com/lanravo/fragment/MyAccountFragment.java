/*
 * Builds the account screen: it shows either a save-account entry or the logged-in options,
 * depending on whether the stored user has an email, and routes each tapped row to a dialog, a
 * navigation or a server call. One click listener dispatches by view id. Username changes go
 * through a patch request, and its result updates the stored user and the open username dialog.
 * Withdrawals need a verified email, then fetch pending requests and offer to cancel them before
 * the cash out opens. The two callbacks at the end re-run the visibility logic or the withdrawal
 * flow after the email dialogs finish.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.AccountSettingsDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.model.User;
import com.lanravo.model.WithdrawalRequest;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.react.LanravoModule;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.BusProvider;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.UsernameInfoUpdateListener;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.LanravoError;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Account home tab that implements both email listener interfaces, so the capture and verify
 * dialogs it shows can target it and report back.
 */
public class MyAccountFragment extends BaseHomeFragment
        implements CaptureEmailFragment.CaptureEmailListener, VerifyEmailDialog.VerifyEmailListener {

    /**
     * Container for the logged-in rows, hidden as a whole while the account has no email.
     */
    private View mLoggedInLayout;
    /**
     * Kept so both displayAccountOptions and a successful username update can hide it.
     */
    private View mChangeUsername;
    private View mSave;
    private View mLogout;
    /**
     * Must be set before displayAccountOptions runs, because that method reads the username
     * permission through it.
     */
    private LanravoUserPreferences mPref;
    /**
     * Held in a field because the asynchronous update callbacks stop its progress and dismiss it
     * after the request returns.
     */
    private UpdateUsernameDialog mUpdateUsernameDialog;

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_account);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        // Assigned ahead of the displayAccountOptions call below; calling it first would
        // dereference a null mPref.
        mPref = LanravoUserPreferences.instance(getActivity());

        final ImageView bg = byId(rootView, R.id.skz_fragment_account_background);
        // fit() scales the bundled background to the ImageView's measured size instead of decoding
        // it at full resolution.
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

        byIdWithClick(rootView, R.id.my_account_info, listener);
        byIdWithClick(rootView, R.id.my_account_password, listener);
        byIdWithClick(rootView, R.id.my_account_withdraw, listener);
        byIdWithClick(rootView, R.id.my_account_balance, listener);

        byIdWithClick(rootView, R.id.my_account_switch, listener);
        byIdWithClick(rootView, R.id.my_account_settings, listener);

        // Only these three click targets are kept, since they are the rows whose visibility
        // changes with account state.
        mChangeUsername = byIdWithClick(rootView, R.id.my_account_username, listener);
        mSave = byIdWithClick(rootView, R.id.my_account_save, listener);
        mLogout = byIdWithClick(rootView, R.id.my_account_logout, listener);

        mLoggedInLayout = rootView.findViewById(R.id.logged_in_user_layout);

        // Runs last so that every view it toggles has already been looked up.
        displayAccountOptions();

        return rootView;
    }

    private void displayAccountOptions() {
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(getActivity());
        // TextUtils.isEmpty is true for both null and a zero-length email, so either case counts
        // as an unsaved account.
        boolean notSaved = TextUtils.isEmpty(prefs.getUser().getEmail());

        if (notSaved) {
            // Unsaved case: only the save row shows. For example, an email of "" hides the
            // logged-in block, the username row and logout.
            mLoggedInLayout.setVisibility(View.GONE);
            mSave.setVisibility(View.VISIBLE);
            mChangeUsername.setVisibility(View.GONE);
            mLogout.setVisibility(View.GONE);
        } else {
            mLoggedInLayout.setVisibility(View.VISIBLE);

            // The username row appears only when the stored user's flag allows an update.
            if (!mPref.getUser().getCanUpdateUsername()) {
                mChangeUsername.setVisibility(View.GONE);
            } else {
                mChangeUsername.setVisibility(View.VISIBLE);
            }

            mSave.setVisibility(View.GONE);
            mLogout.setVisibility(View.VISIBLE);
        }
    }

    private void logOut() {
        // The logout event goes out before anything is cleared; the local wipe is scheduled
        // afterwards.
        LanravoModule.sendUserLogOutEvent();

        Handler handler = new Handler();
        // Local data is wiped only after a fixed 1000 ms delay, once the logout event has been
        // sent. The activity is captured now, so the runnable does not depend on the fragment
        // still being attached when it fires.
        final FragmentActivity activity = getActivity();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LanravoDBHelper mDb = LanravoDBHelper.getInstance(activity);
                mDb.clearDB();

                LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);
                prefs.clearPrefs();
                // Both tutorial flags are set again right after clearing, so they survive the
                // wipe.
                prefs.setSeenMainTutorial(true);
                prefs.setSeenCashTutorial(true);

                if (LanravoPreferences.instance(activity).isProductionEnvironment()) {
                    TrackManager.initTracker(activity.getApplicationContext());
                    // Only in the production environment is the tracker re-initialised and sent an
                    // empty identity link.
                    TrackManager.sendIdentityLinkEvent("");
                }
                // Leaves Lanravo entirely instead of returning to this screen, because the cleared
                // preferences no longer describe a user.
                GameUtils.exitLanravo(activity);
            }
        }, 1000L);
    }

    /**
     * Single listener for every row, dispatched by view id; an id not matched here does nothing.
     */
    private final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.my_account_save) {
                CaptureEmailFragment email =
                        CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
                // Targets this fragment so the capture dialog can reach onAccountSaved through the
                // listener interface.
                email.setTargetFragment(MyAccountFragment.this, 0);
                showDialog(email);

            } else if (id == R.id.my_account_info) {
                navigateTo(new ProfileInfoFragment());

            } else if (id == R.id.my_account_username) {
                // A new dialog is created on each tap and replaces the stored reference that the
                // update callbacks use.
                mUpdateUsernameDialog = new UpdateUsernameDialog();
                mUpdateUsernameDialog.setUpdateListener(updateListener);
                showDialog(mUpdateUsernameDialog);

            } else if (id == R.id.my_account_password) {
                showDialog(new UpdatePasswordDialog());

            } else if (id == R.id.my_account_withdraw) {
                withdrawalFunds();

            } else if (id == R.id.my_account_balance) {
                navigateTo(new UserTransactionsFragment());

            } else if (id == R.id.my_account_logout) {
                logOut();

            } else if (id == R.id.my_account_switch) {
                showDialog(new SwitchAccounts());

            } else if (id == R.id.my_account_settings) {
                showDialog(new AccountSettingsDialog());
            }
        }
    };

    private UsernameInfoUpdateListener updateListener = new UsernameInfoUpdateListener() {
        @Override
        public void updateUsername(String username) {
            UserApi.UserPatch userPatch = new UserApi.UserPatch();
            userPatch.username = username;

            // The activity is captured once and used by both callbacks, instead of calling
            // getActivity after the response.
            final FragmentActivity activity = getActivity();
            ApiClient.getInstance(activity)
                    .user()
                    .updateUser(
                            LanravoUserPreferences.instance(activity).getUser().getId(),
                            userPatch,
                            new Callback<User>() {
                                @Override
                                public void success(User user, Response response) {
                                    // The returned user replaces the stored one before the dialog
                                    // closes and the success alert shows.
                                    LanravoUserPreferences.instance(activity).updateUser(user);
                                    mUpdateUsernameDialog.killProgress();
                                    mUpdateUsernameDialog.dismiss();

                                    GeneralAlertDialog dialog =
                                            GeneralAlertDialog.newInstance(
                                                    R.string.skz_username_update_successful,
                                                    false,
                                                    true);
                                    dialog.show(activity.getSupportFragmentManager());

                                    // Hides the row directly instead of re-reading the permission
                                    // flag from the returned user.
                                    mChangeUsername.setVisibility(View.GONE);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // Any error, whatever its cause, shows the
                                    // username-already-exists alert; the update dialog stays open,
                                    // with only its progress stopped.
                                    mUpdateUsernameDialog.killProgress();
                                    GeneralAlertDialog dialog = GeneralAlertDialog
                                            .newInstance(getString(
                                                    R.string.skz_username_already_exists));
                                    GeneralAlertDialog.setShowCancelButton(false);
                                    GeneralAlertDialog.setShowOkButton(true);
                                    dialog.show(activity.getSupportFragmentManager());
                                }
                            });
        }
    };

    private void withdrawalFunds() {
        // Reads the stored user each time, so a call from onEmailVerified sees whatever
        // verification state has been saved.
        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        Timber.d("User: %s", user);
        if (user.isEmailVerified()) {
            // A pending withdrawal is offered for cancelling first (its cash then comes back for the
            // new one); with none, the cash out opens at once.
            ApiClient.getInstance(getActivity()).user().getWithdrawalRequests(user.getId(),
                    new LanravoCallback<WithdrawalRequest[]>(getActivity()) {
                        @Override
                        public void success(WithdrawalRequest[] requests) {
                            // The response can arrive after the fragment is detached, when
                            // navigating or showing a dialog would no longer work.
                            if (!isAdded()) {
                                return;
                            }
                            // For example, zero requests open the cash out directly, while two
                            // pending requests are both passed to the cancel dialog.
                            if (requests.length == 0) {
                                navigateTo(new WithdrawalCashOutFragment());
                            } else {
                                showDialog(CancelWithdrawalFragment.newInstance(requests, cancelWithdrawalListener));
                            }
                        }

                        @Override
                        public void failure(LanravoError error) {
                        }
                    });
        } else {
            // Unverified users get the verify dialog, targeted here so that onEmailVerified can
            // restart this method.
            VerifyEmailDialog verifyEmail = new VerifyEmailDialog();
            verifyEmail.setTargetFragment(MyAccountFragment.this, 0);
            showDialog(verifyEmail);
        }
    }

    /**
     * After an aborted or failed cancel the screen stays as it is; only a failure is logged with
     * the request id.
     */
    private final CancelWithdrawalFragment.CancelWithdrawalListener cancelWithdrawalListener =
            new CancelWithdrawalFragment.CancelWithdrawalListener() {
        @Override
        public void withdrawalCancelAborted() {
        }

        @Override
        public void withdrawalCancelFailed(WithdrawalRequest aWithdrawalRequest) {
            Timber.w("Could not cancel the withdrawal %s", aWithdrawalRequest.getId());
        }

        @Override
        public void withdrawalsCanceled() {
            // The cancelled cash is back on the server; the cash out reads the stored user.
            final FragmentActivity activity = getActivity();
            ApiClient.getInstance(activity).user().getUser(new LanravoCallback<User>(activity) {
                @Override
                public void success(User aUser) {
                    // The fresh user is stored, then the footer and the React side are told to
                    // refresh; these run even if the fragment has been detached meanwhile.
                    LanravoUserPreferences.instance(activity).updateUser(aUser);
                    BusProvider.getInstance().post(new FooterUpdateEvent());
                    LanravoModule.updateUser();
                    // Only the navigation is skipped when detached, because it needs an attached
                    // fragment.
                    if (isAdded()) {
                        navigateTo(new WithdrawalCashOutFragment());
                    }
                }

                @Override
                public void failure(LanravoError error) {
                }
            });
        }
    };

    @Override
    public void onEmailVerified() {
        // Re-enters the withdrawal flow, which re-reads the stored user's verification state.
        withdrawalFunds();
    }

    @Override
    public void onAccountSaved() {
        // Re-evaluates which rows show, now that the account may have an email.
        displayAccountOptions();
    }
}
