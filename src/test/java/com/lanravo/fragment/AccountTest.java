/*
 * Robolectric tests that drive the account screens of HomeActivity and then check the result on
 * the test server. Screens are reached through the drawer, fields are filled with type, and
 * success or refusal is read from the GeneralAlertDialog message, polled with waitFor. The
 * server's state is then read back with answer, which runs one Retrofit call of UserApi and waits
 * for its single callback. Each test signs in its own player first, so the grant used by api()
 * belongs to that player.
 */
package com.lanravo.fragment;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.fragment.dialog.WithdrawConfirmationDialog;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.model.WithdrawalRequest;
import com.lanravo.userBalance.BalanceItem;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts: blokzfan changes its username (the others sign it in by email) and withdraws;
 * ZedZapper changes its password; RivalRuby edits personal info and withdrawal info, cancels a
 * withdrawal, is refused bad withdrawals and logs out.
 */
public class AccountTest extends AppTest {

    private static final String BLOKZFAN = "blokzfan@example.com";

    /** The account screen, opened from the drawer. */
    private View account(HomeActivity home) {
        // The menu button opens the drawer and menu_account picks the account item; idle() commits
        // the fragment transaction. The returned view is the container, so later lookups in it
        // search whichever fragment the container holds at that moment.
        home.findViewById(R.id.skz_home_menu).performClick();
        home.findViewById(R.id.menu_account).performClick();
        idle();
        return home.findViewById(R.id.contents_container);
    }

