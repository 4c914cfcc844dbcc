/*
 * Checks HomeActivity's match stream and the screens its rows open, against the test server.
 * Helpers sign in and open home, wait for the stream fragment's list to hold matches, lay lists
 * out tall enough for every row, read the adapter's private mItems by reflection to get match ids
 * in order, and flatten each row's visible non-empty texts into one string joined by " | ".
 * Rematch tests first create challenges through the API as ZedZapper and then sign in as
 * RematchRay; welcome-back tests hand a summary straight to LanravoModule. The stream fills and
 * changes asynchronously, so most checks wait on it.
 */
package com.lanravo.fragment;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.google.gson.Gson;
import com.lanravo.AppTest;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.UserApi;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchesLoadedEvent;
import com.lanravo.react.LanravoModule;
import com.lanravo.stream.MatchStreamItem;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The match stream of HomeActivity and the screens its rows open. StreamFan's seeded matches are
 * only read; RematchRay's challenges are made in each test by ZedZapper, so no test depends on
 * another's changes.
 */
public class MatchStreamTest extends AppTest {

    //region helpers

    private HomeActivity home(String username, String password) throws Exception {
        signIn(username, password);
        return home();
    }

    /** The home's stream, once the player's matches are in it. */
    private static RecyclerView stream(HomeActivity home) throws Exception {
        // The stream fragment is found by its "stream" tag. ids counts only match rows, so a list
        // holding only group headers still counts as empty and the wait goes on.
        RecyclerView list = ((MatchStreamFragment) home.getSupportFragmentManager().findFragmentByTag("stream")).getRecyclerView();
        waitFor("the player's matches", () -> !ids(list).isEmpty());
        return list;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** Taps the "more" of the stream's first group that has one; gives the list it opens. */
    private static FilteredStreamFragment more(HomeActivity home, RecyclerView list) {
        // The list is laid out before the search, since its children only exist after layout; a
        // group with nothing more to show has no visible more.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View more = list.getChildAt(i).findViewById(R.id.more);
            if (more != null && more.getVisibility() == View.VISIBLE) {
                more.performClick();
                idle();
                return (FilteredStreamFragment) fragment(home, FilteredStreamFragment.class);
            }
        }
        throw new AssertionError("no group has more");
    }

