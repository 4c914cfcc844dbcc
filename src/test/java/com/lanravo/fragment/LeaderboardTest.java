/*
 * Tests the leagues tab and the buying of live event entries. Board tests give the server JSON
 * boards made by board(). They open the tab and read the cards back as "name winnings" strings
 * through rows(), which walks the view tree in screen order. The cases cover lock notices, detail
 * list paging, the end-of-board congratulations and the countdown text. The entry tests open the
 * offer dialog for tournament 301, pay by card or PayPal, and compare the event's entry count from
 * the API before and after.
 */
package com.lanravo.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.dialog.LeaderboardWinnersDialog;
import com.lanravo.fragment.dialog.PurchaseEntriesDialog;
import com.lanravo.leaderboard.LeaderboardAdapter;
import com.lanravo.leaderboard.SinglePlayerItem;
import com.lanravo.model.Tournament;
import com.lanravo.util.LanravoUserPreferences;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.LanravoError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leagues and live events: the leagues tab (boards from the server stand-in, set per test with
 * server.setLeaderboards), and buying entries for the live event 301.
 */
public class LeaderboardTest extends AppTest {

    @Before
    public void seedBoards() {
        // Resetting before each test keeps one test's boards from reaching the next. The first
        // test sets none and expects the seeded players.
        server.setLeaderboards(null);
    }

    /** Signs in and opens the leagues tab as the home's tab bar chooses it. */
    private HomeActivity leagues(String user, String password) throws Exception {
        signIn(user, password);
        // Marking the leaderboards as seen skips the first-visit unlocked notice. The first test
        // handles that notice by hand instead.
        LanravoUserPreferences.instance(app).setSeenLeaderboards(true);
        HomeActivity home = home();
        home.navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        return home;
    }

    private static LeaderboardFragment tab(HomeActivity home) {
        // Found by tag, so this is null once another tab replaces the leagues tab.
        return (LeaderboardFragment) home.getSupportFragmentManager().findFragmentByTag(ReactHomeFragment.LEAGUES);
    }

    /** The rows of a board card or list: "name winnings" for each player row. */
    private static List<String> rows(View root) {
        List<String> rows = new ArrayList<>();
        collect(root, rows);
        return rows;
    }