    private static View dialogView(HomeActivity home, Class<? extends DialogFragment> type) {
        // The dialog's fields live in its own window rather than the activity's view tree, so they
        // are found under the dialog window's decor view; the assertion names the missing dialog
        // class.
        DialogFragment dialog = (DialogFragment) fragment(home, type);
        assertNotNull(type.getSimpleName() + " not shown", dialog);
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static String alert(HomeActivity home) {
        // Gives null while no alert is present or its dialog is not yet created, so conditions
        // like expected.equals(alert(home)) keep polling instead of throwing.
        DialogFragment alert = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        return alert == null || alert.getDialog() == null ? null
                : text(alert.getDialog().getWindow().getDecorView(), R.id.skz_error_text);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        // idle() runs any work the text change posts to the main looper before the next click.
        idle();
    }

    /** Runs an asynchronous call of the app's API and gives its answer, or the error. */
    private interface Call<T> {
        void run(Callback<T> cb);
    }

    /**
     * Whichever callback runs puts the body or the RetrofitError into one slot, and the caller
     * casts the result or tests it with instanceof. A success with a null body leaves the slot
     * empty, so the wait goes on.
     */
    private static <T> Object answer(Call<T> call) throws Exception {
        final Object[] answer = new Object[1];
        call.run(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                answer[0] = t;
            }

            @Override
            public void failure(RetrofitError error) {
                answer[0] = error;
            }
        });
        waitFor("answer", () -> answer[0] != null);
        return answer[0];
    }

    private UserApi api() {
        // Fetched on each use, so it works with whatever grant is stored at that moment.
        return ApiClient.getInstance(app).user();
    }

    @Test
    public void usernameIsSetOnTheServerOnceOnly() throws Exception {
        final User user = signIn(BLOKZFAN, "blokz123");
        HomeActivity home = home();
        View account = account(home);
        account.findViewById(R.id.my_account_username).performClick();
        idle();
        View dialog = dialogView(home, UpdateUsernameDialog.class);
        // An empty name is refused locally with a toast; the dialog stays open, so the same view
        // is reused for the valid name.
        type(dialog, R.id.username, "");
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(app.getString(R.string.skz_username_length_null), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.username, "BlokzKing");
        dialog.findViewById(R.id.confirm).performClick();
        waitFor("username", () -> app.getString(R.string.skz_username_update_successful).equals(alert(home)));
        assertEquals("BlokzKing", api().getUser().getUsername());
        // Once set, the username row is hidden, so the screen offers no second change.
        assertEquals(View.GONE, account.findViewById(R.id.my_account_username).getVisibility());

        final UserApi.UserPatch again = new UserApi.UserPatch();
        again.username = "BlokzQueen";
        // T cannot be inferred from the lambda, so cb is a Callback<Object>; the cast through the
        // raw Callback turns it into the Callback<User> that updateUser takes. The second change
        // must fail with a RetrofitError and leave the name BlokzKing.
        assertTrue(answer(cb -> api().updateUser(user.getId(), again, (Callback<User>) (Callback) cb)) instanceof RetrofitError);
        assertEquals("BlokzKing", api().getUser().getUsername());
    }

    @Test
    public void passwordOfSixCharactersIsSetAndAShorterOneRefused() throws Exception {
        signIn("ZedZapper", "zed12345");
        HomeActivity home = home();
        account(home).findViewById(R.id.my_account_password).performClick();
        idle();
        View dialog = dialogView(home, UpdatePasswordDialog.class);
        type(dialog, R.id.current_password, "zed12345");
        // "short" has five characters, so the update is refused with the skz_password_too_short
        // alert and the dialog stays for the next attempt.
        type(dialog, R.id.updated_password, "short");
        dialog.findViewById(R.id.update).performClick();
        idle();
        assertEquals(app.getString(R.string.skz_password_too_short), alert(home));

        type(dialog, R.id.updated_password, "zapper6");
        dialog.findViewById(R.id.update).performClick();
        waitFor("password", () -> app.getString(R.string.skz_updated_password).equals(alert(home)));
        // Signing in with the new password checks that the server now holds it.
        signIn("ZedZapper", "zapper6");
    }

    @Test
    public void personalInfoIsSavedOnTheServer() throws Exception {
        final User user = signIn("RivalRuby", "rival123");
        HomeActivity home = home();
        account(home).findViewById(R.id.my_account_info).performClick();
        idle();
        final View info = home.findViewById(R.id.contents_container);
        // Typing waits until the server's data has filled the form, shown by the email, so a late
        // load cannot overwrite the typed fields.
        waitFor("loaded", () -> "ruby@example.com".equals(text(info, R.id.email)));
        type(info, R.id.first, "Ruby");
        type(info, R.id.last, "Rival");
        type(info, R.id.street, "2 Oak Ave");
        type(info, R.id.city, "Portland");
        type(info, R.id.state, "OR");
        type(info, R.id.post, "97201");
        info.findViewById(R.id.update_personal_info).performClick();
        waitFor("saved", () -> app.getString(R.string.skz_update_successful).equals(alert(home)));

        UserPersonalInfo saved = (UserPersonalInfo) answer(cb -> api().getUserPersonalInfo(user.getId(), (Callback<UserPersonalInfo>) (Callback) cb));
        assertEquals("Ruby", saved.getFirstName());
        assertEquals("Portland", saved.getShippingAddress().getCity());
        assertEquals("97201", saved.getShippingAddress().getZip());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Takes the eventType of each BalanceItem in adapter order; while the adapter is null the
        // result is empty, so polling before the load gives [] rather than throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((BalanceItem) list.getAdapter().getItem(i)).eventType);
        }
        return rows;
    }

    private List<String> serverRows(String userId, String category) throws Exception {
        List<String> rows = new ArrayList<>();
        // Asks for up to 50 transactions from offset "0" in the category; List.equals then
        // requires the screen to show the same rows in the same order.
        for (Transaction t : (Transaction[]) answer(cb -> api().getTransactions(userId, 50, "0", category, (Callback<Transaction[]>) (Callback) cb))) {
            rows.add(t.getBalanceItem().eventType);
        }
        return rows;
    }

    @Test
    public void balanceHistoryListsTheServersTransactionsByCategory() throws Exception {
        User user = signIn(BLOKZFAN, "blokz123");
        HomeActivity home = home();
        account(home).findViewById(R.id.my_account_balance).performClick();
        idle();
        final ListView list = (ListView) home.findViewById(R.id.balanceListView);
        final List<String> all = serverRows(user.getId(), "ALL");
        waitFor("history", () -> rows(list).equals(all));
        // The list is laid out, on the next frame, before the player picks a category.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Spinner categories = (Spinner) home.findViewById(R.id.spinnerTransactions);
        // Position 2 must be the "Z" category; setSelection with false selects it without
        // animating.
        assertEquals("Z", categories.getItemAtPosition(2));
        categories.setSelection(2, false);
        final List<String> z = serverRows(user.getId(), "Z");
        // The Z list must be shorter than the full one, so the wait below cannot pass on an
        // unchanged list.
        assertTrue(z.size() < all.size());
        // The spinner reports a new selection when it is laid out, on the next frame.
        waitFor("Z history", () -> {
            // Each poll advances the main looper 20 ms so the pending layout frame runs and the
            // spinner's new selection reaches the list.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return rows(list).equals(z);
        });
    }

    @Test
    public void withdrawalWithinTheFundsReachesTheServerAndLowersTheBalance() throws Exception {
        final User user = signIn(BLOKZFAN, "blokz123");
        HomeActivity home = home();
        account(home).findViewById(R.id.my_account_withdraw).performClick();
        // The cash-out fragment appears asynchronously after the withdraw item is tapped, so the
        // test waits for it before typing.
        waitFor("cash out", () -> fragment(home, WithdrawalCashOutFragment.class) != null);
        idle();
        View cashOut = home.findViewById(R.id.contents_container);
        type(cashOut, R.id.skz_withdrawal_withdrawal_amount, "10");
        cashOut.findViewById(R.id.skz_withdrawal_next).performClick();
        idle();
        // The personal-info form is prefilled from the server, so the wait includes the stored
        // city "Springfield" before confirming.
        waitFor("personal info", () -> fragment(home, WithdrawalPersonalInfoFragment.class) != null
                && "Springfield".equals(text(home.findViewById(R.id.contents_container), R.id.city)));
        home.findViewById(R.id.skz_withdrawal_confirm).performClick();
        idle();
        Fragment complete = fragment(home, WithdrawalCompleteFragment.class);
        assertNotNull(complete);
        // The amount of 10 is shown with two decimals as "10.00".
        assertEquals("10.00", text(complete.getView(), R.id.skz_withdrawal_withdrawal_amount));
        complete.getView().findViewById(R.id.skz_withdrawal_next).performClick();
        idle();
        // blokzfan holds bonus cash, which the withdrawal would lose: confirmed in the dialog.
        // A quick second tap, before the server answers, sends nothing more.
        View confirm = dialogView(home, WithdrawConfirmationDialog.class).findViewById(R.id.confirm);
        for (int tap = 0; tap < 2; tap++) {
            // A DOWN then UP inside the button's bounds makes the view click through its touch
            // handling, as a real tap would; idle() after each tap lets the first one's work start
            // before the second arrives.
            confirm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            confirm.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            idle();
        }
        waitFor("sent", () -> app.getString(R.string.skz_user_balance_withdrawal_successful).equals(alert(home)));

        // The balance must drop by exactly 10, for example from 50.00 to 40.00; the 0.001 delta
        // absorbs double rounding.
        assertEquals(user.getCashBalance() - 10, api().getUser().getCashBalance(), 0.001);
        WithdrawalRequest[] pending = (WithdrawalRequest[]) answer(cb -> api().getWithdrawalRequests(user.getId(), (Callback<WithdrawalRequest[]>) (Callback) cb));
        // Exactly one pending request shows that the second tap sent nothing.
        assertEquals(1, pending.length);
        // The locally stored user is updated after the server answers, so the test polls for the
        // lowered balance.
        waitFor("stored user", () -> LanravoUserPreferences.instance(app).getUser().getCashBalance() == user.getCashBalance() - 10);
    }

    @Test
    public void badWithdrawalsAreRefused() throws Exception {
        signIn("RivalRuby", "rival123");
        HomeActivity home = home();
        account(home).findViewById(R.id.my_account_withdraw).performClick();
        waitFor("cash out", () -> fragment(home, WithdrawalCashOutFragment.class) != null);
        idle();
        View cashOut = home.findViewById(R.id.contents_container);
        // An amount of 1 is refused with this alert, and the flow stays on cash out.
        type(cashOut, R.id.skz_withdrawal_withdrawal_amount, "1");
        cashOut.findViewById(R.id.skz_withdrawal_next).performClick();
        idle();
        assertEquals("You cannot withdraw that amount", alert(home));
        assertNull(fragment(home, WithdrawalPersonalInfoFragment.class));

        type(cashOut, R.id.skz_withdrawal_withdrawal_amount, "15");
        cashOut.findViewById(R.id.skz_withdrawal_next).performClick();
        // The test also waits for the progress modal to go, so the fields are typed after the form
        // has loaded and cannot be overwritten by it.
        waitFor("personal info", () -> fragment(home, WithdrawalPersonalInfoFragment.class) != null
                && !ProgressShown.in(home));
        View info = home.findViewById(R.id.contents_container);
        type(info, R.id.first, "Ruby");
        type(info, R.id.last, "Rival");
        type(info, R.id.phone, "5555550101");
        type(info, R.id.street, "2 Oak Ave");
        // An empty city makes the confirm show skz_withdrawal_city_error, and the flow does not
        // reach WithdrawalCompleteFragment.
        type(info, R.id.city, "");
        type(info, R.id.state, "OR");
        type(info, R.id.zipcode, "97201");
        info.findViewById(R.id.skz_withdrawal_confirm).performClick();
        idle();
        assertEquals(app.getString(R.string.skz_withdrawal_city_error), alert(home));
        assertNull(fragment(home, WithdrawalCompleteFragment.class));
    }

    @Test
    public void changedWithdrawalInfoIsSavedOnceConfirmed() throws Exception {
        final User user = signIn("RivalRuby", "rival123");
        HomeActivity home = home();
        account(home).findViewById(R.id.my_account_withdraw).performClick();
        waitFor("cash out", () -> fragment(home, WithdrawalCashOutFragment.class) != null);
        idle();
        View cashOut = home.findViewById(R.id.contents_container);
        type(cashOut, R.id.skz_withdrawal_withdrawal_amount, "15");
        cashOut.findViewById(R.id.skz_withdrawal_next).performClick();
        waitFor("personal info", () -> fragment(home, WithdrawalPersonalInfoFragment.class) != null
                && !ProgressShown.in(home));
        View info = home.findViewById(R.id.contents_container);
        type(info, R.id.first, "Ruby");
        type(info, R.id.last, "Rival");
        type(info, R.id.phone, "5555550101");
        // This address differs from the stored one, so confirming shows the
        // WithdrawalInfoChangedDialog; its positive button accepts the change before the flow
        // continues.
        type(info, R.id.street, "3 Elm St");
        type(info, R.id.city, "Salem");
        type(info, R.id.state, "OR");
        type(info, R.id.zipcode, "97301");
        info.findViewById(R.id.skz_withdrawal_confirm).performClick();
        idle();
        ((android.app.AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("WithdrawalInfoChangedDialog")).getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("complete", () -> fragment(home, WithdrawalCompleteFragment.class) != null);

        // The server must now hold the new city and phone number.
        UserPersonalInfo saved = (UserPersonalInfo) answer(cb -> api().getUserPersonalInfo(user.getId(), (Callback<UserPersonalInfo>) (Callback) cb));
        assertEquals("Salem", saved.getShippingAddress().getCity());
        assertEquals("5555550101", saved.getPhoneNumber());
    }

    @Test
    public void pendingWithdrawalCanBeCancelled() throws Exception {
        final User user = signIn("RivalRuby", "rival123");
        // A 5.0 withdrawal is created directly through the payment API under the key
        // "cancel-test", which lowers the server balance by 5 before the screen is opened.
        final Transaction withdrawal = Transaction.createWithdrawalTransaction(5.0, null);
        answer(cb -> ApiTransactions.getInstance(app).payment().createNewTransaction(user.getId(), "cancel-test", withdrawal,
                (Callback<Transaction[]>) (Callback) cb));
        assertEquals(user.getCashBalance() - 5, api().getUser().getCashBalance(), 0.001);

        HomeActivity home = home();
        account(home).findViewById(R.id.my_account_withdraw).performClick();
        // With a pending request, the withdraw item opens CancelWithdrawalFragment, a dialog,
        // instead of cash out; cancelling moves on to cash out.
        waitFor("pending", () -> fragment(home, CancelWithdrawalFragment.class) != null);
        idle();
        dialogView(home, CancelWithdrawalFragment.class).findViewById(R.id.skz_withdrawal_cancel_existing_withdrawal).performClick();
        waitFor("cash out", () -> fragment(home, WithdrawalCashOutFragment.class) != null);

        WithdrawalRequest[] pending = (WithdrawalRequest[]) answer(cb -> api().getWithdrawalRequests(user.getId(), (Callback<WithdrawalRequest[]>) (Callback) cb));
        // After cancelling, no request is pending, the balance is back to its value at sign-in,
        // and the footer shows it with two decimals.
        assertEquals(0, pending.length);
        assertEquals(user.getCashBalance(), api().getUser().getCashBalance(), 0.001);
        assertEquals(String.format("%.2f", user.getCashBalance()), text(home.findViewById(R.id.drawer_layout), R.id.skz_home_footer_cash));
    }

    @Test
    public void logOutClearsTheLocalPlayerAndLeaves() throws Exception {
        signIn("RivalRuby", "rival123");
        HomeActivity home = home();
        View account = account(home);
        // The home and its drawer store the player the server sends them: those answers are in.
        Thread.sleep(500);
        idle();
        account.findViewById(R.id.my_account_logout).performClick();
        // Advancing the main looper clock by one second lets delayed work from the log-out run
        // before the stored user and the finishing state are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(LanravoUserPreferences.instance(app).getUser());
        assertTrue(home.isFinishing());
    }

    /** Whether the progress modal is up. */
    private static class ProgressShown {
        static boolean in(HomeActivity home) {
            // True while any ProgressModalDialog is among the activity's fragments, which the
            // withdrawal waits use to tell that loading has ended.
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof com.lanravo.fragment.dialog.ProgressModalDialog) {
                    return true;
                }
            }
            return false;
        }
    }
}
