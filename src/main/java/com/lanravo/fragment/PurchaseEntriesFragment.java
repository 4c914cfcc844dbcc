/*
 * Runs the screen where a user buys a ticket offer's entries, paying by a new card, a valid stored
 * card or PayPal. Arguments from newInstance are read in onCreate, and onCreateView fills in the
 * offer and wires the input listeners. Card entry has two stages: the number field reformats
 * itself until it holds a Visa/Mastercard-prefixed number of at least 16 digits that passes a Luhn
 * check. Then it collapses to the last four digits and reveals expiry, CVV and zip. Every path
 * ends in completeCreditCardInput or onActivityResult, which store a PurchaseEntries that the
 * submit listener posts to the API. On success the confirm fragment replaces this one.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.lanravo.R;
import com.lanravo.api.ApiTransactions;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.PurchaseEntries;
import com.lanravo.model.PurchaseEntriesResponse;
import com.lanravo.model.Store;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.FontManager;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.TextInputUtil;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;

import java.math.BigDecimal;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Returns true from onBackPressed in every case, so the back press is consumed here.
 */
public class PurchaseEntriesFragment extends BaseHomeFragment implements BackStackMonitor {

    private static final String ARG_OFFER = ".offer";
    private static final String ARG_CARD = ".storedCard";
    private static final String ARG_PAYPAL = ".paypal";
    private static final String ARG_TOURNAMENT = ".currentEntries";
    private static final String TAG = ".confirmPurchasingTicket";

    private static final int MAX_ZIP_CDOE_LENGTH = 10;

    private Tournament.LiveEvent.TicketOffer offer;
    private Tournament.LiveEvent currentLiveEvent;
    private Tournament tournament;
    private ViewHolder creditCardViewHolder;
    private boolean creditCardInputShown;
    private String creditCardNumber;

    private PurchaseEntries purchaseEntries;
    private Store.StoredCard storedCard;
    private Store.PayPal payPal;
    private User user;

    private ViewGroup depositTypeButtons;
    private ViewGroup creditStoredGroup;
    private ViewGroup creditInputGroup;
    private Button submitButton;

    /**
     * The card is stored only when non-null, while offer, tournament and payPal are always put.
     * onCreate later dereferences tournament and payPal, so those two must not be null.
     */
    public static PurchaseEntriesFragment newInstance(Tournament.LiveEvent.TicketOffer offer,
                                                      Store.StoredCard storedCard, Tournament tournament, Store.PayPal payPal) {
        PurchaseEntriesFragment frag = new PurchaseEntriesFragment();
        Bundle args = new Bundle();
        // The Bundle is attached before it is filled; the puts still reach the fragment because
        // the same Bundle object is held.
        frag.setArguments(args);
        args.putParcelable(ARG_OFFER, offer);
        if (storedCard != null) {
            args.putParcelable(ARG_CARD, storedCard);
        }
        args.putParcelable(ARG_TOURNAMENT, tournament);
        args.putParcelable(ARG_PAYPAL, payPal);
        return frag;
    }

    public PurchaseEntriesFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every value read here is needed by onCreateView, which runs after onCreate.
        user = LanravoUserPreferences.instance(getActivity()).getUser();
        offer = getArguments().getParcelable(ARG_OFFER);
        storedCard = getArguments().getParcelable(ARG_CARD);
        payPal = getArguments().getParcelable(ARG_PAYPAL);
        tournament = getArguments().getParcelable(ARG_TOURNAMENT);
        // The live event is cached because onCreateView adds its entry count to the offer's.
        currentLiveEvent = tournament.getLiveEvent();
        // The PayPal service started here is stopped in onDestroy with an intent built by the same
        // getServiceIntent call.
        getActivity().startService(payPal.getServiceIntent(getActivity()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().stopService(payPal.getServiceIntent(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_purchase_entries, container, false);

        TextView offer_name = byId(view, R.id.tier_name);
        TextView amount_cash = byId(view, R.id.amount);
        TextView entries = byId(view, R.id.entries);

        offer_name.setText(offer.getTitle());
        amount_cash.setText(String.valueOf(offer.getAmount()));
        entries.setText(String.valueOf(offer.getEntries()));

        TextView purchaseAmount = byId(view, R.id.skz_current_purchase_amount);
        TextView entriesToBuy = byId(view, R.id.entries_to_buy);
        TextView entriesTotalNumber = byId(view, R.id.skz_entries_total_num);

        // Shows the amount with two decimals, so an amount of 5.0 displays as "$5.00".
        purchaseAmount.setText(FontManager.cashSpan(getActivity(), String.format("$%.2f", offer.getAmount())));
        entriesToBuy.setText(String.valueOf(offer.getEntries()));
        // The running total is the event's current entries plus the offer's entries; for example,
        // 20 existing entries and an offer of 5 show 25.
        entriesTotalNumber.setText(String.valueOf(currentLiveEvent.getEntries() + offer.getEntries()));

        depositTypeButtons = byId(view, R.id.skz_deposit_type_buttons);
        creditStoredGroup = byId(view, R.id.skz_credit_card_stored_group);
        creditInputGroup = byId(view, R.id.skz_credit_card_input_group);
        // Must run after creditInputGroup is looked up, because the ViewHolder finds its fields
        // inside that group.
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
                // Going through Float.toString keeps the decimal digits the user sees; for
                // example, 9.99f becomes the BigDecimal 9.99 instead of the longer binary
                // expansion of the float.
                BigDecimal amount = new BigDecimal(Float.toString(offer.getAmount()));
                PayPalPayment payment =
                        new PayPalPayment(amount, "USD", "deposit", "sale");
                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                intent.putExtra("com.paypal.android.sdk.paypalConfiguration", payPal.getConfiguration());
                intent.putExtra("com.paypal.android.sdk.payment", payment);
                // The PayPal result comes back through onActivityResult, which does not check this
                // request code.
                startActivityForResult(intent, 0);
            }
        });

