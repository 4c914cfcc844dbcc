/*
 * Drives tournament matches end to end under Robolectric. A player signs in and joins through the
 * bridge module as the JS home would. The main looper is stepped through the versus countdown, and
 * the started game activity is followed. The test drives the game's renderer and key events, then
 * follows the game back to the home screen and checks the result fragment against the player's raw
 * JSON on the server. Calls must run in order: join, the capture grant for cash matches,
 * countdown, startSurface, keys, resultScreen. Match state lives in static fields of
 * LanravoContext, Lanravo and ReplayUtil, so it is reset after every test.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradelia.blokzwithskillz.BlokzActivity;
import com.bradelia.blokzwithskillz.LanravoTournamentActivity;
import com.facebook.react.bridge.Arguments;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.AppTest;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.LiveEventRuleDialog;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ReplayUtil;
import com.unity3d.player.UnityPlayer;

import net.ixvaza.streaming.rtsp.RtspClient;
import net.ixvaza.streaming.video.source.ProjectionVideoSource;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing a tournament match: join, the versus countdown, the game (the test is the GL host: it
 * calls the renderer as the GL thread would and types the player's keys), the score report or
 * abort and the result screen, with what the server stand-in holds afterwards.
 */
public class MatchFlowTest extends AppTest {

    /** The match state is static: a match a test left running must not reach the next one. */
    @After
    public void leaveNoMatch() {
        // Each reset clears one piece of static state: the current match, the replay permissions,
        // the start flag that startSurface asserts, and any replay stream still held in
        // ReplayUtil's static client.
        LanravoContext.clearCurrentMatch();
        LanravoContext.setReplayPermissions(0, null);
        Lanravo.calledStartMatch = false;
        ReplayUtil.stopReplay();
    }

    //region helpers

    private Tournament tournament(long id) throws Exception {
        // Fetches through the app's own API client, so the Tournament is parsed the way the app
        // parses it.
        return call("tournament " + id, cb -> ApiClient.getInstance(app).api().getTournament(id, cb));
    }

