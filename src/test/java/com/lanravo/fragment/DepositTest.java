/*
 * Tests the deposit flow end to end under Robolectric, through the running home activity. Each
 * test signs in a fresh guest and opens the deposit screen with one fixed offer. It then pays by
 * card form, by a stored card or through PayPal, and checks the receipt views against the cash
 * balance the API client reads back. The helpers run in order: deposit() opens the screen,
 * enterCard() fills it, and submit() waits for the receipt. Each step calls idle() so the screen
 * reacts before the next field is typed. The balance figures assume a guest starts at zero, so one
 * deposit of the offer gives 10 + 2 = 12.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.react.bridge.Arguments;
import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.util.LanravoUserPreferences;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DepositTest extends AppTest {

    /**
     * A number the card form accepts. Changing its last digit to 2 makes the form refuse it, as
     * badCardDetailsAreEachRefusedWithTheirWarning shows.
     */
    private static final String VISA = "4111111111111111";

    /**
     * Builds a map from alternating keys and values, so map("id", "2") gives {id=2}. No arguments
     * give an empty map. An odd count throws on keysAndValues[i + 1], a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Opens the deposit screen as the store tab does, with offer 2 of the seed ($10 + $2 bonus). */
    private View deposit(HomeActivity home, Object... moreArgs) {
        Map<String, Object> args = map(moreArgs);
        // The offer is put after the caller's arguments, so it always replaces any "offer" passed
        // in moreArgs. Every test therefore deposits 10 with a bonus of 2.
        args.put("offer", map("id", "2", "amount", 10.0, "bonus", 2.0));
        // Arguments.makeNativeMap turns the nested Java maps into the native map type that
        // gotoDestination takes, the same as a call from the React side.
        home.gotoDestination("Deposit", Arguments.makeNativeMap(args), null);
        idle();
        // Asserting first makes a missing fragment fail as an assertion rather than as a
        // NullPointerException on getView.
        assertNotNull(fragment(home, DepositFragment.class));
        return fragment(home, DepositFragment.class).getView();
    }

    /**
     * setText fires the field's text watchers. idle() then runs any posted work, so callers can
     * check alerts, cleared fields or visibility right after typing.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        idle();
    }

    /** Types a card's details, as far as the form accepts them. */
    private static void enterCard(View root, String number, String month, String year, String cvv, boolean save) {
        // The fields are filled in form order, because a refused number keeps the expiry fields
        // hidden and nothing after it could be typed.
        root.findViewById(R.id.skz_deposit_btn_credit_card).performClick();
        type(root, R.id.skz_credit_card_input, number);
        type(root, R.id.skz_credit_card_expire_month, month);
        type(root, R.id.skz_credit_card_expire_year, year);
        type(root, R.id.skz_credit_card_cvv, cvv);
        ((CheckBox) root.findViewById(R.id.skz_credit_card_save_info)).setChecked(save);
        type(root, R.id.skz_credit_card_zip, "60601");
        ((EditText) root.findViewById(R.id.skz_credit_card_zip)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Gives a two-digit expiry year that has not passed, with no zero padding. For example, a
     * current year of 2024 gives (2025 % 100) = "25".
     */
    private static String nextYear() {
        return String.valueOf((Calendar.getInstance().get(Calendar.YEAR) + 1) % 100);
    }

    /** Submits and waits for the receipt; gives its view. */
    private static View submit(HomeActivity home, View root) throws Exception {
        root.findViewById(R.id.skz_btn_deposit_submit).performClick();
        waitFor("receipt", () -> fragment(home, DepositConfirmFragment.class) != null
                && fragment(home, DepositConfirmFragment.class).getView() != null);
        return fragment(home, DepositConfirmFragment.class).getView();
    }

    /**
     * Returns null when no alert is shown or its dialog is not created yet. Otherwise it returns
     * the alert's error text for comparison with a string resource.
     */
    private static String alert(HomeActivity home) {
        DialogFragment alert = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        return alert == null || alert.getDialog() == null ? null
                : text(alert.getDialog().getWindow().getDecorView(), R.id.skz_error_text);
    }

    /**
     * Reads the balance through the API client's user call rather than from the saved preferences,
     * so assertions see what the server holds.
     */
    private double serverCash() {
        return ApiClient.getInstance(app).user().getUser().getCashBalance();
    }

    @Test
    public void newCardDepositRaisesTheServerBalanceAndTheReceiptShowsBoth() throws Exception {
        guest();
        HomeActivity home = home();
        View root = deposit(home);
        enterCard(root, VISA, "07", nextYear(), "123", false);
        View receipt = submit(home, root);
        // 12 is the offer's 10 plus its 2 bonus on a guest's zero balance.
        assertEquals(12.0, serverCash(), 0.001);
        assertEquals("$0.00", text(receipt, R.id.skz_deposit_confirm_balance_previous));
        assertEquals("$10.00", text(receipt, R.id.skz_deposit_confirm_deposit_amount));
        assertEquals("$2.00", text(receipt, R.id.skz_deposit_confirm_bonus_amount));
        assertEquals("$12.00", text(receipt, R.id.skz_deposit_confirm_balance_new));
        // The footer updates after the receipt appears, so it is waited for. Its text has no
        // dollar sign, unlike the receipt.
        waitFor("footer", () -> "12.00".equals(text(home.findViewById(R.id.drawer_layout), R.id.skz_home_footer_cash)));
    }

    @Test
    public void savedCardIsHeldByTheServerAndPaysTheNextDeposit() throws Exception {
        guest();
        HomeActivity home = home();
        View root = deposit(home);
        enterCard(root, VISA, "07", nextYear(), "123", true);
        submit(home, root);
        // Waiting until the locally saved user shows 12 means the second screen starts from the
        // new balance, and the receipt's previous balance reads $12.00.
        waitFor("user refreshed", () -> LanravoUserPreferences.instance(app).getUser().getCashBalance() == 12.0);
        home.navigateHome();
        idle();

        // The stored card comes in as an argument with last_four as a number, so no card details
        // are typed before submitting.
        root = deposit(home, "stored_card", map("last_four", 1111, "zip", "60601"));
        assertEquals("Card ending in 1111", text(root, R.id.skz_credit_card_stored_last4));
        View receipt = submit(home, root);
        assertEquals("$12.00", text(receipt, R.id.skz_deposit_confirm_balance_previous));
        // 24 = 12 already held + 10 + 2 bonus.
        assertEquals("$24.00", text(receipt, R.id.skz_deposit_confirm_balance_new));
        assertEquals(24.0, serverCash(), 0.001);
    }

    @Test
    public void promoCodeAddsItsBonusOnBothScreensAndTheServerOnceOnly() throws Exception {
        guest();
        HomeActivity home = home();
        // A percent code of 50 on the 10 deposit shows $5.00. The new balance is then 10 + 2 bonus
        // + 5 promo = 17.
        View root = deposit(home, "promo_code", map("code", "HALF", "amount", 50.0, "is_percent", true, "cash_amount", 50.0));
        assertEquals("Promo HALF", text(root, R.id.skz_deposit_promo_label));
        assertEquals("$5.00", text(root, R.id.skz_deposit_promo_amount));
        enterCard(root, VISA, "07", nextYear(), "123", false);
        View receipt = submit(home, root);
        assertEquals("$5.00", text(receipt, R.id.skz_deposit_promo_amount));
        assertEquals("$17.00", text(receipt, R.id.skz_deposit_confirm_balance_new));
        assertEquals(17.0, serverCash(), 0.001);

        // An unknown code, and one already spent, are refused and deposit nothing.
        for (String code : new String[]{"NOSUCHCODE", "HALF"}) {
            home.navigateHome();
            idle();
            root = deposit(home, "promo_code", map("code", code, "amount", 50.0, "is_percent", true, "cash_amount", 50.0));
            enterCard(root, VISA, "07", nextYear(), "123", false);
            root.findViewById(R.id.skz_btn_deposit_submit).performClick();
            waitFor("refusal", () -> app.getString(R.string.skz_credit_card_not_valid).equals(alert(home)));
            ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG)).dismiss();
            assertEquals(17.0, serverCash(), 0.001);
        }
    }

    @Test
    public void badCardDetailsAreEachRefusedWithTheirWarning() throws Exception {
        guest();
        HomeActivity home = home();
        View root = deposit(home);
        // Fails the Luhn check: the rest of the form never opens and nothing can be submitted.
        root.findViewById(R.id.skz_deposit_btn_credit_card).performClick();
        type(root, R.id.skz_credit_card_input, "4111111111111112");
        // The expiry month stays hidden and submit stays disabled, so a bad number cannot reach
        // the server.
        assertEquals(View.GONE, root.findViewById(R.id.skz_credit_card_expire_month).getVisibility());
        assertTrue(!root.findViewById(R.id.skz_btn_deposit_submit).isEnabled());

        type(root, R.id.skz_credit_card_input, VISA);
        // Month 13 raises the month warning and empties the field. The test then checks both.
        type(root, R.id.skz_credit_card_expire_month, "13");
        assertEquals(app.getString(R.string.skz_add_card_month_input_warning), alert(home));
        assertEquals("", text(root, R.id.skz_credit_card_expire_month));

        type(root, R.id.skz_credit_card_expire_month, "07");
        // Padded to two digits, so a current year of 2024 gives "23". That year is already past,
        // and the year field refuses it.
        String lastYear = String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) - 1) % 100);
        type(root, R.id.skz_credit_card_expire_year, lastYear);
        assertEquals(app.getString(R.string.skz_add_card_year_input_warning), alert(home));
        assertEquals("", text(root, R.id.skz_credit_card_expire_year));

        type(root, R.id.skz_credit_card_expire_year, nextYear());
        // A CVV of "000" is refused in the same way as the month and the year.
        type(root, R.id.skz_credit_card_cvv, "000");
        assertEquals(app.getString(R.string.skz_add_card_cvv_input_warning), alert(home));
        assertEquals("", text(root, R.id.skz_credit_card_cvv));
        // None of the refusals deposited anything.
        assertEquals(0.0, serverCash(), 0.001);
    }

    @Test
    public void unpaidPayPalDepositsNothing() throws Exception {
        guest();
        HomeActivity home = home();
        View root = deposit(home);
        root.findViewById(R.id.skz_deposit_btn_paypal).performClick();
        // peek leaves the started intent in the queue. The request is kept so the payment result
        // can be handed back against it.
        Intent request = shadowOf(home).peekNextStartedActivity();
        Activity paypal = follow(home, PaymentActivity.class);
        // With no test payment id set, the payment activity finishes at once without paying.
        assertTrue(paypal.isFinishing());
        // receiveResult delivers the payment activity's result code and intent to home as the
        // answer to the request, the way onActivityResult would be called.
        shadowOf(home).receiveResult(request, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        idle();
        // An unpaid answer opens no receipt and sends no deposit.
        assertNull(fragment(home, DepositConfirmFragment.class));
        assertEquals(0.0, serverCash(), 0.001);
    }

    @Test
    public void paidPayPalDepositIsSentOnceWithOneReceipt() throws Exception {
        guest();
        HomeActivity home = home();
        View root = deposit(home);
        // A test payment id makes the payment activity answer as paid. The finally block resets it
        // so later tests see unpaid answers again.
        PaymentActivity.setTestPaymentId("PAY-1");
        try {
            root.findViewById(R.id.skz_deposit_btn_paypal).performClick();
            Intent request = shadowOf(home).peekNextStartedActivity();
            Activity paypal = follow(home, PaymentActivity.class);
            shadowOf(home).receiveResult(request, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        } finally {
            PaymentActivity.setTestPaymentId(null);
        }
        waitFor("receipt", () -> fragment(home, DepositConfirmFragment.class) != null);
        // A second delivery of the answer would send the deposit again and push a second receipt.
        Thread.sleep(500);
        idle();
        assertEquals(12.0, serverCash(), 0.001);
        // Two entries: the deposit screen and one receipt.
        assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void depositorWithoutEmailIsAskedToSaveOne() throws Exception {
        guest();
        HomeActivity home = home();
        View root = deposit(home);
        enterCard(root, VISA, "07", nextYear(), "123", false);
        View receipt = submit(home, root);
        // The guest has no email, so leaving the receipt leads to the email capture screen, with
        // its deposit-specific copy shown.
        receipt.findViewById(R.id.skz_btn_deposit_confirm_okay).performClick();
        idle();
        CaptureEmailFragment capture = (CaptureEmailFragment) fragment(home, CaptureEmailFragment.class);
        assertNotNull(capture);
        assertEquals(View.VISIBLE, capture.getView().findViewById(R.id.capture_email_deposit_copy).getVisibility());
    }
}