        // Must be assigned before the stored-card branch below, because completeCreditCardInput
        // enables this button and attaches the submit listener to it.
        submitButton = byId(view, R.id.skz_btn_deposit_submit);

        // A valid stored card skips manual entry entirely: the stored-card summary and an enabled
        // submit button are shown at once.
        if (storedCard != null && storedCard.isValid()) {
            completeCreditCardInput(PurchaseEntries.createCreditDepositUsingStoredInfo(offer.getId()));
        }

        return view;
    }

    private void setupCreditCardInput() {
        // The holder is created once per view, and every listener below closes over its fields.
        creditCardViewHolder = new ViewHolder(creditInputGroup);
        final EditText ccInput = creditCardViewHolder.ccInput;
        final EditText zipInput = creditCardViewHolder.zipInput;
        final EditText cvvInput = creditCardViewHolder.cvvInput;
        final EditText expInput = creditCardViewHolder.expInput;
        final CheckBox saveInfo = creditCardViewHolder.saveInfo;

        ccInput.addTextChangedListener(new ViewUtils.TextChangedListener() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length and cursor are captured before the spaces are removed, so the cursor
                // can be put back relative to the formatted text.
                int origLen = s.length();
                int selected = ccInput.getSelectionEnd();
                Timber.d("original length: %d, selection end: %d", origLen, selected);
                String number = s.toString().replace(" ", "");
                // All three tests must pass: a known prefix, at least 16 digits and a Luhn
                // checksum. Otherwise the text is only regrouped into blocks of four.
                if (checkCreditCardType(number) && (number.length() >= 16) && checkValidCreditCard(number)) {
                    // Card number complete; move on to the remaining inputs
                    showAdditionalCreditCardInputs();
                } else {
                    int l = number.length();
                    // Numbers of three digits or fewer need no separator and are left as typed.
                    if (l > 3) {
                        StringBuilder bldr = new StringBuilder();
                        for (int i = 0; i < l; i++) {
                            // Inserts a space before every fourth digit; for example, "12345678"
                            // becomes "1234 5678".
                            if (i > 0 && i % 4 == 0) {
                                bldr.append(" ");
                            }
                            bldr.append(number.substring(i, i + 1));
                        }

                        // The listener is detached while the text is replaced, so setText does not
                        // call onTextChanged again on its own output.
                        ccInput.removeTextChangedListener(this);
                        ccInput.setText(bldr);
                        // A cursor that was at the end stays at the end. Otherwise it moves one
                        // place forward when its index is a multiple of 5, and fixCursorPosition
                        // then keeps it from resting just after a space.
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

            private boolean checkCreditCardType(String aNumber) {
                // A 4-digit value while creditCardNumber is set is the last-four text that
                // showAdditionalCreditCardInputs puts back. Rejecting it stops that text from
                // re-triggering the second stage.
                if (aNumber == null || (aNumber.length() == 4 && creditCardNumber != null)) {
                    return false;
                }

                boolean ret = false;
                ImageView logo = byId(creditInputGroup, R.id.skz_credit_card_logo);
                // A leading 4 shows the Visa logo. A leading 5 needs a second digit from 1 to 5,
                // so "5" alone or "56…" clears the logo and returns false.
                if (aNumber.startsWith("4")) {
                    logo.setImageResource(R.drawable.ic_visa_logo_card);
                    ret = true;
                } else if (aNumber.startsWith("5") && aNumber.length() > 1) {
                    String digit2 = aNumber.substring(1, 2);
                    int num2 = Integer.parseInt(digit2);
                    if (num2 > 0 && num2 < 6) {
                        ret = true;
                        logo.setImageResource(R.drawable.ic_mastercard_logo_card);
                    }
                }
                if (!ret) {
                    logo.setImageDrawable(null);
                }
                return ret;
            }

            // Applies the Luhn checksum from the rightmost digit, doubling every second digit and
            // subtracting 9 from any result above 9. For example, "18" gives 8 plus 1 doubled to
            // 2, a sum of 10, so it passes.
            private boolean checkValidCreditCard(String aNumber) {
                int sum = 0;
                boolean doubled = false;
                for (int i = aNumber.length() - 1; i >= 0; i--) {
                    char c = aNumber.charAt(i);
                    // Non-digit characters are skipped and do not flip the doubling state.
                    if (Character.isDigit(c)) {
                        String digit = aNumber.substring(i, i + 1);
                        int d = Integer.parseInt(digit);
                        if (doubled) {
                            d *= 2;
                            if (d > 9) {
                                d -= 9;
                            }
                        }
                        sum += d;
                        doubled = !doubled; // switch each time
                    }
                }

                return (sum % 10) == 0;
            }
        });
        // A tap can drop the cursor just after a group space; this moves it back before the space.
        ccInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixCursorPosition(ccInput, " ");
            }
        });
        expInput.addTextChangedListener(new ViewUtils.TextChangedListener() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The slash is removed before counting, so "12/34" counts as 4 characters and
                // moves focus to the CVV field.
                String chars = s.toString().replace("/", "");
                if (chars.length() == 4) {
                    cvvInput.requestFocus();
                } else if (chars.length() == 2) {
                    expInput.removeTextChangedListener(this);
                    expInput.setText(chars + "/");
                    expInput.setSelection(3); // two digits plus the slash
                    expInput.addTextChangedListener(this);
                }
            }
        });
        expInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixCursorPosition(expInput, "/");
            }
        });
        cvvInput.addTextChangedListener(new ViewUtils.TextChangedListener() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exactly three CVV characters move focus on to the zip field.
                if (s.length() == 3) {
                    zipInput.requestFocus();
                }
            }
        });
        zipInput.addTextChangedListener(new ViewUtils.TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Reaching MAX_ZIP_CDOE_LENGTH characters finishes entry; shorter zips finish
                // through the keyboard action below.
                if (charSequence.length() == MAX_ZIP_CDOE_LENGTH) {
                    finishInput();
                }
            }
        });
        zipInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (TextInputUtil.isTextInputFinished(actionId, event)) {
                    finishInput();
                }
                // Returning false leaves the editor action to the default handling as well.
                return false;
            }
        });
    }

    /**
     * Builds a PurchaseEntries from the card number saved in showAdditionalCreditCardInputs and
     * the three second-stage fields, then shows the stored summary.
     */
    private void finishInput() {
        EditText zipInput = creditCardViewHolder.zipInput;
        EditText cvvInput = creditCardViewHolder.cvvInput;
        EditText expInput = creditCardViewHolder.expInput;
        CheckBox saveInfo = creditCardViewHolder.saveInfo;

        // The expiry is sent without its slash; for example, "12/25" is sent as "1225".
        String exp = expInput.getText().toString().replace("/", "");
        String cvv = cvvInput.getText().toString();
        String zip = zipInput.getText().toString();
        completeCreditCardInput(PurchaseEntries.createPurchaseEntries(
                offer.getId(), creditCardNumber, cvv, exp, zip,
                saveInfo.isChecked(), false));
    }

    /**
     * Only acts when there is no selected range. If the character just before the cursor is the
     * separator, the cursor moves back one place. For example, in "1234 5" with the cursor at 5,
     * after the space, it moves to 4. Positions of 3 or less are left alone.
     */
    private void fixCursorPosition(EditText aTextView, String aBadChar) {
        int start = aTextView.getSelectionStart();
        int end = aTextView.getSelectionEnd();
        if (end == start) {
            String val = aTextView.getText().toString();
            if ((end > 3) && aBadChar.equals(val.substring(end - 1, end))) {
                aTextView.setSelection(end - 1, end - 1);
            }
        }
    }

    /**
     * The first call clears any earlier entry and shows the input group. A later call, while the
     * group is still shown, puts the saved card number back into the field.
     */
    private void showCreditCardInput() {
        if (!creditCardInputShown) {
            creditCardNumber = null;
            creditCardViewHolder.resetFields();
            creditInputGroup.setVisibility(View.VISIBLE);
            creditCardInputShown = true;
        } else {
            // Show the last entered card number
            creditCardViewHolder.ccInput.setText(creditCardNumber);
        }
        // Focus passes to the spacer before the card field, then a click and the keyboard bring
        // the card field into editing.
        creditCardViewHolder.spacer.requestFocus();
        creditCardViewHolder.ccInput.requestFocus();
        creditCardViewHolder.ccInput.performClick();
        ViewUtils.showKeyboard(creditCardViewHolder.ccInput);
    }

    private void showAdditionalCreditCardInputs() {
        String lastFour;
        // The full number must be read before the field is overwritten with the last four digits.
        // It is kept in creditCardNumber for finishInput.
        creditCardNumber = creditCardViewHolder.getCreditCardNumber();
        lastFour = creditCardNumber.substring(
                creditCardNumber.length() - 4, creditCardNumber.length());
        creditCardViewHolder.ccInput.setText(lastFour);
        // The card field is disabled once the number is accepted; resetFields re-enables it on a
        // new entry.
        creditCardViewHolder.ccInput.setEnabled(false);
        creditCardViewHolder.spacer.setVisibility(View.VISIBLE);
        creditCardViewHolder.expInput.setVisibility(View.VISIBLE);
        creditCardViewHolder.cvvInput.setVisibility(View.VISIBLE);
        creditCardViewHolder.zipInput.setVisibility(View.VISIBLE);

        creditCardViewHolder.expInput.requestFocus();
        creditCardViewHolder.expInput.performClick();
        ViewUtils.showKeyboard(creditCardViewHolder.expInput);
    }

    /**
     * Shared end point for the stored-card path and for finishInput. It records the purchase to
     * submit, swaps the input group for the stored-card summary and arms the submit button.
     */
    private void completeCreditCardInput(PurchaseEntries purchaseEntries) {
        this.purchaseEntries = purchaseEntries;
        ViewUtils.hideKeyboard(creditInputGroup);
        creditInputGroup.setVisibility(View.GONE);
        // Clearing the flag makes the next showCreditCardInput start a fresh entry, and makes back
        // leave the screen.
        creditCardInputShown = false;

        creditStoredGroup.setVisibility(View.VISIBLE);
        depositTypeButtons.setVisibility(View.GONE);

        ImageView logo;
        String last4;
        TextView storedNumber = byId(creditStoredGroup, R.id.skz_credit_card_stored_last4);
        // A typed card number takes priority for the summary. Without one, the stored card's last
        // four are shown.
        if (this.purchaseEntries.getCard_number() != null) {
            // Only a leading 4 or 5 sets a logo. Any other prefix leaves the logo as it was.
            if (this.purchaseEntries.getCard_number().startsWith("4")) {
                logo = byId(creditStoredGroup, R.id.skz_credit_card_stored_logo);
                logo.setImageResource(R.drawable.ic_visa_logo_card);
            } else if (this.purchaseEntries.getCard_number().startsWith("5")) {
                logo = byId(creditStoredGroup, R.id.skz_credit_card_stored_logo);
                logo.setImageResource(R.drawable.ic_mastercard_logo_card);
            }
            last4 = this.purchaseEntries.getCard_number().substring(
                    this.purchaseEntries.getCard_number().length() - 4);
            storedNumber.setText(getString(R.string.skz_credit_card_stored_last4_fmt, last4));
        } else if (storedCard != null) {
            storedNumber.setText(getString(R.string.skz_credit_card_stored_last4_fmt, storedCard.getLastFour()));
        }

        // "Enter new" returns to the deposit choice and disables submit, so nothing is sent until
        // a new entry completes.
        byIdWithClick(creditStoredGroup, R.id.skz_credit_card_enter_new, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creditStoredGroup.setVisibility(View.GONE);
                depositTypeButtons.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);
                submitButton.setOnClickListener(null);
            }
        });

        submitButton.setEnabled(true);
        submitButton.setOnClickListener(mSubmitClickListener);

        Timber.d("Ticket Offer: %s", this.purchaseEntries.getLive_event_ticket_offer());
        if (storedCard == null) {
            Timber.d("CC: %s %s/%s %s",
                    storedNumber.getText(),
                    this.purchaseEntries.getExp_month(),
                    this.purchaseEntries.getExp_year(),
                    this.purchaseEntries.getZip());
        } else {
            Timber.d("CC: %s %s", storedNumber.getText(), storedCard.getZip());
        }
    }

    /**
     * Created with the fragment, so onActivityResult can call it directly. It ignores its View
     * argument, which is why passing null works.
     */
    private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showProgressModal();
            // Sends whichever PurchaseEntries was stored last: stored card, typed card or PayPal.
            ApiTransactions.getInstance(getActivity()).payment().purchaseTickets(
                    user.getId(), purchaseEntries, getPurchaseEntriesCallback());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A paid PayPal result buys the offer with its payment id, as a card purchase is sent.
        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            if (confirm != null) {
                purchaseEntries = PurchaseEntries.createPayPalPurchaseEntries(offer.getId(),
                        confirm.getProofOfPayment().getPaymentId());
                // Submits at once with the PayPal payment id, without waiting for the submit
                // button.
                mSubmitClickListener.onClick(null);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // While card input is open, back only closes it; otherwise the fragment is popped from the
        // back stack.
        if (creditCardInputShown) {
            ViewUtils.hideKeyboard(creditInputGroup);
            creditInputGroup.setVisibility(View.GONE);
            creditCardInputShown = false;
        } else {
            getFragmentManager().popBackStack();
        }
        return true;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_fragment_purchase_entries);
    }

    private Callback<PurchaseEntriesResponse> getPurchaseEntriesCallback() {
        return new Callback<PurchaseEntriesResponse>() {
            // The activity is captured when the callback is built, so success can check that it is
            // still present before touching fragments.
            final FragmentActivity activity = getActivity();

            @Override
            public void success(PurchaseEntriesResponse purchaseEntriesResponse, Response response) {
                hideProgressModal();

                // The response is applied only while the fragment is still attached. A response
                // that arrives after leaving the screen is dropped, apart from hiding the progress
                // modal.
                if (activity != null && isAdded()) {
                    // The live event's entry count is replaced with the remaining entries from the
                    // server before the confirm screen receives the tournament.
                    tournament.getLiveEvent().setEntries(purchaseEntriesResponse.getEntriesRemaining());
                    Fragment fragment = PurchaseEntriesConfirmFragment.newInstance(
                            offer, tournament, purchaseEntriesResponse);

                    // The confirm fragment replaces this one under the back-stack name TAG.
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contents_container, fragment, "confirm")
                            .addToBackStack(TAG)
                            .commit();

                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The progress modal is hidden on failure as well as on success, so the screen
                // never stays blocked.
                hideProgressModal();
                placeholderToast("Failed joining game after purchasing tickets!");

            }
        };
    }

    /**
     * Finds the card-entry fields inside the input group once, so the listeners and helpers share
     * the same views.
     */
    private static class ViewHolder {
        final View spacer;
        final EditText ccInput;
        final EditText zipInput;
        final EditText cvvInput;
        final EditText expInput;
        final CheckBox saveInfo;

        public ViewHolder(View aView) {
            spacer = ViewUtils.byId(aView, R.id.skz_credit_card_spacer);
            ccInput = ViewUtils.byId(aView, R.id.skz_credit_card_input);
            zipInput = ViewUtils.byId(aView, R.id.skz_credit_card_zip);
            cvvInput = ViewUtils.byId(aView, R.id.skz_credit_card_cvv);
            expInput = ViewUtils.byId(aView, R.id.skz_credit_card_expire);
            saveInfo = ViewUtils.byId(aView, R.id.skz_credit_card_save_info);
        }

        /**
         * Returns the form to its first stage: all text is cleared, save info is checked by
         * default, the second-stage fields are hidden and the number field is editable again.
         */
        public void resetFields() {
            ccInput.setText(null);
            zipInput.setText(null);
            cvvInput.setText(null);
            expInput.setText(null);
            saveInfo.setChecked(true);

            zipInput.setVisibility(View.GONE);
            cvvInput.setVisibility(View.GONE);
            expInput.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);
            ccInput.setEnabled(true);
        }

        public String getCreditCardNumber() {
            // Strips the group spaces, so "4111 1111" is returned as "41111111".
            return ccInput.getText().toString().replace(" ", "");
        }
    }
}
