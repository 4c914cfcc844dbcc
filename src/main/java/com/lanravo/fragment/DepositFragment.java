/*
 * Shows a deposit screen for one store offer and an optional promo code, and collects payment in
 * one of three ways: a card typed in step by step, a stored card, or a PayPal payment made through
 * the PayPal SDK activity. Every path ends with a Transaction in mDepositTransaction. Card paths
 * reach it through completeCreditCardInput, which enables the submit button; the PayPal path
 * reaches it through onActivityResult, which submits at once. Each submission posts the
 * transaction with a request id created once in onCreate, then either opens the confirmation
 * fragment and refreshes the saved user, or shows an error or retry dialog. The PayPal service
 * runs from onCreate to onDestroy, and the arguments must hold both an offer and a PayPal object.
 */
package com.lanravo.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.PromoCode;
import com.lanravo.model.Store;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.BusProvider;
import com.lanravo.util.FontManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * As a BackStackMonitor it handles the back key itself, closing the card form before it leaves the
 * screen.
 */
public class DepositFragment extends BaseHomeFragment implements BackStackMonitor {
    private static final String ARG_OFFER = ".offer";
    private static final String ARG_PROMO = ".promo";
    private static final String ARG_CARD = ".storedCard";
    private static final String ARG_PAYPAL = ".paypal";
    /**
     * Once the zip field holds this many characters, input finishes on its own without a key
     * press.
     */
    private static final int MAX_ZIP_CDOE_LENGTH = 10;

    private User mUser;
    private LanravoUserPreferences prefs;
    private Store.Offer mOffer;
    private PromoCode mPromo;
    /**
     * Cash balance plus offer amount plus bonus, set in onCreateView; the promo animation counts
     * up from this value.
     */
    private float mTotal;
    private Store.StoredCard mStoredCard;
    private ViewGroup mDepositTypeButtons;
    private ViewGroup mCreditInputGroup;
    private ViewGroup mCreditStoredGroup;
    private Button mSubmit;
    /**
     * True while the manual card form is visible. It decides whether back hides the form or pops
     * the fragment, and whether showCreditCardInput wipes the fields.
     */
    private boolean mCreditCardInputShown;
    private ViewHolder mCreditCardViewHolder;
    /**
     * Digits of the full card number, set only after the number passes the type, length and
     * checksum tests. It is null before that and is cleared each time the form is freshly opened.
     */
    private String mCreditCardNumber;
    private EditText cardZipInput;
    private ViewGroup cardZipMenu;
    
    /**
     * The transaction that submitDeposit sends: set by completeCreditCardInput for card paths and
     * by onActivityResult for PayPal.
     */
    private Transaction mDepositTransaction;
    /**
     * Created once per fragment instance and sent with every submission from it, including retries
     * and both payment paths.
     */
    private String requestTransactionId;

    private TextView mPromoLabel;
    private TextView mPromoAmount;
    private TextView mNewBalance;
    private View mGroupPromo;
    private View mGroupCurrent;
    private View mGroupDeposit;
    private View mGroupNewBalance;
    /**
     * Observer of the container, kept so the pre-draw listener can check that it is alive and
     * remove itself from it.
     */
    private ViewTreeObserver mObserver;
    private Store.PayPal mPayPal;
    private ProofOfPayment mPayPalProof;

