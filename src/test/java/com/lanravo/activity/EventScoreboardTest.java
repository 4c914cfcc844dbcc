/*
 * Drives the live event's scoreboard end to end under Robolectric against the test server. Each
 * test signs a player in, fetches tournament 301, joins a match in it through the API client and
 * gets a score into that match, then reaches EventScoreboardActivity by tapping through real
 * screens. The first test comes from the result screen and follows the play-again prompt into the
 * rule dialog and on to the versus screen. The second comes from the home stream's row and checks
 * that the rule dialog is still there after a recreate. Both use find to pick one row out of lists
 * whose rows share view ids.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.AppTest;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.PLOWFragment;
import com.lanravo.fragment.VersusFragment;
import com.lanravo.fragment.dialog.LiveEventRuleDialog;
import com.lanravo.model.Match;
import com.lanravo.model.PurchaseEntries;
import com.lanravo.model.PurchaseEntriesResponse;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live event's scoreboard (tournament 301), reached from the result screen and the stream.
 */
public class EventScoreboardTest extends AppTest {

    @Test
    public void scoreboardFromTheResultScreenShowsTheEventAndPlaysAgain() throws Exception {
        // The join below takes this user's id, and the scoreboard is later expected to list this
        // player's name.
        final User user = signIn("blokzfan", "blokz123");
        // The live event joined, and its game played, as the game does: the score is reported.
        final Tournament event = call(cb -> ApiClient.getInstance(app).api().getTournament(301, cb));
        // A fresh random UUID goes with each join, so no two runs send the same value; call gives
        // back what the callback answered.
        Match match = call(cb -> ApiClient.getInstance(app).user().joinMatch(user.getId(), UUID.randomUUID().toString(),
                new UserApi.JoinMatch(app, event), cb));
        // reportScore below takes only an activity and a score, so the event and match it reports
        // for are set here first.
        LanravoContext.setCurrentMatch(event, match);
        // A plain Activity with no layout is enough, because reportScore is only handed the
        // activity and the score.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Lanravo.reportScore(game, new BigDecimal(1234));
        idle();
        // follow gives the HomeActivity that the game activity started after the report.
        final HomeActivity home = follow(game, HomeActivity.class);
        // Both checks are needed: the fragment can be added before onCreateView has given it a
        // view, and clicking into a null view would throw.
        waitFor("result screen", () -> fragment(home, PLOWFragment.class) != null
                && fragment(home, PLOWFragment.class).getView() != null);
        fragment(home, PLOWFragment.class).getView().findViewById(R.id.plow_btn_next).performClick();
        final EventScoreboardActivity board = follow(home, EventScoreboardActivity.class);

        final View root = board.getWindow().getDecorView();
        // The league title is filled from the server, so its text is what shows the scoreboard has
        // loaded.
        waitFor("scoreboard", () -> "Blokz Championship".equals(text(root, R.id.skz_leaderboard_league)));
        assertEquals("Tablet", text(root, R.id.leader_header_guaranteed));
        // Every leaderboard row has the same skz_leader_name id, so findViewById would only reach
        // the first row; find walks all rows for this player's name.
        assertNotNull(find(board.findViewById(R.id.custom_items_recycler_view), R.id.skz_leader_name, "blokzfan"));

        board.findViewById(R.id.play_again_button).performClick();
        // The play-again prompt is a plain AlertDialog, not a fragment, so it is taken from
        // Robolectric's record of the latest dialog.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The rule dialog is shown under the tag "prize". Only its confirm button marks the event
        // seen and calls the listener that goes on to the versus screen.
        DialogFragment rules = (DialogFragment) board.getSupportFragmentManager().findFragmentByTag("prize");
        assertEquals(LiveEventRuleDialog.class, rules.getClass());
        rules.getDialog().findViewById(R.id.live_event_rules_confirm).performClick();
        idle();
        // The versus fragment under the tag "vs" proves that confirming the rules continued the
        // play-again flow.
        assertNotNull(board.getSupportFragmentManager().findFragmentByTag("vs"));
        assertEquals(VersusFragment.class, board.getSupportFragmentManager().findFragmentByTag("vs").getClass());
    }

    /** A view under root with the given id and text, or null. */
    private static View find(View root, int id, String shown) {
        // All three tests must pass: the id, the view being a TextView, and the exact text.
        if (root.getId() == id && root instanceof TextView && shown.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // The search is depth first in child order, so the first matching view in that order is
        // the one returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no match anywhere in this subtree; the waitFor conditions read null as not
        // loaded yet.
        return null;
    }

    @Test
    public void streamRowOfAPlayedLiveEventOpensItsScoreboard() throws Exception {
        // Entries are bought through the payments API before the join, and the purchase answer
        // itself is not used.
        final User user = signIn("RivalRuby", "rival123");
        // Entries bought, the event joined and its game reported, through the app's API.
        EventScoreboardTest.<PurchaseEntriesResponse>call(cb -> ApiTransactions.getInstance(app).payment().purchaseTickets(user.getId(),
                PurchaseEntries.createPurchaseEntries(1, "4111111111111111", "123", "1230", "12345", false, false), cb));
        final Tournament event = call(cb -> ApiClient.getInstance(app).api().getTournament(301, cb));
        final Match match = call(cb -> ApiClient.getInstance(app).user().joinMatch(user.getId(), UUID.randomUUID().toString(),
                new UserApi.JoinMatch(app, event), cb));
        // The match gets a score of 900 before home opens, so the event counts as finished for the
        // welcome back.
        finish(user, match, 900);

        final HomeActivity home = home();
        // The event finished since the sign-in: the welcome back shows it first.
        welcomeBack(home).findViewById(R.id.button).performClick();
        // The title text is the only thing that tells rows apart, so the row is found through it
        // and not through its position.
        final View stream = home.findViewById(R.id.match_stream);
        waitFor("the event in the stream", () -> find(stream, R.id.title, "Blokz Championship") != null);
        View row = find(stream, R.id.title, "Blokz Championship");
        // The row's click goes to its outer view, whose id is root, so the walk climbs from the
        // title up to that view.
        while (row.getId() != R.id.root) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Robolectric only records the intent the row started, so the scoreboard is built below
        // from that intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EventScoreboardActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<EventScoreboardActivity> board = Robolectric.buildActivity(EventScoreboardActivity.class, next).setup();
        final View root = board.get().getWindow().getDecorView();
        waitFor("scoreboard", () -> "Blokz Championship".equals(text(root, R.id.skz_leaderboard_league)));

        // The event's rules, still shown after a rotation.
        board.get().findViewById(R.id.see_more_button).performClick();
        idle();
        // recreate stands for a rotation. The rule dialog then comes back from the fragment
        // manager and reads the tournament from its arguments.
        board.recreate();
        idle();
        DialogFragment rules = (DialogFragment) board.get().getSupportFragmentManager().findFragmentByTag("rules");
        // The title must equal the event name fetched from the API, which shows that the restored
        // dialog still has the same tournament.
        assertEquals(event.getLiveEvent().getName(), text(rules.getDialog().getWindow().getDecorView(), R.id.live_event_rules_title));
    }
}
