/*
 * Shows a deposit summary built from the user and transactions passed in its arguments: previous
 * balance, deposit total, bonus total, new balance and, when a promo code is given, the promo
 * cash. All totals are computed once in onCreate and only formatted in onCreateView. OK navigates
 * home when the user has an email; otherwise it opens a non-cancelable email capture dialog
 * targeting this fragment, and onAccountSaved later reloads the user and navigates home. Back
 * presses are consumed, so this screen is left only through those paths.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.PromoCode;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

public class DepositConfirmFragment extends BaseHomeFragment implements BackStackMonitor,
        CaptureEmailFragment.CaptureEmailListener {

    /**
     * Holds the whole User parcel; onCreate reads the previous balance from that user's cash
     * balance.
     */
    private static final String ARG_USER = ".prevBalance";
    private static final String ARG_TRANSACTIONS = ".transactions";

    private double mAmountDeposit;
    private double mAmountBonus;
    private double mBalancePrevious;
    private double mBalanceNew;
    private User mUser;

    private static final String ARG_PROMO = ".promo";
    private PromoCode promoCode;
    private double promoCash;

    /**
     * All three values go into the arguments; promoCode may be null, which keeps the promo row
     * hidden.
     */
    public static DepositConfirmFragment newInstance(User aUser, Transaction[] aTransactionsArray, PromoCode promoCode) {
        DepositConfirmFragment frag = new DepositConfirmFragment();

        Bundle args = new Bundle();
        frag.setArguments(args);

        args.putParcelable(ARG_USER, aUser);
        args.putParcelableArray(ARG_TRANSACTIONS, aTransactionsArray);
        args.putParcelable(ARG_PROMO, promoCode);

        return frag;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_fragment_deposit);
    }

    @Override
    public boolean onBackPressed() {
        Timber.d("onBackPressed()");
        // Override super behavior - there is no back from deposit screen
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Needs the arguments set by newInstance; this user's cash balance is the figure shown as
        // the previous balance.
        mUser = (User) args.getParcelable(ARG_USER);
        mBalancePrevious = mUser.getCashBalance();

        promoCode = args.getParcelable(ARG_PROMO);

        Transaction[] transactions = (Transaction[]) args.getParcelableArray(ARG_TRANSACTIONS);

        // Types are compared case-insensitively; transactions of any other type only feed the
        // new-balance maximum.
        for (Transaction transaction : transactions) {

            if ("DEPOSIT".equalsIgnoreCase(transaction.getType())) {
                mAmountDeposit += transaction.getCashAmount();
                if (LanravoPreferences.instance(getActivity()).isProductionEnvironment()) {
                    TrackManager.initTracker(getActivity().getApplicationContext());
                    // Runs once per deposit transaction in production with the running total, so
                    // deposits of 10 and 20 send "10.0" and then "30.0".
                    TrackManager.sendDepositAmountEvent(Double.toString(mAmountDeposit));
                }
            } else if ("BONUS".equalsIgnoreCase(transaction.getType())) {
                mAmountBonus += transaction.getBonusCashAmount();
            }

            // The updated total balance is the highest value available in the transaction set.
            if (transaction.getCashBalance() > mBalanceNew) {
                mBalanceNew = transaction.getCashBalance();
            }
        }
        // Add the promotional cash amount to the updated total balance
        if (promoCode != null) {
            // The promo cash amount is treated as a percentage of the deposit total: a deposit of
            // 40 with a value of 25 gives 10, which is then added to the new balance.
            promoCash = mAmountDeposit * promoCode.getCashAmount() / 100.0;
            mBalanceNew += promoCash;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.skz_fragment_deposit_confirm, container, false);

        TextView balPrev = byId(view, R.id.skz_deposit_confirm_balance_previous);
        balPrev.setText(getString(R.string.skz_deposit_format, mBalancePrevious));

        TextView amtDeposit = byId(view, R.id.skz_deposit_confirm_deposit_amount);
        amtDeposit.setText(getString(R.string.skz_deposit_format, mAmountDeposit));

        TextView amtBonus = byId(view, R.id.skz_deposit_confirm_bonus_amount);
        amtBonus.setText(getString(R.string.skz_deposit_format, mAmountBonus));

        TextView balNew = byId(view, R.id.skz_deposit_confirm_balance_new);
        balNew.setText(getString(R.string.skz_deposit_format, mBalanceNew));

        byIdWithClick(view, R.id.skz_btn_deposit_confirm_okay, mOkayListener);

        if (promoCode != null) {
            LinearLayout promoLayout = (LinearLayout) view.findViewById(R.id.skz_deposit_promo_layout);
            TextView promoAmount = (TextView) view.findViewById(R.id.skz_deposit_promo_amount);
            TextView promoCodeType = (TextView) view.findViewById(R.id.skz_deposit_promo_code);
            view.findViewById(R.id.skz_deposit_promo_divider).setVisibility(View.VISIBLE);
            promoLayout.setVisibility(View.VISIBLE);
            // Appends the code to the label text already set by the layout.
            promoCodeType.setText(promoCodeType.getText() + promoCode.getCode());
            promoAmount.setText(getString(R.string.skz_deposit_format, promoCash));
        }

        return view;
    }

    @Override
    public void onAccountSaved() {

        // Reloads the user from stored preferences after the email is saved, then goes home.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).navigateHome();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any progress modal each time the fragment resumes.
        hideProgressModal();
    }

    private View.OnClickListener mOkayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a null email triggers the capture dialog; an empty string counts as present.
            if (mUser.getEmail() != null) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).navigateHome();
                }
            } else {

                CaptureEmailFragment email = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.DEPOSITOR);
                // This fragment becomes the dialog's target with request code 0, and
                // setCancelable(false) stops back presses or outside touches from dismissing it.
                email.setTargetFragment(DepositConfirmFragment.this, 0);
                email.setCancelable(false);

                showDialog(email);
            }
        }
    };
}
