/*
 * Confirms a withdrawal of an amount passed as a string argument. onCreate reads the stored user
 * and turns the amount into a withdrawal Transaction, and the view shows the user's bonus balance.
 * Confirm disables itself and submits the transaction with a fresh random UUID. On success the
 * dialog closes, LanravoModule.updateUser runs, a success alert appears, and the user is fetched
 * again. That fetch saves the user, posts a FooterUpdateEvent, clears the back stack and navigates
 * home. On submit failure the dialog closes and a failure alert is shown.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.OverlayDialogFragment;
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

public class WithdrawConfirmationDialog extends OverlayDialogFragment {

    /**
     * Bundle key for the amount string.
     */
    private static final String ARG_AMOUNT = ".amount";
    private User user;
    private Transaction transaction;

    /**
     * aAmount must be parseable by Double.parseDouble, or onCreate throws: NumberFormatException
     * for text like "abc", NullPointerException for null.
     */
    public static WithdrawConfirmationDialog newInstance(final String aAmount) {
        WithdrawConfirmationDialog frag = new WithdrawConfirmationDialog();
        frag.setArguments(new Bundle());
        frag.getArguments().putString(ARG_AMOUNT, aAmount);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = LanravoUserPreferences.instance(getActivity()).getUser();
        // Example: "25.50" becomes 25.5.
        Double amount = Double.parseDouble(getArguments().getString(ARG_AMOUNT));
        transaction = Transaction.createWithdrawalTransaction(amount, null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_withdraw_confirm, container, false);

        TextView userBonus = byId(view, R.id.bonusValue);
        // The confirmation text shows the bonus balance of the user read in onCreate.
        userBonus.setText(String.format(getString(R.string.skz_withdrawal_confirm_format), user.getBonusBalance()));

        final Button confirm = byId(view, R.id.confirm);
        final Button cancel = byId(view, R.id.cancel);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling blocks a second submission. Both outcomes dismiss the dialog, so the
                // button is never re-enabled.
                v.setEnabled(false);
                submitWithdrawal();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        return view;
    }

    private void submitWithdrawal() {
        // Captured before the request, so the callbacks can use them after this fragment is gone.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        // Each submission generates a new random UUID string.
        ApiTransactions.getInstance(getActivity()).payment().createNewTransaction(user.getId(),
                UUID.randomUUID().toString(), transaction,
                new LanravoCallback<Transaction[]>(getActivity()) {
                    @Override
                    public void success(Transaction[] transactions) {
                        WithdrawConfirmationDialog.this.dismiss();
                        LanravoModule.updateUser();
                        final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string
                                .skz_user_balance_withdrawal_successful, false,
                                true, false);
                        dialog.show(fragmentManager);

                        // The refetch starts after the success alert is shown and runs regardless
                        // of this dialog's state.
                        ApiClient.getInstance(activity).user().getUser(new Callback<User>() {
                            @Override
                            public void success(User user, Response response) {
                                LanravoUserPreferences.instance(activity).updateUser(user);
                                BusProvider.getInstance().post(new FooterUpdateEvent());
                                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack
                                // entry.
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                if(activity instanceof HomeActivity)
                                    ((HomeActivity)activity).navigateHome();
                                // Closes any progress modal on the captured manager.
                                ProgressModalDialog.dismiss(fragmentManager);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // The failure path navigates the same way but skips saving the
                                // user and the footer event, and shows a toast instead.
                                ProgressModalDialog.dismiss(fragmentManager);
                                ViewUtils.placeholderToast(activity, activity.getString(R.string.skz_update_user_info_failed));
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                if(activity instanceof HomeActivity)
                                    ((HomeActivity)activity).navigateHome();
                            }
                        });
                    }

                    @Override
                    public void failure(final LanravoError error) {
                        // The dialog closes on failure too, so the user must reopen it to retry.
                        WithdrawConfirmationDialog.this.dismiss();
                        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_withdraw_failed,
                                false, true);
                        dialog.show(fragmentManager);
                    }
                });
    }

}