    private static void collect(View v, List<String> rows) {
        // A row is the item_background view holding a leader name. Recursion stops there, so one
        // row's texts are never read twice, and the depth-first walk keeps top-to-bottom order.
        if (v.findViewById(R.id.skz_leader_name) != null && v.getId() == R.id.item_background) {
            rows.add(text(v, R.id.skz_leader_name) + " " + text(v, R.id.skz_leader_winnings));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), rows);
            }
        }
    }

    /**
     * A board of the given size in the seed's shape; blokzfan (user 1) holds the given place, the
     * others are P1, P2, ...
     */
    private static String board(String id, String type, String state, int games, int size, int place) {
        StringBuilder players = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            players.append(i > 1 ? "," : "").append(String.format(
                    "{\"id\":\"%s%03d\",\"user_id\":\"%s\",\"name\":\"%s\",\"place\":%d,\"winnings\":%d,\"updated_at\":\"2017-05-20T10:00:00Z\"}",
                    id, i, i == place ? "1" : "u" + i, i == place ? "blokzfan" : "P" + i, i, 1000 - i));
        }
        return String.format("{\"id\":\"%s\",\"type\":\"%s\",\"state\":\"%s\",\"starts_at\":\"2017-05-01T00:00:00Z\","
                        + "\"ends_at\":\"%s\",\"prizes\":[{\"place\":1,\"amount\":50},{\"place\":2,\"amount\":25},{\"place\":3,\"amount\":10}],"
                        + "\"total_prizes\":85,\"games_to_unlock\":%d,\"locked\":%b,\"players\":[%s]}",
                id, type, state, "STARTED".equals(state) ? "2099-12-31T23:59:59Z" : "2017-05-31T23:59:59Z",
                games, games > 0, players);
    }

    @Test
    public void leaguesTabShowsBothBoardsWithThePlayersPlaceAndPrizeFormats() throws Exception {
        signIn("blokzfan", "blokz123");
        final HomeActivity home = home();
        home.navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        // The tab bar's current fragment must be the very fragment found under the leagues tag.
        assertSame(tab(home), home.mCurrentFragmentTab);
        // The first visit shows the unlocked notice; its next button shows the boards.
        waitFor("unlocked notice", () -> fragment(home, LeaderboardsUnlockedFragment.class) != null);
        ((DialogFragment) fragment(home, LeaderboardsUnlockedFragment.class)).getDialog()
                .findViewById(R.id.skz_leaderboard_unlocked_next).performClick();
        final ViewGroup cards = tab(home).getView().findViewById(R.id.skz_leaderboard_home_container);
        // Each card shows three player rows, so two loaded cards give six rows.
        waitFor("both cards", () -> cards.getChildCount() == 2 && rows(cards).size() == 6);
        View cash = cards.getChildAt(0);
        View z = cards.getChildAt(1);
        assertEquals("$85.00", text(cash, R.id.leader_header_prize));
        // The cash board's total shows as money, while the Z board's shows as a plain number.
        assertEquals("8500", text(z, R.id.leader_header_prize));
        // Players with a paying place show the amount; the others show "No prize".
        assertEquals(Arrays.asList("ZedZapper $25", "blokzfan $10", "PuzzlePro No prize"), rows(cash));
        assertEquals(Arrays.asList("RivalRuby 1000", "RowRunner No prize", "blokzfan No prize"), rows(z));

        home.navigateHomeToTab(ReactHomeFragment.Tab.HOME);
        assertTrue(home.mCurrentFragmentTab instanceof MatchStreamFragment);
        // Leaving the tab removes the leagues fragment, not just hiding it.
        assertNull(tab(home));
    }

    @Test
    public void lockedBoardShowsWhatUnlocksIt() throws Exception {
        server.setLeaderboards("[" + board("21", "CASH", "STARTED", 3, 5, 2) + "," + board("22", "Z", "STARTED", 3, 5, 2) + "]");
        final HomeActivity home = leagues("blokzfan", "blokz123");
        final View root = tab(home).getView();
        waitFor("lock", () -> root.findViewById(R.id.unlock_layer).getVisibility() == View.VISIBLE);
        // games_to_unlock of 3 gives "Play 3 more games", and the locked view shows the running
        // cash board's total in place of the boards.
        assertEquals("Play 3 more games to unlock the leaderboard!", text(root, R.id.skz_leaderboard_unlock));
        assertEquals("$85.00", text(root, R.id.skz_leaderboard_locked_total_prizes));
        assertEquals(View.GONE, root.findViewById(R.id.skz_leaderboard_home_scrollview).getVisibility());

        // A running cash board without prizes and no running Z board: the lock shows no prizes.
        server.setLeaderboards("[" + board("23", "CASH", "STARTED", 2, 5, 2).replace("\"total_prizes\":85", "\"total_prizes\":0") + "]");
        // Choosing the tab again reads the new boards from the server, which is why the view is
        // looked up afresh.
        home.navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        final View again = tab(home).getView();
        waitFor("lock", () -> "Play 2 more games to unlock the leaderboard!".equals(text(again, R.id.skz_leaderboard_unlock)));
        assertEquals(View.GONE, again.findViewById(R.id.skz_leaderboard_locked_prizes_area).getVisibility());
    }

    /** The places of the first and last player the detail list holds, as "first-last". */
    private static String places(RecyclerView list) {
        // Reads the adapter's saved state under "adapter_contents" and takes the first player's
        // place from each single-player item. A list holding places 1 to 50 gives "1-50". An empty
        // list throws at places.get(0).
        Bundle contents = new Bundle();
        ((LeaderboardAdapter) list.getAdapter()).onSaveInstanceState(contents);
        List<Integer> places = new ArrayList<>();
        for (Parcelable item : contents.getParcelableArrayList("adapter_contents")) {
            if (item instanceof SinglePlayerItem) {
                places.add(((SinglePlayerItem) item).getPlayers()[0].getPlace());
            }
        }
        return places.get(0) + "-" + places.get(places.size() - 1);
    }

    @Test
    public void detailListPagesDownAndUpAroundThePlayer() throws Exception {
        // 200 unlocked players with blokzfan at place 30, so the player is on the first page of
        // 50.
        server.setLeaderboards("[" + board("31", "CASH", "STARTED", 0, 200, 30) + "]");
        final HomeActivity home = leagues("blokzfan", "blokz123");
        final ViewGroup cards = tab(home).getView().findViewById(R.id.skz_leaderboard_home_container);
        waitFor("card", () -> cards.getChildCount() == 1 && rows(cards).size() == 3);
        cards.getChildAt(0).findViewById(R.id.leader_home_all_ranking_cash).performClick();
        idle();
        LeaderboardFragment detail = (LeaderboardFragment) home.getSupportFragmentManager().findFragmentByTag(ReactHomeFragment.LEAGUESDETAIL);
        final RecyclerView list = detail.getView().findViewById(R.id.skz_leaderboard_list);
        waitFor("first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals("1-50", places(list));
        assertTrue(rows(list).contains("blokzfan No prize"));

        list.scrollBy(0, 100000);
        // Scrolling to the bottom loads the next 50, giving 1 to 100.
        waitFor("page down", () -> "1-100".equals(places(list)));
        list.scrollBy(0, 100000);
        // A third page drops the first 50, so the list never holds more than 100 places.
        waitFor("next page down, the top dropped", () -> "51-150".equals(places(list)));
        list.scrollBy(0, -100000);
        // Scrolling back to the top loads the earlier page again and drops the bottom one.
        waitFor("page up, the bottom dropped", () -> "1-100".equals(places(list)));
    }

    @Test
    public void finishedBoardCongratulatesOnceAndShowsTheWinners() throws Exception {
        // A finished board with the player in second place, beside a running board with the player
        // in fourth place.
        server.setLeaderboards("[" + board("41", "CASH", "COMPLETED", 0, 5, 2) + "," + board("42", "CASH", "STARTED", 0, 5, 4) + "]");
        final HomeActivity home = leagues("blokzfan", "blokz123");
        waitFor("congrats", () -> fragment(home, LeaderboardCongratsFragment.class) != null);
        View congrats = fragment(home, LeaderboardCongratsFragment.class).getView();
        // Second place wins the board's second prize, 25.
        assertEquals("$25.00", text(congrats, R.id.skz_leaderboard_congrats_winnings));
        congrats.findViewById(R.id.skz_leaderboard_congrats_next).performClick();
        idle();
        LeaderboardWinnersDialog winners = (LeaderboardWinnersDialog) home.getSupportFragmentManager().findFragmentByTag("winners");
        // The winners dialog lists the top three with their prizes, found under the "winners" tag.
        assertEquals(Arrays.asList("P1 $50", "blokzfan $25", "P3 $10"), rows(winners.getDialog().getWindow().getDecorView()));
        winners.dismiss();

        // Chosen again, the tab shows the running board only.
        home.navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        final ViewGroup cards = tab(home).getView().findViewById(R.id.skz_leaderboard_home_container);
        waitFor("card", () -> cards.getChildCount() == 1 && rows(cards).size() == 3);
        // Opening the tab again shows only the running board's card, and the congratulations do
        // not return.
        assertNull(fragment(home, LeaderboardCongratsFragment.class));
    }

    @Test
    public void secondPlaceOfABoardThatPaysTheWinnerOnlyIsCongratulatedWithoutWinnings() throws Exception {
        // Dropping the second and third prizes leaves the finished board paying only first place.
        server.setLeaderboards("[" + board("43", "CASH", "COMPLETED", 0, 5, 2)
                .replace(",{\"place\":2,\"amount\":25},{\"place\":3,\"amount\":10}", "") + ","
                + board("44", "CASH", "STARTED", 0, 5, 4) + "]");
        final HomeActivity home = leagues("blokzfan", "blokz123");
        waitFor("congrats", () -> fragment(home, LeaderboardCongratsFragment.class) != null);
        View congrats = fragment(home, LeaderboardCongratsFragment.class).getView();
        // The player is still congratulated, but the winnings frame is hidden because second place
        // won nothing.
        assertEquals(View.GONE, congrats.findViewById(R.id.skz_leaderboard_congrats_winnings_frame).getVisibility());
    }

    @Test
    public void eachCardCountsDownToItsOwnBoardsEnd() throws Exception {
        // The Z board keeps its STARTED state but gets an end already past, so its card says
        // "Ended" while the cash card says "Ends".
        server.setLeaderboards("[" + board("61", "CASH", "STARTED", 0, 5, 2) + ","
                + board("62", "Z", "STARTED", 0, 5, 2).replace("2099-12-31", "2017-05-31") + "]");
        final HomeActivity home = leagues("blokzfan", "blokz123");
        final ViewGroup cards = (ViewGroup) tab(home).getView().findViewById(R.id.skz_leaderboard_home_container);
        waitFor("both cards", () -> cards.getChildCount() == 2);
        assertTrue(text(cards.getChildAt(0), R.id.skz_leaderboard_ends).startsWith("Ends "));
        assertTrue(text(cards.getChildAt(1), R.id.skz_leaderboard_ends).startsWith("Ended "));
    }

    //region Buying entries for the live event (301)

    private int entries() throws Exception {
        // The one-element array carries the asynchronous answer out of the callback. A failed
        // request fails the test rather than leaving it waiting.
        final Tournament[] t = new Tournament[1];
        ApiClient.getInstance(app).api().getTournament(301, new LanravoCallback<Tournament>((FragmentActivity) null) {
            @Override
            public void success(Tournament tournament) {
                t[0] = tournament;
            }

            @Override
            public void failure(LanravoError error) {
                fail("tournament");
            }
        });
        waitFor("tournament", () -> t[0] != null);
        // The count the server holds for tournament 301's live event is what the purchase tests
        // compare.
        return t[0].getLiveEvent().getEntries();
    }

    /** The live event's join asks for entries: the offer in the given row is chosen. */
    private PurchaseEntriesFragment purchase(final HomeActivity home, int row) throws Exception {
        WritableNativeMap args = new WritableNativeMap();
        args.putString("tournament_id", "301");
        home.gotoDestination("PurchaseEntries", args, null);
        waitFor("offers", () -> fragment(home, PurchaseEntriesDialog.class) != null);
        idle();
        Dialog offers = ((DialogFragment) fragment(home, PurchaseEntriesDialog.class)).getDialog();
        ListView tiers = (ListView) offers.findViewById(R.id.match_tiers);
        // The out-of-date offer is left out.
        assertEquals(2, tiers.getAdapter().getCount());
        assertEquals("10 entries", text(tiers.getChildAt(1), R.id.entries));
        // The row is chosen before confirming, and the confirm button opens the purchase screen
        // for that offer.
        shadowOf(tiers).performItemClick(row);
        offers.findViewById(R.id.confirm_purchase_button).performClick();
        idle();
        return (PurchaseEntriesFragment) fragment(home, PurchaseEntriesFragment.class);
    }

    @Test
    public void buyingEntriesByCardRaisesTheEntriesOnTheServer() throws Exception {
        signIn("RivalRuby", "rival123");
        int before = entries();
        final HomeActivity home = home();
        View screen = purchase(home, 1).getView();
        // The screen shows the total after purchase before anything is paid.
        assertEquals(String.valueOf(before + 10), text(screen, R.id.skz_entries_total_num));
        screen.findViewById(R.id.skz_deposit_btn_credit_card).performClick();
        ((EditText) screen.findViewById(R.id.skz_credit_card_input)).setText("4111111111111111");
        ((EditText) screen.findViewById(R.id.skz_credit_card_expire)).setText("1230");
        ((EditText) screen.findViewById(R.id.skz_credit_card_cvv)).setText("123");
        EditText zip = screen.findViewById(R.id.skz_credit_card_zip);
        zip.setText("12345");
        zip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.findViewById(R.id.skz_btn_deposit_submit).performClick();
        waitFor("confirmation", () -> fragment(home, PurchaseEntriesConfirmFragment.class) != null);
        View done = fragment(home, PurchaseEntriesConfirmFragment.class).getView();
        assertEquals(String.valueOf(before + 10), text(done, R.id.total_entries));
        // The server's count matches the confirmation, so the purchase was recorded and not only
        // shown.
        assertEquals(before + 10, entries());
    }

    /** The purchase screen has no warning of its own: a refused number just goes no further. */
    @Test
    public void cardNumberFailingTheChecksIsRefused() throws Exception {
        signIn("RivalRuby", "rival123");
        int before = entries();
        final HomeActivity home = home();
        View screen = purchase(home, 0).getView();
        screen.findViewById(R.id.skz_deposit_btn_credit_card).performClick();
        EditText number = screen.findViewById(R.id.skz_credit_card_input);
        // A wrong check digit, then a card type the screen does not take (a valid Discover number).
        for (String refused : new String[]{"4111111111111112", "6011111111111117"}) {
            number.setText(refused);
            assertEquals(refused, View.GONE, screen.findViewById(R.id.skz_credit_card_expire).getVisibility());
            assertTrue(number.isEnabled());
            assertFalse(screen.findViewById(R.id.skz_btn_deposit_submit).isEnabled());
        }
        // No refused number changed the server's count.
        assertEquals(before, entries());
    }

    @Test
    public void payPalBuysTheOfferOnlyWhenPaid() throws Exception {
        signIn("RivalRuby", "rival123");
        int before = entries();
        final HomeActivity home = home();
        purchase(home, 0).getView().findViewById(R.id.skz_deposit_btn_paypal).performClick();
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // With no test payment id the payment activity answers unpaid, so no confirmation opens
        // and the count is unchanged.
        PaymentActivity paypal = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        shadowOf(home).receiveResult(pay, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        idle();
        assertNull(fragment(home, PurchaseEntriesConfirmFragment.class));
        assertEquals(before, entries());

        // Set only around the second attempt and reset in finally, so this answer comes back paid
        // and later tests start unpaid.
        PaymentActivity.setTestPaymentId("PAY-2");
        try {
            // The purchase screen stays open after the unpaid answer, so the same screen pays the
            // second time.
            fragment(home, PurchaseEntriesFragment.class).getView().findViewById(R.id.skz_deposit_btn_paypal).performClick();
            pay = shadowOf(home).getNextStartedActivity();
            paypal = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
            shadowOf(home).receiveResult(pay, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        } finally {
            PaymentActivity.setTestPaymentId(null);
        }
        waitFor("confirmation", () -> fragment(home, PurchaseEntriesConfirmFragment.class) != null);
        // Row 0's offer adds 3 entries on the server.
        assertEquals(before + 3, entries());
    }

    //endregion
}