    /** The match ids of a stream list's rows, in order. */
    private static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (Object item : items(list)) {
            // The items list holds group headers as well as matches, and only MatchStreamItem
            // entries carry a match id.
            if (item instanceof MatchStreamItem) {
                ids.add(((MatchStreamItem) item).match.getId());
            }
        }
        return ids;
    }

    private static List<?> items(RecyclerView list) {
        // mItems is a private field of the adapter, read by reflection; the tests depend on that
        // field name.
        return ReflectionHelpers.getField(list.getAdapter(), "mItems");
    }

    /** The row of the match, laid out. */
    private static View row(RecyclerView list, String matchId) {
        layout(list);
        List<?> items = items(list);
        for (int i = 0; i < items.size(); i++) {
            // The index into mItems is the adapter position, so it finds the row's view holder.
            // That holder would be null for a row that has no view, which the layout above avoids
            // for lists under 4000 px.
            if (items.get(i) instanceof MatchStreamItem && ((MatchStreamItem) items.get(i)).match.getId().equals(matchId)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row for match " + matchId + " in " + ids(list));
    }

    /** What each row of the list shows: its visible texts, joined by " | ". */
    private static List<String> rows(RecyclerView list) {
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String texts = texts(list.getChildAt(i));
            // Rows with no visible text are skipped, so the list only holds rows that show
            // something.
            if (!texts.isEmpty()) {
                rows.add(texts);
            }
        }
        return rows;
    }

    private static String texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View v, List<String> texts) {
        // GONE and INVISIBLE subtrees are both skipped, so the joined text holds only what a
        // player can see.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Empty TextViews are left out, so the result has no empty parts between the " | "
            // separators.
            if (((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    private UserApi userApi() {
        return ApiClient.getInstance(app).user();
    }

    /** The ids of the matches the server holds for the signed-in player. */
    private List<String> serverMatchIds(User user) throws Exception {
        List<String> ids = new ArrayList<>();
        // The ids come from the server's list and not the stream's, so a removal is checked where
        // it is stored.
        for (Match m : MatchStreamTest.<Match[]>call("matches", cb -> userApi().getMatches(user.getId(), cb))) {
            ids.add(m.getId());
        }
        return ids;
    }

    /** ZedZapper challenges RematchRay to a rematch of their match 921; gives the new match's id. */
    private String zedChallengesRay() throws Exception {
        User zed = signIn("ZedZapper", "zed12345");
        // Match 921 is a seeded match between the two players, and the rematch is created from it
        // and from its tournament.
        Match previous = call("match 921", cb -> userApi().getMatch(zed.getId(), "921", cb));
        Tournament tournament = call("tournament", cb -> ApiClient.getInstance(app).api().getTournament(previous.getTournamentId(), cb));
        // Each call creates a new match, so calling zedChallengesRay several times gives several
        // separate challenges.
        Match rematch = call("rematch", cb -> userApi().createRematch(zed.getId(), new UserApi.Rematch(app, tournament, previous), cb));
        return rematch.getId();
    }

    /** Does the JS home's part: hands a welcome-back summary to the module; gives the screen shown. */
    private static View welcomeBack(HomeActivity home, List<Object> matches, double cash, int z, int ticketz) {
        // The three prize totals are given as the summary's named values, and the next call passes
        // them together with the matches.
        Map<String, Object> sums = new HashMap<>();
        sums.put("cashPrize", cash);
        sums.put("zPrize", z);
        sums.put("ticketzPrize", ticketz);
        LanravoModule.getInstance().displayWelcomeBackResults(Arguments.makeNativeArray(matches), Arguments.makeNativeMap(sums));
        idle();
        // The welcome back replaces the fragment in contents_container, so its view is taken from
        // there.
        return ((WelcomeBackFragment) home.getSupportFragmentManager().findFragmentById(R.id.contents_container)).getView();
    }

    //endregion

    @Test
    public void streamListsThePlayersMatchesByGroupWithCountsScoresAndPrizes() throws Exception {
        RecyclerView list = stream(home("StreamFan", "stream123"));
        // stream only waits for some ids, and the list can be filled in more than one pass, so
        // this test waits for all four.
        waitFor("all groups", () -> ids(list).size() == 4);
        // Rows come in group order. For example, Complete holds four matches but shows only 915
        // and 914 with "2 more", which is why 913 and 912 are missing from these ids.
        assertEquals(Arrays.asList("911", "915", "914", "916"), ids(list));
        assertEquals(Arrays.asList(
                "Your Turn",
                "RivalRuby | wants a rematch | Rematch",
                "Complete | 2 more",
                "You Tied | vs RivalRuby | May 5, 2017 | $4.50",
                "You Lost | vs ZedZapper | May 5, 2017 | Rematch",
                "Pending",
                "Awaiting challenger | Your score: 1,234.5"), rows(list));
    }

    @Test
    public void moreListsOneGroup() throws Exception {
        HomeActivity home = home("StreamFan", "stream123");
        RecyclerView list = stream(home);
        waitFor("all groups", () -> ids(list).size() == 4);
        FilteredStreamFragment filtered = more(home, list);
        // The filtered screen's title names the group whose more was tapped.
        assertEquals("Complete", text(filtered.getView(), R.id.title));
        RecyclerView all = filtered.getRecyclerView();
        waitFor("the group", () -> ids(all).size() == 4);
        // All four Complete matches are listed here, including the two that the stream left out.
        assertEquals(Arrays.asList("915", "914", "913", "912"), ids(all));
        assertEquals(Arrays.asList(
                "You Tied | vs RivalRuby | May 5, 2017 | $4.50",
                "You Lost | vs ZedZapper | May 5, 2017 | Rematch",
                "Cancelled | This match was cancelled.",
                "You Won! | vs ZedZapper | May 5, 2017 | 180"), rows(all));
    }

    @Test
    public void deletingFromTheListRemovesTheMatchOnTheServerAndFromTheList() throws Exception {
        // Three challenges are enough to give the group a more; first and last are told apart by
        // when they were created.
        String first = zedChallengesRay();
        zedChallengesRay();
        String last = zedChallengesRay();
        User ray = signIn("RematchRay", "rematch123");
        HomeActivity home = home();
        RecyclerView list = stream(home);
        waitFor("the challenges", () -> ids(list).contains(last));
        RecyclerView all = more(home, list).getRecyclerView();
        waitFor("the group", () -> ids(all).contains(first));
        row(all, first).findViewById(R.id.reject).performClick();
        waitFor("the row to go", () -> !ids(all).contains(first));
        assertTrue(ids(all).contains(last));
        // The server is checked too, so removing the row from the list alone would not pass.
        assertFalse(serverMatchIds(ray).contains(first));
        assertTrue(serverMatchIds(ray).contains(last));
    }

    @Test
    public void decliningARematchRemovesItAndAcceptingOneLeadsToTheVersusScreen() throws Exception {
        String accepted = zedChallengesRay();
        String declined = zedChallengesRay();
        User ray = signIn("RematchRay", "rematch123");
        HomeActivity home = home();
        RecyclerView list = stream(home);
        waitFor("the challenges", () -> ids(list).contains(declined) && ids(list).contains(accepted));

        row(list, declined).findViewById(R.id.reject).performClick();
        waitFor("the declined row to go", () -> !ids(list).contains(declined));
        assertFalse(serverMatchIds(ray).contains(declined));

        // Accepting leads to the versus screen, which is added under the tag "vs".
        row(list, accepted).findViewById(R.id.accept).performClick();
        waitFor("versus screen", () -> home.getSupportFragmentManager().findFragmentByTag("vs") != null);
        VersusFragment versus = (VersusFragment) home.getSupportFragmentManager().findFragmentByTag("vs");
        assertEquals("Z Head to Head", text(versus.getView(), R.id.skz_vs_match_title));
        // The countdown runs on the main looper's clock; at its end the challenge is accepted.
        for (int t = 0; t < 13000 && shadowOf(home).peekNextStartedActivity() == null; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The game starts once the server has answered the accept, which takes real time.
        waitFor("the game", () -> shadowOf(home).peekNextStartedActivity() != null);
        // After the accept, the player's state in the match on the server is STARTED.
        Match match = call("match", cb -> userApi().getMatch(ray.getId(), accepted, cb));
        assertEquals("STARTED", match.getPlayerByUser(ray).getState());
    }

    @Test
    public void completedMatchOpensItsReplayWithBothPlayers() throws Exception {
        HomeActivity home = home("StreamFan", "stream123");
        RecyclerView list = stream(home);
        waitFor("the match", () -> ids(list).contains("915"));
        // The replay button of a completed match opens WatchReplayFragment in the content
        // container.
        row(list, "915").findViewById(R.id.launch_replay).performClick();
        idle();
        WatchReplayFragment replay = (WatchReplayFragment) home.getSupportFragmentManager().findFragmentById(R.id.contents_container);
        View root = replay.getView();
        assertEquals("StreamFan", text(root, R.id.myNameTextView));
        assertEquals("RivalRuby", text(root, R.id.opponentNameTextView));
        waitFor("prize", () -> !text(root, R.id.winnerGetValue).isEmpty());
        assertEquals("$9.00", text(root, R.id.winnerGetValue));
        // myPlayer and opponentPlayer are private fields; each must point at its own player's
        // replay video on the server.
        assertEquals(serverUrl + "/replays/9151.mp4", ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(replay, "myPlayer"), "getVideoURI"));
        assertEquals(serverUrl + "/replays/9152.mp4", ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(replay, "opponentPlayer"), "getVideoURI"));
    }

    @Test
    public void welcomeBackSummaryShowsTheTotalsItWasGiven() throws Exception {
        User me = signIn("StreamFan", "stream123");
        HomeActivity home = home();
        List<Object> matches = new ArrayList<>();
        for (String id : new String[]{"912", "915"}) {
            Match m = call("match", cb -> userApi().getMatch(me.getId(), id, cb));
            // Each match goes to JSON through Lanravo.GSON and back into a plain Map, the form the
            // module takes inside a native array.
            matches.add(new Gson().fromJson(Lanravo.GSON.toJson(m), Map.class));
        }
        // A cash total of 4.5 shows as "$4.50", and the Ticketz line is hidden while there is
        // cash.
        View root = welcomeBack(home, matches, 4.5, 180, 110);
        assertEquals("$4.50", text(root, R.id.cash));
        assertEquals(View.GONE, root.findViewById(R.id.welcome_back_ticketz_layout).getVisibility());
        assertEquals(Arrays.asList(
                "You Won! | ZedZapper | May 5, 2017 | 180 Z",
                "You Won! | RivalRuby | May 5, 2017 | $4.50"), rows((RecyclerView) root.findViewById(R.id.matches)));
    }

    @Test
    public void anExpandedRowShowsEachPlayersScoreAndPrizeAndStaysExpandedWhenBoundAgain() throws Exception {
        signIn("StreamFan", "stream123");
        // A one-element array lets the subscriber below count loads, since a local int could not
        // be changed from inside it.
        final int[] loads = new int[1];
        // The subscriber counts each MatchesLoadedEvent posted on the shared bus.
        SingletonBus.INSTANCE.register(new Object() {
            @Subscribe
            public void loaded(MatchesLoadedEvent event) {
                loads[0]++;
            }
        });
        HomeActivity home = home();
        RecyclerView list = stream(home);
        // The stream and the welcome back each refresh the matches, and each refresh rebuilds the
        // stream: the row is expanded once both are in.
        waitFor("both refreshes", () -> loads[0] == 2
                && !home.getSupportFragmentManager().findFragmentByTag("stream").getLoaderManager().hasRunningLoaders());
        waitFor("the match", () -> ids(list).contains("915"));
        // Tapping the row expands it, which shows each player's score, prize and shoutout.
        row(list, "915").performClick();
        waitFor("the fee", () -> !text(row(list, "915"), R.id.fee).isEmpty());
        String expanded = texts(row(list, "915"));
        assertEquals("You Tied | $5 Head to Head"
                + " | StreamFan | Score: 2,000 | $4.50 | 100 | No shoutout yet"
                + " | RivalRuby | Score: 2,000 | $4.50 | 100 | Too easy!"
                + " | Entry fee: | $5.00 | Date: |  5/5/17 | Match ID: |  915 | Close", expanded);
        // notifyDataSetChanged binds every row again, and the expanded row must show exactly the
        // same text afterwards.
        list.getAdapter().notifyDataSetChanged();
        waitFor("the fee", () -> !text(row(list, "915"), R.id.fee).isEmpty());
        assertEquals(expanded, texts(row(list, "915")));
    }

    @Test
    public void aDeclineRemovesItsOwnMatchEvenWhenTheRowIsReusedBeforeTheAnswer() throws Exception {
        String other = zedChallengesRay();
        zedChallengesRay();
        zedChallengesRay();
        String declined = zedChallengesRay();
        User ray = signIn("RematchRay", "rematch123");
        HomeActivity home = home();
        RecyclerView list = stream(home);
        waitFor("the challenges", () -> ids(list).contains(declined));
        RecyclerView all = more(home, list).getRecyclerView();
        // The declined challenge, created last, has to be the group's first row, and the other
        // challenge must be in the list as well.
        waitFor("the group", () -> ids(all).indexOf(declined) == 0 && ids(all).contains(other));
        // One row high and without a cache, so each row scrolled off is bound again to the next.
        all.setItemViewCacheSize(0);
        // The list is cut to exactly one row's height, so only one row is on screen at a time.
        int height = row(all, declined).getHeight();
        all.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        all.layout(0, 0, 1080, height);
        // Reject is tapped on the only child. The four scrolls then bind that same view to other
        // matches before the server answers, and the removal must still take out the declined
        // match.
        all.getChildAt(0).findViewById(R.id.reject).performClick();
        for (int i = 0; i < 4; i++) {
            all.scrollBy(0, height);
        }
        waitFor("the declined row to go", () -> !ids(all).contains(declined));
        assertTrue(ids(all).contains(other));
        assertFalse(serverMatchIds(ray).contains(declined));
        assertTrue(serverMatchIds(ray).contains(other));
    }

    @Test
    public void homeWelcomesBackWithTheMatchTheOpponentFinishedMeanwhileOnce() throws Exception {
        String id = zedChallengesRay();
        User ray = signIn("RematchRay", "rematch123");
        // The challenge is accepted and given a score of 500, and the challenger later scores 100,
        // so the challenged player wins.
        Match challenge = call("accept", cb -> userApi().acceptMatch(ray.getId(), id, new UserApi.AcceptRematch(app), cb));
        finish(ray, challenge, 500);
        User zed = signIn("ZedZapper", "zed12345");
        finish(zed, call("match", cb -> userApi().getMatch(zed.getId(), id, cb)), 100);

        // Signing in again after both scores are in makes the finished match new to this session.
        signIn("RematchRay", "rematch123", false);
        HomeActivity home = home();
        View root = welcomeBack(home);
        // With no cash in the summary, the cash field shows the Z prize as "z180".
        assertEquals("z180", text(root, R.id.cash));
        List<String> rows = rows((RecyclerView) root.findViewById(R.id.matches));
        assertEquals(1, rows.size());
        // The welcome back lists this single match, won against ZedZapper.
        assertTrue(rows.get(0), rows.get(0).startsWith("You Won! | ZedZapper | "));
        // Seen now: a later refresh from the server leaves it seen.
        refreshMatches();
        // Once the match has been shown, refreshing from the server must not bring it back as a
        // new completed match.
        assertTrue(new MatchManager(app).getNewMatches("COMPLETED").isEmpty());
    }

    @Test
    public void welcomeBackShowsCashElseZElseTicketz() throws Exception {
        HomeActivity home = home("StreamFan", "stream123");
        // With cash 0 and Z 180, the cash field shows the Z prize and the Ticketz line stays
        // hidden.
        View root = welcomeBack(home, Collections.emptyList(), 0, 180, 30);
        assertEquals("z180", text(root, R.id.cash));
        assertEquals(View.GONE, root.findViewById(R.id.welcome_back_ticketz_layout).getVisibility());
        // With cash and Z both 0, the cash field is hidden and the Ticketz count is shown instead.
        root = welcomeBack(home, Collections.emptyList(), 0, 0, 30);
        assertEquals(View.GONE, root.findViewById(R.id.cash).getVisibility());
        assertEquals("30", text(root, R.id.ticketz));
    }
}
