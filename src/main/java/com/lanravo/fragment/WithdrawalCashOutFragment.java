/*
 * Shows the user's cash balance and how much of it can be withdrawn, and lets them type a
 * withdrawal amount before moving to WithdrawalPersonalInfoFragment. The inner
 * DecimalInputTextWatcher is the only writer of mWithdrawalAmount after setup: it rejects bad
 * keystrokes, truncates the text to a whole-dollar integer, caps it at mAvailableFunds and enables
 * or dims the Next button. mNextListener then reads that integer to choose between an
 * invalid-amount alert, a fee notice or going straight on. onCreate must run before onCreateView,
 * because the view reads balances from mUser.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WithdrawalCashOutFragment extends BaseHomeFragment {


    private EditText mAmountInput;

    private Button mNextButton;

    /**
     * Whole-dollar amount parsed from the input; set to 0 in onCreateView and updated only by the
     * text watcher.
     */
    private Integer mWithdrawalAmount;

    private User mUser;
    /**
     * Cash balance minus bonus balance, rounded down, so only whole dollars are withdrawable.
     */
    private double mAvailableFunds;

    @Override
    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    private DecimalInputTextWatcher textWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(getActivity());
        mUser = userPrefs.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        // The modal is hidden by the delayed runnable posted at the end of this method.
        showProgressModal();

        View v = inflater.inflate(R.layout.skz_fragment_withdrawal_cash_out, container, false);

        TextView accountBalance = byId(v, R.id.skz_withdrawal_account_balance);
        accountBalance.setText(getString(R.string.skz_withdrawal_format, mUser.getCashBalance()));

        TextView availableWithdrawal = byId(v, R.id.skz_withdrawal_available_withdrawal);
        // Example: cash 25.80 and bonus 3.00 give floor(22.80) = 22.0.
        mAvailableFunds = Math.floor(mUser.getCashBalance() - mUser.getBonusBalance());
        mWithdrawalAmount=0;
        availableWithdrawal.setText(getString(R.string.skz_withdrawal_format,mAvailableFunds));

        mAmountInput = byId(v, R.id.skz_withdrawal_withdrawal_amount);
        // The initial text comes from the 0 amount, set before the watcher is attached so it does
        // not trigger validation.
        mAmountInput.setText(getString(R.string.skz_withdrawal_format2,(float)mWithdrawalAmount));
        // Two is the most digits allowed after the decimal point.
        textWatcher = new DecimalInputTextWatcher(mAmountInput,2);
        mAmountInput.addTextChangedListener(textWatcher);
        mAmountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Timber.d("DONE");
                }
                return false;
            }
        });

        byIdWithClick(v, R.id.skz_withdrawal_cancel, new View.OnClickListener() {
            public void onClick(View v) {
                ViewUtils.hideKeyboard(mAmountInput);
                getActivity().onBackPressed();
            }
        });

        mNextButton = byIdWithClick(v, R.id.skz_withdrawal_next, mNextListener);
        // Next stays disabled until the watcher sees a non-zero amount.
        mNextButton.setClickable(false);
        mNextButton.setAlpha(0.5f);

        // The Handler is created on the thread running onCreateView, so the hide runs there about
        // 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                hideProgressModal();
            }

        }, 500);

        return v;
    }

    private View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            ViewUtils.hideKeyboard(mAmountInput);
            // The check uses the truncated integer, so 0 and 1 give the invalid alert, 2 to 9 give
            // the fee notice and 10 or more continue directly; for example "9.99" becomes 9 and
            // shows the fee notice.
            if (mWithdrawalAmount <= 1.5f)
            {
                GeneralAlertDialog alertDialog= GeneralAlertDialog.newInstance("Invalid Amount","You cannot withdraw that amount","Okay");
                alertDialog.setShowCancelButton(false);
                alertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {

                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {

                    }
                });
                alertDialog.show(getFragmentManager());
            }
            else if(mWithdrawalAmount<10) {
                GeneralAlertDialog alertDialog= GeneralAlertDialog.newInstance("Withdrawal Fee","A $1.50 processing fee will be charged for withdrawals below $10.00","Okay");
                // Unlike the invalid-amount alert, this one has a cancel button, and only the
                // positive button continues.
                alertDialog.setShowCancelButton(true);
                alertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        continueWithdrawal();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {

                    }
                });
                alertDialog.show(getFragmentManager());
            }
            else
            {
                continueWithdrawal();
            }
        }
    };

    private void continueWithdrawal() {
        Timber.d("Withdrawal Amount: $%.2f",(float)mWithdrawalAmount);

        // The input is rewritten with the whole-dollar value, and that text is then passed to the
        // next screen, so any cents typed are dropped.
        mAmountInput.setText(getString(R.string.skz_withdrawal_format, (float)mWithdrawalAmount));
        // navigate to the next view
        navigateTo(WithdrawalPersonalInfoFragment.newInstance(mAmountInput.getText().toString()));
    }


    /**
     * Restores the previous text whenever an edit does not match the decimal pattern, using a flag
     * so the restoring setText is not checked again.
     */
    public class DecimalInputTextWatcher implements TextWatcher {

        private EditText mEditText;
        private String mPreviousValue;
        private int mCursorPosition;

        /**
         * True only between restorePreviousValue's setText and the afterTextChanged call that it
         * triggers.
         */
        private boolean mRestoringPreviousValueFlag;
        private int mDigitsAfterDot;

        public DecimalInputTextWatcher(EditText editText, int digitsAfterZero) {

            //Init
            mDigitsAfterDot = digitsAfterZero;
            mEditText = editText;
            mPreviousValue = "";
            mRestoringPreviousValueFlag = false;
        }

        /**
         * The text and cursor position are saved before each user edit so that an invalid edit can
         * be undone.
         */
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

            if (!mRestoringPreviousValueFlag) {
                mPreviousValue = s.toString();
                mCursorPosition = mEditText.getSelectionStart();
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            String  val;

            if (!mRestoringPreviousValueFlag) {

                if (!isValid(s.toString())) {
                    // The flag is set before restoring because setText calls back into
                    // beforeTextChanged and afterTextChanged; both skip their work and the second
                    // clears the flag.
                    mRestoringPreviousValueFlag = true;
                    restorePreviousValue();
                }
                else {
                    if(mAmountInput.getText().toString().length() != 0) {
                        // Input starting with "." has no integer part to parse, so Next is dimmed.
                        if (mAmountInput.getText().charAt(0) == '.' && !mAmountInput.getText().toString().equals(""))
                        {
                            mNextButton.setClickable(false);
                            mNextButton.setAlpha(0.5f);
                        }
                        else
                        {
                            val = mAmountInput.getText().toString();
                            // The cast truncates toward zero: "12.75" becomes 12.
                            mWithdrawalAmount = (int)Double.parseDouble(val.toString());
                            if (mWithdrawalAmount !=0)
                            {
                                if (mWithdrawalAmount>mAvailableFunds)
                                {


                                    // The watcher is removed so that replacing the text with the
                                    // capped value does not run this method again.
                                    mAmountInput.removeTextChangedListener(textWatcher);
                                    mWithdrawalAmount = (int) mAvailableFunds;
                                    mAmountInput.setText(getString(R.string.skz_withdrawal_format2,mAvailableFunds));
                                    val = mAmountInput.getText().toString();
                                    // Moves the cursor three characters back from the end of the
                                    // reformatted text.
                                    mAmountInput.setSelection(val.length() -3);

                                    mAmountInput.addTextChangedListener(textWatcher);
                                    mNextButton.setClickable(true);
                                    mNextButton.setAlpha(1f);


                                }
                                else
                                {
                                    mNextButton.setClickable(true);
                                    mNextButton.setAlpha(1f);
                                }
                            }
                            else
                            {
                                // A parsed value of 0, such as "0.50", leaves Next disabled.
                                mNextButton.setClickable(false);
                                mNextButton.setAlpha(0.5f);
                            }

                        }
                    }
                    else
                    {
                        mNextButton.setClickable(false);
                        mNextButton.setAlpha(0.5f);
                    }
                }
            } else {
                // Consumes the one callback caused by restorePreviousValue.
                mRestoringPreviousValueFlag = false;
            }
        }

        private void restorePreviousValue() {
            mEditText.setText(mPreviousValue);
            mEditText.setSelection(mCursorPosition);
        }

        private boolean isValid(String s) {
            // With matches() the whole string must be digits with an optional dot and up to
            // mDigitsAfterDot digits, or empty, or a lone dot; "12.5" passes and "12.345" or
            // "1.2.3" fail.
            String decimalWithDot = "[0-9]*((\\.[0-9]{0," + mDigitsAfterDot + "})?)||(\\.)?";

            //Check if only decimal with dot
            Pattern patternWithDot  = Pattern.compile(decimalWithDot);
            Matcher matcherDot= patternWithDot.matcher(s);

            return matcherDot.matches();
        }
    }


}
