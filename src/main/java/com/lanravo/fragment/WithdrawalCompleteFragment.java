/*
 * Confirms a withdrawal whose amount string arrives through the fragment arguments, reusing the
 * cash-out layout with the amount field locked. Confirm either opens WithdrawConfirmationDialog
 * when the user has a bonus balance, or sends the withdrawal itself. A successful submission shows
 * a success alert, refreshes the stored user, clears the back stack and goes home. A failed
 * submission re-enables Confirm so the user can try again.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.WithdrawConfirmationDialog;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.BusProvider;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * View for handling cash outs
 */
public class WithdrawalCompleteFragment extends BaseHomeFragment {

    private static final String ARG_AMOUNT = ".amount";

    private String amount;
    Button confirmButton;
    private EditText amountInput;
    private User user;
    private double availableFunds;


    public WithdrawalCompleteFragment() {}

    /**
     * The amount is stored in the arguments bundle so that onCreate, and later submitWithdrawal,
     * can read it.
     */
    public static WithdrawalCompleteFragment newInstance(String amount) {
        WithdrawalCompleteFragment fragment = new WithdrawalCompleteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.getArguments().putString(ARG_AMOUNT, amount);
        return fragment;
    }
    @Override
    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        amount = getArguments().getString(ARG_AMOUNT);
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(getActivity());
        user = userPrefs.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);



        View v = inflater.inflate(R.layout.skz_fragment_withdrawal_cash_out, container, false);

        TextView accountBalance = byId(v, R.id.skz_withdrawal_account_balance);
        accountBalance.setText(getString(R.string.skz_withdrawal_format, user.getCashBalance()));

        TextView availableWithdrawal = byId(v, R.id.skz_withdrawal_available_withdrawal);
        // Computed the same way as on the cash-out screen, using the floor of cash minus bonus.
        availableFunds = Math.floor(user.getCashBalance() - user.getBonusBalance());
        availableWithdrawal.setText(getString(R.string.skz_withdrawal_format,availableFunds));

        amountInput = byId(v, R.id.skz_withdrawal_withdrawal_amount);
        amountInput.setText(amount);
        // The amount cannot be edited here; it is fixed by the string passed to newInstance.
        amountInput.setEnabled(false);

        byIdWithClick(v, R.id.skz_withdrawal_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.hideKeyboard(amountInput);
                // With a null name and the inclusive flag, every back stack entry is popped, which
                // also leaves the cash-out screen.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        confirmButton = byIdWithClick(v, R.id.skz_withdrawal_next, confirmationListener);
        confirmButton.setText(R.string.skz_confirmation);
        return v;
    }
    /**
     * Checked before submitting directly; the user-refresh failure path sets it back to false.
     */
    private boolean submitted = false;
    private View.OnClickListener confirmationListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The text of a zero double is "0.0", so any other bonus value, such as 2.5, goes
            // through the confirmation dialog instead of submitting here.
            if (!String.valueOf(user.getBonusBalance()).equals("0.0")) {
                showDialog(WithdrawConfirmationDialog.newInstance(amount));
            } else if (!submitted) {
                submitWithdrawal();
            }
        }
    };


    /**
     * Creates a withdrawal request by calling the API
     */
    private void submitWithdrawal() {
        // Confirm is disabled for the whole request; only the transaction failure path turns it
        // back on.
        confirmButton.setEnabled(false);

        // The amount is read again from the arguments rather than from the field, and a
        // non-numeric string throws NumberFormatException.
        Double amount = Double.parseDouble(getArguments().getString(ARG_AMOUNT));
        Transaction transaction = Transaction.createWithdrawalTransaction(amount, null);

        // The activity and fragment manager are captured now because getActivity and
        // getFragmentManager can return null once the fragment is detached, before the callbacks
        // run.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();

        ProgressModalDialog.show(fragmentManager);
        ApiTransactions api = ApiTransactions.getInstance(activity);
        // A new random UUID string is generated for each call.
        api.payment().createNewTransaction(user.getId(), UUID.randomUUID().toString(),
                transaction, new LanravoCallback<Transaction[]>(activity) {

                    public void success(Transaction[] transactions) {

                        // Dialogs and navigation happen only while the fragment is still attached;
                        // otherwise the progress modal is just dismissed.
                        if (activity != null && isAdded()) {

                            GeneralAlertDialog alertDialog = GeneralAlertDialog.newInstance(R.string.skz_user_balance_withdrawal_successful, false, true, false);
                            alertDialog.show(fragmentManager);


                            LanravoModule.updateUser();

                            // update user information and navigate home
                            ApiClient ac = ApiClient.getInstance(activity);
                            ac.user().getUser(new Callback<User>() {

                                public void success(User user, Response response) {
                                    if (isAdded()) {
                                        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(activity);
                                        userPrefs.updateUser(user);
                                        BusProvider.getInstance().post(new FooterUpdateEvent());
                                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        if (activity instanceof HomeActivity) {
                                            ((HomeActivity) activity).navigateHome();
                                        }
                                    }
                                    // Dismissed whether or not the fragment is still added, so the
                                    // modal does not stay up after a detach.
                                    ProgressModalDialog.dismiss(fragmentManager);
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    ProgressModalDialog.dismiss(fragmentManager);

                                    if (isAdded()) {
                                        placeholderToast(getString(R.string.skz_update_user_info_failed));
                                    }
                                    // Navigation home happens even when the user refresh fails;
                                    // only the toast depends on the fragment still being attached.
                                    submitted = false;
                                    if (activity instanceof HomeActivity) {
                                        ((HomeActivity) activity).navigateHome();
                                    }
                                }
                            });

                        } else {
                            ProgressModalDialog.dismiss(fragmentManager);
                        }
                    }

                    public void failure(LanravoError error) {

                        ProgressModalDialog.dismiss(fragmentManager);
                        GeneralAlertDialog alertDialog = GeneralAlertDialog.newInstance(R.string.skz_withdraw_failed, false, true);
                        alertDialog.show(fragmentManager);


                        // Turning Confirm back on lets the user retry; the stored user is not
                        // changed on this path.
                        confirmButton.setEnabled(true);
                    }
                });
    }
}