    /**
     * Set on the submit button only by completeCreditCardInput, and removed again when the user
     * chooses to enter a new card.
     */
    private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitDeposit();
        }
    };

    /**
     * Promo code and stored card are optional and are left out of the bundle when null, so
     * onCreate reads them back as null. Offer and PayPal are always written.
     */
    public static DepositFragment newInstance(Store.Offer aOffer, PromoCode aPromoCode, Store.StoredCard aStoredCard, Store.PayPal aPayPal) {
        final DepositFragment frag = new DepositFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        args.putParcelable(ARG_OFFER, aOffer);
        if (aPromoCode != null) {
            args.putParcelable(ARG_PROMO, aPromoCode);
        }
        if (aStoredCard != null) {
            args.putParcelable(ARG_CARD, aStoredCard);
        }
        args.putParcelable(ARG_PAYPAL, aPayPal);
        return frag;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_fragment_deposit);
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back press. The zip keyboard menu is hidden first; then an open card
        // form is closed in place of popping this fragment.
        Timber.d("onBackPressed()");
        
        if (cardZipMenu != null) {
            cardZipMenu.setVisibility(View.GONE);
        }
        if (mCreditCardInputShown) {
            ViewUtils.hideKeyboard(mCreditInputGroup);
            mCreditInputGroup.setVisibility(View.GONE);
            mCreditCardInputShown = false;
        } else {
            getFragmentManager().popBackStackImmediate();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        prefs = LanravoUserPreferences.instance(getActivity());
        // Offer and PayPal are dereferenced later with no null check, so callers must pass both.
        mOffer = getArguments().getParcelable(ARG_OFFER);
        mPromo = getArguments().getParcelable(ARG_PROMO);
        mStoredCard = getArguments().getParcelable(ARG_CARD);
        mPayPal = getArguments().getParcelable(ARG_PAYPAL);
        // The PayPal SDK service is started here and stopped in onDestroy, so it runs for the
        // fragment's whole lifetime.
        getActivity().startService(mPayPal.getServiceIntent(getActivity()));
        requestTransactionId = UUID.randomUUID().toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().stopService(mPayPal.getServiceIntent(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_deposit, container, false);

        TextView amount_cash = byId(view, R.id.skz_deposit_cash_amount);
        amount_cash.setText(getString(R.string.skz_cash_deposit_format, mOffer.getAmount()));

        TextView amount_bonus = byId(view, R.id.skz_deposit_bonus_amount);
        TextView deposit_and_bonus_label = byId(view, R.id.skz_deposit_plus_bonus_label);
        // With a bonus, the layout's label text is restyled from its first '+' to the end. Without
        // one, the bonus views are hidden, the cash amount is centered alone and a deposit-only
        // label is used.
        if (mOffer.getBonus() > 0f) {
            amount_bonus.setText(getString(R.string.skz_cash_bonus_format, mOffer.getBonus()));

            String label_text = deposit_and_bonus_label.getText().toString();
            SpannableStringBuilder bldr = new SpannableStringBuilder(label_text);
            Typeface neue_black_cond = FontManager.instance(getActivity()).getFont(getString(R.string.skz_neue_black_cond));

            // The span runs from the plus sign to the end of the label and gets both the condensed
            // font and a 14 dip size.
            int start = label_text.indexOf("+");
            int stop = label_text.length();
            bldr.setSpan(new FontManager.AssetTypefaceSpan(neue_black_cond), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bldr.setSpan(new AbsoluteSizeSpan(14,true), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            deposit_and_bonus_label.setText(bldr);
        } else {
            amount_bonus.setVisibility(View.GONE);
            byId(view, R.id.skz_deposit_bonus_plus_sign).setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) amount_cash.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            amount_cash.setLayoutParams(params);
            deposit_and_bonus_label.setText(R.string.skz_deposit_only);
        }

        TextView current_balance = byId(view, R.id.skz_deposit_current_balance);
        current_balance.setText(getString(R.string.skz_deposit_format, mUser.getCashBalance()));

        TextView deposit_and_bonus = byId(view, R.id.skz_deposit_deposit_amount);
        deposit_and_bonus.setText(getString(R.string.skz_deposit_format, mOffer.getAmount() + mOffer.getBonus()));

        // Example: a cash balance of 10, an offer of 20 and a bonus of 5 give 35, which the
        // new-balance view shows before any promo is added.
        mTotal = (float) mUser.getCashBalance() + mOffer.getAmount() + mOffer.getBonus();
        mNewBalance = byId(view, R.id.skz_deposit_new_balance);
        mNewBalance.setText(getString(R.string.skz_deposit_format, mTotal));

        mDepositTypeButtons = byId(view, R.id.skz_deposit_type_buttons);
        mCreditStoredGroup = byId(view, R.id.skz_credit_card_stored_group);
        mCreditInputGroup = byId(view, R.id.skz_credit_card_input_group);
        
        cardZipMenu = byId(view, R.id.skz_credit_card_zip_llmenu);
        
        // The zip menu switches the zip field's keyboard between capitalized text and digits, so
        // the field can take letters or numbers.
        byIdWithClick(view, R.id.skz_credit_card_zip_keyboard_letters, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardZipInput != null) {
                    cardZipInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }
            }
        });
        
        byIdWithClick(view, R.id.skz_credit_card_zip_keyboard_numbers, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardZipInput != null) {
                    cardZipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                
            }
        });
        // Must run after mCreditInputGroup and cardZipMenu are looked up, because the view holder
        // and the zip focus listener use them.
        setupCreditCardInput();

        byIdWithClick(view, R.id.skz_deposit_btn_credit_card, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreditCardInput();
            }
        });
        byIdWithClick(view, R.id.skz_deposit_btn_paypal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The float goes through a string so BigDecimal gets its short decimal form:
                // 19.99f becomes 19.99 and not the float's exact binary value. Only the offer
                // amount is charged here, not the bonus.
                BigDecimal amount = new BigDecimal(Float.toString(mOffer.getAmount()));
                PayPalPayment payment = new PayPalPayment(amount, "USD", "deposit", PayPalPayment.PAYMENT_INTENT_SALE);

                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                intent.putExtra(PaymentActivity.EXTRA_PAYPAL_CONFIGURATION, mPayPal.getConfiguration());
                intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
                // onActivityResult never checks the request code; it acts on the result code
                // alone.
                startActivityForResult(intent, 0);
            }
        });

        mSubmit = byId(view, R.id.skz_btn_deposit_submit);

        // Skip entering card information if we already have the necessary data
        if (mStoredCard != null && mStoredCard.isValid()) {
            // A valid stored card jumps straight to the ready-to-submit state, with a transaction
            // that carries only the offer id and the promo code.
            String s1 = mPromo != null ? mPromo.getCode() : null;
            completeCreditCardInput(Transaction.createCreditDepositUsingStoredInfo(mOffer.getId(), s1));
        }

        final View mRoot = byId(view, R.id.skz_deposit_root);
        // The promo rows are looked up and animated only when a promo code was passed in.
        if (mPromo != null) {
            mPromoLabel = byId(view, R.id.skz_deposit_promo_label);
            mPromoAmount = byId(view, R.id.skz_deposit_promo_amount);
            mGroupPromo = byId(view, R.id.skz_deposit_promo_group);
            mGroupCurrent = byId(view, R.id.skz_deposit_current_balance_group);
            mGroupDeposit = byId(view, R.id.skz_deposit_deposit_amount_group);
            mGroupNewBalance = byId(view, R.id.skz_deposit_new_balance_group);

            mPromoLabel.setText(getString(R.string.skz_deposit_promo_fmt, mPromo.getCode()));
            // A percent promo scales the offer amount: 10 percent of a 50 offer gives 10 * 0.5 =
            // 5, while a flat promo of 10 stays 10.
            final float amount = (float) (mPromo.getAmount() * (mPromo.isPercent() ? (mOffer.getAmount() / 100f) : 1f));
            mPromoAmount.setText(getString(R.string.skz_deposit_format, amount));

            mGroupPromo.setVisibility(View.VISIBLE);
            mObserver = container.getViewTreeObserver();
            // Waits for a pass in which the promo group has a size, so its window position and
            // height are known before the start offsets are set.
            mObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (mObserver.isAlive() && mGroupPromo.getWidth() != 0 && mGroupPromo.getHeight() != 0) {
                        // Removed on the first measured pass, so the animation is set up and
                        // started only once.
                        mObserver.removeOnPreDrawListener(this);
                        int[] pos = new int[2];
                        mGroupPromo.getLocationInWindow(pos);
                        // The promo group's bottom edge in window coordinates. Shifting it up by
                        // that much puts it fully above the window top, and it slides down from
                        // there.
                        int dYPromo = pos[1] + mGroupPromo.getHeight();
                        mGroupPromo.setTranslationY(-dYPromo);
                        
                        List<Animator> anims = new ArrayList<Animator>();
                        ObjectAnimator anim = ObjectAnimator.ofFloat(mGroupPromo, "translationY", -dYPromo, 0f);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // The root is redrawn on every frame while the promo group moves.
                                mRoot.invalidate();
                            }
                        });
                        anims.add(anim);
                        
                        // The other three groups start shifted up by the gap between the
                        // current-balance group's top and the promo group's top. They then slide
                        // down alongside the promo group over the same 1500 ms.
                        int dYGroups = mGroupCurrent.getTop() - mGroupPromo.getTop();
                        anims.add(ObjectAnimator.ofFloat(mGroupCurrent, "translationY", -dYGroups, 0f));
                        anims.add(ObjectAnimator.ofFloat(mGroupDeposit, "translationY", -dYGroups, 0f));
                        anims.add(ObjectAnimator.ofFloat(mGroupNewBalance, "translationY", -dYGroups, 0f));
                        
                        AnimatorSet set = new AnimatorSet();
                        set.setInterpolator(new DecelerateInterpolator());
                        set.playTogether(anims);
                        set.setDuration(1500);
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // After the slide, the new balance counts up from mTotal to mTotal
                                // plus the promo amount, for example 35 to 40 with a promo of 5.
                                ValueAnimator anim = ValueAnimator.ofFloat(mTotal, mTotal + amount);
                                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        mNewBalance.setText(mNewBalance.getContext().getString(R.string.skz_deposit_format, animation.getAnimatedValue()));
                                    }
                                });
                                anim.setDuration(1500);
                                anim.start();
                            }
                        });
                        set.start();
                    }
                    // Returning false cancels the draw pass that made this call, so no frame is
                    // drawn before the start offsets are in place.
                    return false;
                }
            });
            
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result that carries a confirmation builds a PayPal transaction, and it is
        // submitted at once without the submit button. Cancel and invalid-extras results are only
        // logged.
        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {
                String s = mPromo != null ? mPromo.getCode() : null;
                // The proof is kept in a field; its payment id goes into the transaction.
                mPayPalProof = confirm.getProofOfPayment();
                String paymentId = mPayPalProof.getPaymentId();
                mDepositTransaction = Transaction.createPayPalDeposit(mOffer.getId(), s, paymentId);
                
                showProgressModal();
                ApiTransactions.getInstance(getActivity()).payment().createNewTransaction(mUser.getId(), requestTransactionId, 
                        mDepositTransaction, getTransactionCallback());
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Timber.i("The user canceled PayPal");
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            Timber.i("An invalid Payment or PayPalConfiguration was submitted.");
        }
    }

    /**
     * Wires the watchers that drive the card form. The number field regroups and checks itself;
     * month, year and CVV each move focus to the next field when valid; and the zip field or its
     * done, next or enter key finishes input.
     */
    private void setupCreditCardInput() {
        mCreditCardViewHolder = new ViewHolder(mCreditInputGroup);
        final EditText ccInput = mCreditCardViewHolder.ccInput;
        final EditText zipInput = mCreditCardViewHolder.zipInput;
        
        cardZipInput = zipInput;
        
        final EditText cvvInput = mCreditCardViewHolder.cvvInput;
        final EditText expInputMonth = mCreditCardViewHolder.expInputMonth;
        final EditText expInputYear = mCreditCardViewHolder.expInputYear;
        final CheckBox saveInfo = mCreditCardViewHolder.saveInfo;

        ccInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length and caret position are read before any change, so the caret can be put
                // back after setText.
                int origLen = s.length();
                int selected = ccInput.getSelectionEnd();
                Timber.d("original length: %d, selection end: %d", origLen, selected);

                // Add spacing so the user can immediately tell their input length
                String number = s.toString().replace(" ", "");
                // A complete number needs a Visa or Mastercard prefix, at least 16 digits and a
                // passing checksum. Anything else is regrouped with a space after every four
                // digits.
                if (checkCCType(number) && number.length() >= 16 && checkValidCC(number)) {
                    showAdditionalCreditCardInputs();
                } else {
                    final int l = number.length();

                    // Example: '12345' becomes '1234 5'. Three digits or fewer are left as they
                    // are.
                    if (l > 3) {
                        StringBuilder bldr = new StringBuilder();
                        for (int i = 0; i < l; i++) {
                            if (i > 0 && i % 4 == 0) {
                                bldr.append(" ");
                            }
                            bldr.append(number.substring(i, i + 1));

                        }

                        // The watcher is detached while the text is replaced; otherwise setText
                        // would call it again from inside itself.
                        ccInput.removeTextChangedListener(this);
                        ccInput.setText(bldr);
                        // A caret at the end stays at the end. Otherwise a caret index that is a
                        // multiple of 5 falls where a space now sits, so it moves one place past
                        // it.
                        if (selected == origLen) {
                            ccInput.setSelection(bldr.length());
                        } else {
                            if (selected % 5 == 0) {
                                selected++;
                            }
                            ccInput.setSelection(selected);
                        }
                        fixCursorPosition(ccInput, " ");
                        ccInput.addTextChangedListener(this);
                    }
                }
            }

            // Sets the logo and returns true for Visa (leading 4) or Mastercard (leading 5 with a
            // second digit from 1 to 5). When exactly four digits are shown after a number was
            // accepted, which is the last-four text from showAdditionalCreditCardInputs, it
            // changes nothing and returns false, so the logo of the full number stays.
            private boolean checkCCType(String aNumber) {
                boolean result = false;
                if (aNumber != null && (aNumber.length() != 4 || mCreditCardNumber == null)) {
                    ImageView logo = byId(mCreditInputGroup, R.id.skz_credit_card_logo);
                    if (aNumber.startsWith("4")) {
                        logo.setImageResource(R.drawable.ic_visa_logo_card);
                        result = true;
                    } else if (aNumber.startsWith("5") && (aNumber.length() > 1)) {
                        // Reached only with at least two characters; a lone '5' falls to the last
                        // else and clears the logo until a second digit arrives.
                        String digit2 = aNumber.substring(1, 2);
                        int num2 = Integer.parseInt(digit2);
                        if ((num2 > 0) && (num2 < 6)){
                            logo.setImageResource(R.drawable.ic_mastercard_logo_card);
                            result = true;
                        } else {
                            logo.setImageDrawable(null);
                        }
                    } else {
                        logo.setImageDrawable(null);
                    }
                }
                return result;
            }
            
            // Checksum taken from the last digit backwards: every second digit is doubled, 9 is
            // taken off any result above 9, and the total must be a multiple of 10. Example: '18'
            // gives 8 + (1*2) = 10, which passes. Non-digits are skipped without flipping the
            // alternation.
            private boolean checkValidCC(String aNumber) {
                int sum = 0;
                boolean alternate = false;
                int length = aNumber.length();
                for (int i = length - 1; i >= 0; i--) {
                    char ch = aNumber.charAt(i);
                    if (!Character.isDigit(ch)) {
                        continue;
                    }
                    
                    int num = Integer.parseInt(aNumber.substring(i, i + 1));
                    if (alternate) {
                        num *= 2;
                        if (num > 9) {
                            num -= 9;
                        }
                    }
                    sum += num;
                    alternate = !alternate;
                }
                return sum % 10 == 0;
            }
        });

        // A tap runs the caret fix, so a caret that lands just after a grouping space moves back
        // before it.
        ccInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixCursorPosition(ccInput, " ");
            }
        });

        final FragmentManager fragmentManager = getFragmentManager();
        // TextValidator runs after each change, so the month check sees the field's whole text.
        expInputMonth.addTextChangedListener(new TextValidator(expInputMonth) {
            @Override
            public void validate(TextView textView, String text) {
                if (text.length() > 0) {
                    final int monthNum = Integer.parseInt(text);

                    // Two digits from 01 to 12 move on to the year; two digits above 12, or 00,
                    // clear the field and warn. A single digit waits for the second.
                    if (text.length() > 1 && (monthNum > 0 && monthNum < 13)) {
                        expInputYear.requestFocus();

                    } else if (text.length() > 1 && (monthNum > 12 || monthNum == 0)) {
                        expInputMonth.setText("");
                        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_month_input_warning, false, true);
                        dialog.show(fragmentManager);
                    }
                }
            }
        });

        expInputYear.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    // More than two characters clears the field and shows the year warning.
                    if (s.length() > 2) {
                        expInputYear.setText("");
                        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_year_input_warning, false, true);
                        dialog.show(DepositFragment.this.getFragmentManager());
                    }

                    int inputYear = Integer.parseInt(s.toString());
                    // Last two digits of the current year, compared with the two-digit input.
                    int currentYear = Calendar.getInstance().get(Calendar.YEAR) % 100;

                    // 00 is cleared without a warning.
                    if (Integer.parseInt(s.toString()) == 0) {
                        expInputYear.setText("");
                    }

                    // At two digits, a year not before the current one moves on to CVV, while an
                    // earlier year is cleared with a warning. Example: with a current value of 30,
                    // '29' is rejected and '30' accepted.
                    if (s.length() == 2) {
                        if (inputYear >= currentYear) {
                            cvvInput.requestFocus();

                        } else {
                            expInputYear.setText("");
                            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_year_input_warning, false, true);
                            dialog.show(fragmentManager);
                        }
                    }
                }
            }
        });

        cvvInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked only at exactly three characters: any nonzero value moves on to zip,
                // while '000' is cleared with a warning.
                if (s.length() == 3) {
                    if (!checkForZeroInput(cvvInput.getText().toString())) {
                        zipInput.requestFocus();

                    } else {
                        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_cvv_input_warning, false, true);
                        dialog.show(fragmentManager);
                        cvvInput.setText("");
                    }
                }
            }
        });
        
        zipInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reaching the length limit finishes input without a key press.
                if (s.length() == MAX_ZIP_CDOE_LENGTH) {
                    finishInput();
                }
                
            }
        });
        
        // The letters/numbers keyboard menu is shown only while the zip field has focus.
        zipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cardZipMenu.setVisibility(View.VISIBLE);
                } else {
                    cardZipMenu.setVisibility(View.GONE);
                }
            }
        });
        
        zipInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next or a hardware Enter key-down finish input. Returning false lets the
                // editor run its own handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    finishInput();
                }
                return false;    
            }
        });
        
    }

    /**
     * True when the digits parse to zero, for example '000' or '0'.
     */
    private boolean checkForZeroInput(String cvvInput) {

        final int intCvv = Integer.parseInt(cvvInput);

        return intCvv == 0;
    }

    /**
     * Warns and stops if the month is empty or zero, or if year, CVV or zip is empty. Otherwise it
     * builds a full card transaction from mCreditCardNumber, the field values and the save
     * checkbox state.
     */
    private void finishInput() {
        final EditText zipInput = mCreditCardViewHolder.zipInput;
        final EditText cvvInput = mCreditCardViewHolder.cvvInput;
        final EditText expInputMonth = mCreditCardViewHolder.expInputMonth;
        final EditText expInputYear = mCreditCardViewHolder.expInputYear;
        final CheckBox saveInfo = mCreditCardViewHolder.saveInfo;

        final String cvv = cvvInput.getText().toString();
        final String zip = zipInput.getText().toString();
        final String expMonth = expInputMonth.getText().toString();
        final String expYear = expInputYear.getText().toString();

        if (expMonth.isEmpty() || Integer.parseInt(expMonth) == 0 || expYear.isEmpty() || cvv.isEmpty() || zip.isEmpty()) {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_add_card_warning, false, true);
            dialog.show(getFragmentManager());

        } else {
            final String s = mPromo != null ? mPromo.getCode() : null;
            completeCreditCardInput(Transaction.createCreditDeposit(mOffer.getId(), s, mCreditCardNumber,
                    expMonth, expYear, cvv, zip, saveInfo.isChecked()));
        }

    }

    /*
     * Ensure that the cursor isn't positioned directly after one of our spaces
     */
    private void fixCursorPosition(EditText aTextView, String aBadChar) {
        int start = aTextView.getSelectionStart();
        int end = aTextView.getSelectionEnd();

        // If we have a single selection point right after a space, move the cursor before it
        if (end == start) {
            String val = aTextView.getText().toString();
            // end > 3 keeps the check away from the first group. Example: in '1234 5' a caret at 5
            // moves to 4.
            if (end > 3 && aBadChar.equals(val.substring(end - 1, end))) {
                aTextView.setSelection(end - 1, end - 1);
            }
        }
    }

    /**
     * On first open the form is wiped and shown with mCreditCardNumber cleared. When it is already
     * open, the number field is refilled with the saved digits, which the number watcher then
     * handles again.
     */
    private void showCreditCardInput() {
        if (!mCreditCardInputShown) {
            mCreditCardNumber = null;
            mCreditCardViewHolder.resetFields();
            mCreditInputGroup.setVisibility(View.VISIBLE);
            mCreditCardInputShown = true;
        } else {
            mCreditCardViewHolder.ccInput.setText(mCreditCardNumber);
        }

        // We auto-move the focus as info becomes valid. Need to walk that back here.
        mCreditCardViewHolder.spacer.requestFocus();

        // Clicking after focusing runs the number field's click listener, which moves the caret
        // off a space.
        mCreditCardViewHolder.ccInput.requestFocus();
        mCreditCardViewHolder.ccInput.performClick();
        ViewUtils.showKeyboard(mCreditCardViewHolder.ccInput);
    }

    /**
     * Saves the digits before the field is overwritten with only the last four and disabled. It
     * then shows expiry, CVV and zip and moves focus to the month.
     */
    private void showAdditionalCreditCardInputs() {
        mCreditCardNumber = mCreditCardViewHolder.getCreditCardNumber();
        // For a 16-digit number this takes the characters at indexes 12 to 15.
        String last4 = mCreditCardNumber.substring(mCreditCardNumber.length() - 4, mCreditCardNumber.length());
        mCreditCardViewHolder.ccInput.setText(last4);
        mCreditCardViewHolder.ccInput.setEnabled(false);
        mCreditCardViewHolder.spacer.setVisibility(View.VISIBLE);
        mCreditCardViewHolder.expInputMonth.setVisibility(View.VISIBLE);
        mCreditCardViewHolder.expInputSeparator.setVisibility(View.VISIBLE);
        mCreditCardViewHolder.expInputYear.setVisibility(View.VISIBLE);
        mCreditCardViewHolder.cvvInput.setVisibility(View.VISIBLE);
        mCreditCardViewHolder.zipInput.setVisibility(View.VISIBLE);


        mCreditCardViewHolder.expInputMonth.requestFocus();
        mCreditCardViewHolder.expInputMonth.performClick();
        ViewUtils.showKeyboard(mCreditCardViewHolder.expInputMonth);
    }

    /**
     * Shared end of both card paths: it stores the transaction, closes the form, shows the
     * stored-card summary in place of the type buttons and enables submit.
     */
    private void completeCreditCardInput(Transaction aDepositTransaction) {
        mDepositTransaction = aDepositTransaction;

        ViewUtils.hideKeyboard(mCreditInputGroup);
        mCreditInputGroup.setVisibility(View.GONE);
        mCreditCardInputShown = false;
        mCreditStoredGroup.setVisibility(View.VISIBLE);
        mDepositTypeButtons.setVisibility(View.GONE);

        TextView storedNumber = byId(mCreditStoredGroup, R.id.skz_credit_card_stored_last4);
        // A typed number supplies the logo and the last four from the transaction. A stored-info
        // transaction has no number, so the last four come from the stored card, and the logo is
        // left as it is.
        if (aDepositTransaction.getCardNumber() != null) {
            if (aDepositTransaction.getCardNumber().startsWith("4")) {
                ImageView logo = byId(mCreditStoredGroup, R.id.skz_credit_card_stored_logo);
                logo.setImageResource(R.drawable.ic_visa_logo_card);
            } else if (aDepositTransaction.getCardNumber().startsWith("5")) {
                ImageView logo = byId(mCreditStoredGroup, R.id.skz_credit_card_stored_logo);
                logo.setImageResource(R.drawable.ic_mastercard_logo_card);
            }
            String last4 = aDepositTransaction.getCardNumber().substring(aDepositTransaction.getCardNumber().length() - 4);
            storedNumber.setText(getString(R.string.skz_credit_card_stored_last4_fmt, last4));

        } else if (mStoredCard != null){
            storedNumber.setText(getString(R.string.skz_credit_card_stored_last4_fmt, mStoredCard.getLastFour()));
        }

        // 'Enter new' brings back the type buttons and disables submit until another card is
        // completed.
        byIdWithClick(mCreditStoredGroup, R.id.skz_credit_card_enter_new, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCreditStoredGroup.setVisibility(View.GONE);
                mDepositTypeButtons.setVisibility(View.VISIBLE);
                mSubmit.setEnabled(false);
                mSubmit.setOnClickListener(null);
            }
        });

        mSubmit.setEnabled(true);
        mSubmit.setOnClickListener(mSubmitClickListener);

        Timber.d("Offer: %s, Promo: %s", aDepositTransaction.getOfferId(), aDepositTransaction.getPromoCode());
        if (mStoredCard == null) {
            Timber.d("CC: %s %d/%d %s", storedNumber.getText(), aDepositTransaction.getExpMonth(), aDepositTransaction.getExpYear(),
                    aDepositTransaction.getZipCode());

        } else {
            Timber.d("CC: %s %s", storedNumber.getText(), mStoredCard.getZip());
        }
    }

    /**
     * Also the retry action of the failure dialog, so a retry sends the same transaction with the
     * same request id.
     */
    private void submitDeposit() {
        showProgressModal();
        ApiTransactions.getInstance(getActivity()).payment().createNewTransaction(mUser.getId(), requestTransactionId, mDepositTransaction,
                getTransactionCallback());
    }

    /**
     * Activity and fragment manager are read when the request starts, and the callback uses those
     * references.
     */
    private Callback<Transaction[]> getTransactionCallback() {
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<Transaction[]>() {
            @Override
            public void success(Transaction[] aTransactions, Response aResponse) {
                hideProgressModal();
                Fragment frag = DepositConfirmFragment.newInstance(mUser, aTransactions, mPromo);
                ApiClient.getInstance(activity).user().getUser(getUserCallback());
                fragmentManager.beginTransaction()
                        .replace(R.id.contents_container, frag, "confirm")
                        .addToBackStack("confirm")
                        .commit();
            }

            @Override
            public void failure(RetrofitError aError) {
                hideProgressModal();
                // Network errors, and any failure of a PayPal deposit, show a retry dialog; other
                // failures show the card-not-valid message.
                if (aError.getKind() == RetrofitError.Kind.NETWORK || "DEPOSIT_PAYPAL_CLIENT".equals(
                        DepositFragment.this.mDepositTransaction.getType())) {
                    final GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {
                            submitDeposit();
                        }

                        @Override
                        public void onDialogNegativeClick(DialogFragment dialog) { }
                    };
                    // For a PayPal deposit the cancel button is hidden, leaving retry as the only
                    // choice. The flag is set on the dialog class before show is called.
                    boolean showCancel = true;
                    if ("DEPOSIT_PAYPAL_CLIENT".equals(DepositFragment.this.mDepositTransaction.getType())) {
                        showCancel = false;
                    }
                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(aError, GeneralAlertDialogType.TIMEOUT_ON_DEPOSIT, listener);
                    GeneralAlertDialog.setShowCancelButton(showCancel);
                    dialog.show(fragmentManager);
                } else {
                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_credit_card_not_valid);
                    dialog.show(fragmentManager);
                }
            }
        };
    }
    
    /**
     * On success it replaces the in-memory and saved user and posts a footer update event;
     * failures are ignored.
     */
    private Callback<User> getUserCallback() {
        return new Callback<User>() {
            @Override
            public void success(User aUser, Response aResponse) {
                mUser = aUser;
                prefs.updateUser(aUser);
                BusProvider.getInstance().post(new FooterUpdateEvent());
            }
            
            @Override
            public void failure(RetrofitError aError) {
            }
        };
    }

    /**
     * Only afterTextChanged does work. The other two callbacks are final no-ops, so subclasses
     * supply just validate, which gets the view's current text.
     */
    public abstract class TextValidator implements TextWatcher {
        private final TextView textView;

        public TextValidator(TextView textView) {
            this.textView = textView;
        }

        public abstract void validate(TextView textView, String text);

        @Override
        final public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        final public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        final public void afterTextChanged(Editable s) {
            String text = textView.getText().toString();
            validate(textView, text);
        }
    }

    /**
     * Holds the card form's fields, looked up once from the input group.
     */
    private static class ViewHolder {
        final View spacer;
        final EditText ccInput;
        final EditText zipInput;
        final EditText cvvInput;
        final EditText expInputMonth;
        final TextView expInputSeparator;
        final EditText expInputYear;
        final CheckBox saveInfo;

        public ViewHolder(View aView) {
            spacer = ViewUtils.byId(aView, R.id.skz_credit_card_spacer);
            ccInput = ViewUtils.byId(aView, R.id.skz_credit_card_input);
            zipInput = ViewUtils.byId(aView, R.id.skz_credit_card_zip);
            cvvInput = ViewUtils.byId(aView, R.id.skz_credit_card_cvv);
            expInputMonth = ViewUtils.byId(aView, R.id.skz_credit_card_expire_month);
            expInputSeparator = ViewUtils.byId(aView, R.id.skz_credit_card_expire_separator);
            expInputYear = ViewUtils.byId(aView, R.id.skz_credit_card_expire_year);
            saveInfo = ViewUtils.byId(aView, R.id.skz_credit_card_save_info);
        }

        /**
         * Returns the form to its first step: all text cleared, save checked by default, every
         * field but the number hidden, and the number field enabled again after
         * showAdditionalCreditCardInputs disabled it.
         */
        public void resetFields() {
            ccInput.setText(null);
            zipInput.setText(null);
            cvvInput.setText(null);
            expInputMonth.setText(null);
            expInputYear.setText(null);
            saveInfo.setChecked(true);

            zipInput.setVisibility(View.GONE);
            cvvInput.setVisibility(View.GONE);
            expInputMonth.setVisibility(View.GONE);
            expInputSeparator.setVisibility(View.GONE);
            expInputYear.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);

            ccInput.setEnabled(true);
        }
        
        /**
         * Digits only; the grouping spaces are stripped.
         */
        public String getCreditCardNumber() {
            return ccInput.getText().toString().replace(" ", "");
        }
    }
}