    /** The tournament as the JS home holds it: the server's JSON as a bridge map. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> tournamentMap(long id) throws Exception {
        // The app's GSON writes the model back out with the server's field names, and a plain Gson
        // reads that into an untyped Map whose numbers become Double. Arguments.makeNativeMap then
        // turns that Map into the bridge map joinTournament takes.
        return new Gson().fromJson(Lanravo.GSON.toJson(tournament(id)), Map.class);
    }

    private User serverUser() throws Exception {
        return call("user", cb -> ApiClient.getInstance(app).user().getUser(cb));
    }

    /** What the server holds, read with the signed-in player's token. */
    private JsonElement serverGet(String path) throws Exception {
        // Reads the server with a bare HttpURLConnection rather than the API client, so assertions
        // see raw fields such as state, score, z_prize and heartbeat_score. The bearer token comes
        // from the stored grant, so someone must be signed in first.
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + LanravoPreferences.instance(app).getGrant().accessToken);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes the Scanner return the whole body as one token; an empty body
            // would make next() throw.
            return JsonParser.parseString(s.useDelimiter("\\A").next());
        }
    }

    private JsonObject serverPlayer(String matchId) throws Exception {
        // The id comes from the stored user, so this is always whoever signed in last, not
        // necessarily the match's challenger.
        String me = LanravoUserPreferences.instance(app).getUser().getId();
        for (JsonElement p : serverGet("/v1/users/" + me + "/matches/" + matchId).getAsJsonObject().getAsJsonArray("players")) {
            if (p.getAsJsonObject().get("user_id").getAsString().equals(me)) {
                return p.getAsJsonObject();
            }
        }
        // Reached when no entry in the players array has the signed-in user's user_id.
        throw new AssertionError("not a player of match " + matchId);
    }

    /** A signed-in player, with the game settings the welcome screen stored, on the home screen. */
    private HomeActivity home(String username, String password) throws Exception {
        signIn(username, password);
        SettingCell[] settings = call("settings", cb -> ApiClient.getInstance(app).api().getSettings(cb));
        // Stored before home() builds the activity; the heartbeat interval relied on in
        // duringAMatchTheGameServiceAnswersForIt comes from these settings.
        LanravoPreferences.instance(app).updateSettings(settings);
        return home();
    }

    private HomeActivity joinFromHome(String username, String password, long tournamentId) throws Exception {
        HomeActivity home = home(username, password);
        // idle() runs the work the join posts, so the rules dialog, the funds dialog or the versus
        // fragment is in place when this returns.
        LanravoModule.getInstance().joinTournament(Arguments.makeNativeMap(tournamentMap(tournamentId)), null, null);
        idle();
        return home;
    }

    /** A cash match asks for screen capture before its countdown; the player grants it. */
    private static void grantScreenCapture(HomeActivity home) {
        // The capture request is the next started activity. Its package must be the system UI, and
        // answering it with RESULT_OK and an empty intent is the grant.
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.systemui", capture.getComponent().getPackageName());
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /** Lets the main looper's clock run (the countdown ticks on it) until the condition holds. */
    private static void runFor(String what, long maxMillis, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 100 ms step, so 13000 ms allows up to 130 steps.
        // waitFor then gives the verdict with its message if the condition still fails.
        for (long t = 0; t < maxMillis && !Boolean.TRUE.equals(condition.call()); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        waitFor(what, condition);
    }

    private static VersusFragment versus(HomeActivity home) {
        return (VersusFragment) home.getSupportFragmentManager().findFragmentByTag("vs");
    }

    /** The versus countdown runs out, the match is joined on the server and the game started. */
    private static void countdownToGame(HomeActivity home) throws Exception {
        assertNotNull("no versus screen", versus(home));
        // The countdown's end shows as the game activity being started. Peeking leaves the intent
        // queued so that follow can take it.
        runFor("the countdown and the join", 13000, () -> shadowOf(home).peekNextStartedActivity() != null);
    }

    private static LanravoTournamentActivity playFromVersus(HomeActivity home) throws Exception {
        countdownToGame(home);
        return follow(home, LanravoTournamentActivity.class);
    }

    /** The GL host's part: the renderer as the GL thread would call it. */
    private static GLSurfaceView.Renderer renderer(LanravoTournamentActivity game) {
        // Reaches the private fields iGLView and iRenderer by name, so renaming either one breaks
        // these tests only at run time.
        Object view = ReflectionHelpers.getField(game, "iGLView");
        return ReflectionHelpers.getField(view, "iRenderer");
    }

    /** The surface comes up: the game asks for the tournament set-up, which starts the match. */
    private static void startSurface(LanravoTournamentActivity game) {
        GLSurfaceView.Renderer r = renderer(game);
        // Calls come in the GL thread's order: created, changed to a 1080x1920 portrait surface,
        // then one frame.
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 1080, 1920);
        r.onDrawFrame(null);
        // The renderer's work is posted to the main thread; idle() runs it before the start flag
        // is read.
        idle();
        assertTrue(Lanravo.calledStartMatch);
    }

    private static void type(Activity game, int key) {
        // A down and an up make one full press. backInTheGameAbortsTheMatch sends only the down of
        // BACK.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** The home screen the game returns to, with the result screen the server's answer opens. */
    private static PLOWFragment resultScreen(Activity game) throws Exception {
        // The game ends by starting the home activity and finishing itself. The peek again leaves
        // the intent for follow.
        waitFor("the game to end", () -> shadowOf(game).peekNextStartedActivity() != null);
        assertTrue(game.isFinishing());
        HomeActivity result = follow(game, HomeActivity.class);
        // Player rows appear only once the server's answer is bound, so the wait covers the
        // fragment, its view and at least one row.
        waitFor("result screen", () -> fragment(result, PLOWFragment.class) != null
                && fragment(result, PLOWFragment.class).getView() != null
                && ((ViewGroup) fragment(result, PLOWFragment.class).getView().findViewById(R.id.player_group)).getChildCount() > 0);
        return (PLOWFragment) fragment(result, PLOWFragment.class);
    }

    /** The result screen's row of the named player. */
    private static View row(PLOWFragment plow, String name) {
        ViewGroup players = plow.getView().findViewById(R.id.player_group);
        for (int i = 0; i < players.getChildCount(); i++) {
            View nameView = players.getChildAt(i).findViewById(R.id.name);
            // Children without a name view are skipped, so header-like rows do not stop the
            // search.
            if (nameView != null && text(players.getChildAt(i), R.id.name).equals(name)) {
                return players.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static String matchId(PLOWFragment plow) {
        // The match comes from the fragment's "match" parcelable argument, the same one the result
        // screen was opened with.
        return ((Match) plow.getArguments().getParcelable("match")).getId();
    }

    //endregion

    //region playing a match

    @Test
    public void joinFromHomePlayAndSeeTheResult() throws Exception {
        HomeActivity home = joinFromHome("blokzfan", "blokz123", 101);
        View vs = versus(home).getView();
        assertEquals("Z Head to Head", text(vs, R.id.skz_vs_match_title));
        assertEquals("180", text(vs, R.id.skz_vs_prize));
        LanravoTournamentActivity game = playFromVersus(home);
        startSurface(game);
        // The waiting opponent scored 1000: one point a key
        for (int i = 0; i < 1001; i++) {
            // Alternates letter and digit keys. 1001 presses give a score of 1001, one more than
            // the opponent's 1000.
            type(game, i % 2 == 0 ? KeyEvent.KEYCODE_A : KeyEvent.KEYCODE_7);
        }
        // POUND ends the game and reports the score; the result screen and the server are read
        // only after it.
        type(game, KeyEvent.KEYCODE_POUND);

        PLOWFragment plow = resultScreen(game);
        JsonObject mine = serverPlayer(matchId(plow));
        assertEquals("FINISHED", mine.get("state").getAsString());
        assertEquals(1001, mine.get("score").getAsInt());
        assertEquals(180, mine.get("z_prize").getAsInt());
        // The row formats with a thousands separator: 1001 becomes "1,001".
        assertEquals("1,001", text(row(plow, "blokzfan"), R.id.score));
        assertEquals(app.getString(R.string.skz_you_placed), text(plow.getView(), R.id.header));
        assertEquals("180", text(plow.getView(), R.id.winnings));

        // Play again goes back through the join: the prompt, then the versus screen of the same tournament
        HomeActivity after = (HomeActivity) plow.getActivity();
        assertEquals(View.VISIBLE, plow.getView().findViewById(R.id.plow_btn_play_again).getVisibility());
        plow.getView().findViewById(R.id.plow_btn_play_again).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Z Head to Head", text(versus(after).getView(), R.id.skz_vs_match_title));
    }

    @Test
    public void firstMatchOfferStartsTheGame() throws Exception {
        User user = signIn("ZedZapper", "zed12345");
        // The extras carry the tournament as JSON, so the activity opens the versus screen itself
        // without any bridge join.
        Intent offer = new Intent(app, HomeActivity.class).putExtra("BEGIN_FTUE_MATCH", true)
                .putExtra("FTUE_TOURNAMENT", Lanravo.GSON.toJson(tournament(102)));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, offer).setup().get();
        assertEquals("Z Five Way", text(versus(home).getView(), R.id.skz_vs_match_title));
        playFromVersus(home);

        Match match = LanravoContext.getCurrentMatch();
        assertEquals(102, match.getTournamentId());
        assertEquals("STARTED", serverPlayer(match.getId()).get("state").getAsString());
        // The server takes tournament 102's entry fee when the match starts: the balance drops by
        // 50 Z.
        assertEquals(user.getZBalance() - 50, serverUser().getZBalance());
    }

    @Test
    public void notEnoughFundsShowsInsufficientFunds() throws Exception {
        User guest = guest();
        HomeActivity home = home();

        LanravoModule.getInstance().joinTournament(Arguments.makeNativeMap(tournamentMap(201)), null, null);
        idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("funds"));
        assertNull(versus(home));
        // The guest's match list on the server stays empty, so a refused join creates no match.
        assertEquals(0, serverGet("/v1/users/" + guest.getId() + "/matches").getAsJsonArray().size());
    }

    @Test
    public void backInTheGameAbortsTheMatch() throws Exception {
        HomeActivity home = joinFromHome("RivalRuby", "rival123", 102);
        LanravoTournamentActivity game = playFromVersus(home);
        startSurface(game);
        type(game, KeyEvent.KEYCODE_A);
        // Only the down of BACK is sent; that alone aborts the match.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        PLOWFragment plow = resultScreen(game);
        assertEquals("ABORTED", serverPlayer(matchId(plow)).get("state").getAsString());
        assertEquals(app.getString(R.string.skz_you_cancelled), text(plow.getView(), R.id.winnings_description));
        assertEquals(app.getString(R.string.skz_state_aborted), text(row(plow, "RivalRuby"), R.id.score));
        assertFalse(Lanravo.isMatchInProgress());
    }

    @Test
    public void duringAMatchTheGameServiceAnswersForIt() throws Exception {
        // Heartbeats by the seed's settings: in cash matches, every 5 seconds; the seed records
        // this tournament's matches, and its waiting opponent has a replay
        LanravoContext.setReplayPermissions(0, null);
        HomeActivity home = joinFromHome("ZedZapper", "zed12345", 201);
        grantScreenCapture(home);
        LanravoTournamentActivity game = playFromVersus(home);
        startSurface(game);

        Match match = LanravoContext.getCurrentMatch();
        assertTrue(Lanravo.isMatchInProgress());
        // ReplayUtil keeps its client and video source in static fields, read here by reflection.
        // The stream must be live while the match runs.
        waitFor("the replay stream", () -> ReflectionHelpers.getStaticField(ReplayUtil.class, "mClient") != null
                && ReflectionHelpers.<RtspClient>getStaticField(ReplayUtil.class, "mClient").isStreaming());
        RtspClient stream = ReflectionHelpers.getStaticField(ReplayUtil.class, "mClient");
        assertTrue(ReflectionHelpers.getStaticField(ReplayUtil.class, "mVideoSource") instanceof ProjectionVideoSource);
        // The stream address ends in the player's own id, for example localhost:1935/live/
        // followed by the id of the player entry for the signed-in user.
        assertEquals("localhost:1935/live/" + match.getPlayerByUser(LanravoUserPreferences.instance(app).getUser()).getId(),
                stream.getHost() + ":" + stream.getPort() + stream.getStreamPath());
        assertEquals(Collections.singletonMap("handCount", "4"), Lanravo.getMatchRules());
        // A second generator is built from the match's seeds through LanravoRandom's int[]
        // constructor. Its first three draws must equal the game's, so the game's randomness
        // follows from the match.
        Constructor<LanravoRandom> seeded = LanravoRandom.class.getDeclaredConstructor(int[].class);
        seeded.setAccessible(true);
        // The cast hands the array over as the single constructor argument.
        LanravoRandom expected = seeded.newInstance((Object) match.getRandomNumberSeeds());
        for (int i = 0; i < 3; i++) {
            assertEquals(expected.nextInt(), Lanravo.getRandom().nextInt());
        }
        // Score 7 sends a heartbeat. The score of 9 that follows falls within 5 seconds, so the
        // server still holds 7 at the end.
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(7));
        waitFor("heartbeat", () -> serverPlayer(match.getId()).has("heartbeat_score"));
        // Within the 5 seconds no other heartbeat goes out
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(9));

        type(game, KeyEvent.KEYCODE_POUND);
        PLOWFragment plow = resultScreen(game);
        // Ending the match stops the same RtspClient that was streaming.
        assertFalse(stream.isStreaming());
        assertEquals(View.VISIBLE, plow.getView().findViewById(R.id.watchReplayButton).getVisibility());
        assertFalse(Lanravo.isMatchInProgress());
        assertEquals(7, serverPlayer(match.getId()).get("heartbeat_score").getAsInt());
    }

    @Test
    public void unityGameIsStartedAndLeftThroughUnity() throws Exception {
        // Setting the lanravo_is_unity metadata flag sends the start through Unity instead of
        // LanravoTournamentActivity.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("lanravo_is_unity", true);
        UnityPlayer.sentMessages.clear();
        // UnityPlayer's fields are static, so the activity set here is cleared in the finally
        // block.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            HomeActivity home = joinFromHome("blokzfan", "blokz123", 102);
            playFromVersus(home);
            // On the Unity path the home finishes instead of opening the game. Element 1 of each
            // sent message is its name.
            assertTrue(home.isFinishing());
            assertTrue(Lanravo.calledStartMatch);
            assertEquals("LanravoMatchStarted", UnityPlayer.sentMessages.get(0)[1]);

            // Leaving goes through a new home: its menu's exit opens BlokzActivity, and the last
            // message sent to Unity is "LanravoExited".
            HomeActivity back = home();
            back.findViewById(R.id.skz_home_menu).performClick();
            back.findViewById(R.id.menu_exit).performClick();
            follow(back, BlokzActivity.class);
            assertEquals("LanravoExited", UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1)[1]);
        } finally {
            UnityPlayer.currentActivity = null;
        }
    }

    //endregion

    //region rules

    @Test
    public void liveEventRulesAreShownOnceBeforeTheVersusScreen() throws Exception {
        HomeActivity home = joinFromHome("blokzfan", "blokz123", 301);
        // The live event's rules dialog carries the tag "prize" and comes before any versus
        // screen.
        LiveEventRuleDialog rules = (LiveEventRuleDialog) home.getSupportFragmentManager().findFragmentByTag("prize");
        assertNull(versus(home));
        assertEquals("Blokz Championship", text(rules.getView(), R.id.live_event_rules_title));
        rules.getView().findViewById(R.id.live_event_rules_confirm).performClick();
        idle();
        assertEquals("Blokz Championship", text(versus(home).getView(), R.id.skz_vs_match_title));

        // After the versus screen is popped, a second join of the same event skips the rules: they
        // are shown once.
        home.getSupportFragmentManager().popBackStackImmediate();
        LanravoModule.getInstance().joinTournament(Arguments.makeNativeMap(tournamentMap(301)), null, null);
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("prize"));
        assertNotNull(versus(home));
    }

    @Test
    public void serverRefusingTheJoinShowsItsMessageAndStartsNoGame() throws Exception {
        // RivalRuby has no entries for the live event: the server refuses the join
        LanravoContext.setReplayPermissions(0, null);
        HomeActivity home = joinFromHome("RivalRuby", "rival123", 301);
        ((LiveEventRuleDialog) home.getSupportFragmentManager().findFragmentByTag("prize")).getView()
                .findViewById(R.id.live_event_rules_confirm).performClick();
        idle();
        // Tournament 301 is a cash match, so capture is granted after the rules are confirmed and
        // before the countdown.
        grantScreenCapture(home);
        // The refusal comes only after the countdown, so the looper is stepped until the general
        // alert dialog exists.
        runFor("the join's answer", 13000, () -> home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) != null);
        idle();
        Dialog error = ((GeneralAlertDialog) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG)).getDialog();
        assertEquals("Buy entries to play this event", ((TextView) error.findViewById(R.id.skz_error_text)).getText().toString());
        // No game activity was started.
        assertNull(shadowOf(home).peekNextStartedActivity());

        error.findViewById(R.id.skz_error_button_cancel).performClick();
        idle();
        assertNull(versus(home));
        assertFalse(Lanravo.isMatchInProgress());
    }

    //endregion
}
