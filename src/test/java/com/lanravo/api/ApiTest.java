/*
 * Tests of ApiClient against the test server. They cover guest sign-up and sign-in, refresh of an
 * expired access token, the end of the session when a refresh fails, error answers that show a
 * screen or dialog in an activity, and match syncing into the local database. Each asynchronous
 * call reports to an Answer, which records the value or the error and sets a flag that await
 * polls. What the client stored is then checked through LanravoPreferences (grant, current user
 * id), LanravoUserPreferences (user, generated password) and LanravoDBHelper. Server state such as
 * expired tokens is changed through server before the call.
 */
package com.lanravo.api;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.model.events.MatchesLoadedEvent;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ApiTest extends AppTest {

    /** Keeps the one answer a call gets. */
    static class Answer<T> extends LanravoCallback<T> {
        /**
         * Exactly one of value and error is set, by whichever callback runs. done is volatile and
         * is written after that field, so once the polling thread reads it as true, the value or
         * error is visible too, whatever thread delivered the callback.
         */
        T value;
        LanravoError error;
        volatile boolean done;

        /**
         * The activity goes to LanravoCallback; tests that only check data pass null, while the
         * error tests pass a live FragmentActivity in which the callback's error handling shows
         * its fragment or dialog.
         */
        Answer(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public void success(T t) {
            value = t;
            done = true;
        }

        @Override
        public void failure(LanravoError aError) {
            error = aError;
            done = true;
        }

        /**
         * Waits until either callback has run, then returns this so the caller can chain .error or
         * .value.
         */
        Answer<T> await() throws Exception {
            waitFor("the server's answer", () -> done);
            return this;
        }
    }

    private OAuthApi.Grant grant() {
        return LanravoPreferences.instance(app).getGrant();
    }

    @Test
    public void guestSignUpThenSignInStoresTheGrantAndTheUser() throws Exception {
        ApiClient api = ApiClient.getInstance(app);
        Answer<Object> signUp = new Answer<>(null);
        api.createUserAndLogIn(signUp, null);
        assertNull(signUp.await().error);
        User guest = LanravoUserPreferences.instance(app).getUser();
        assertTrue(guest.getUsername().startsWith("Player"));
        assertEquals(guest.getId(), LanravoPreferences.instance(app).getCurrentUserId());
        // The first access token is kept to prove that the later login stores a different one.
        String firstToken = grant().accessToken;
        assertTrue(api.isLoggedIn());

        Answer<Object> signIn = new Answer<>(null);
        api.login(guest.getUsername(), LanravoUserPreferences.instance(app).getGeneratedPassword(), signIn);
        assertNull(signIn.await().error);
        assertNotEquals(firstToken, grant().accessToken);
        Answer<User> me = new Answer<>(null);
        // The fetch uses the grant from the second login; the returned id must be the guest's.
        api.user().getUser(me);
        assertEquals(guest.getId(), me.await().value.getId());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheCallGoesThrough() throws Exception {
        User user = signIn("RivalRuby", "rival123");
        OAuthApi.Grant before = grant();
        // Expiring the tokens on the server makes the stored access token fail. The client must
        // refresh once, retry and succeed. The refresh stores a new refresh token, and the auth
        // header becomes "Bearer " plus the new access token.
        server.expireAccessTokens();
        Answer<User> me = new Answer<>(null);
        ApiClient.getInstance(app).user().getUser(me);
        assertNull(me.await().error);
        assertEquals(user.getId(), me.value.getId());
        assertNotEquals(before.refreshToken, grant().refreshToken);
        assertEquals("Bearer " + grant().accessToken, ApiClient.getInstance(app).getAuthHeader());
    }

    @Test
    public void aFailedRefreshEndsTheSessionAndTheCallFailsAtOnce() throws Exception {
        signIn("RivalRuby", "rival123");
        OAuthApi.Grant stale = grant();
        // The refresh token is replaced with "unknown" and stored with the current time, so the
        // refresh after expiry is refused. The call then fails with 401 and the stored grant is
        // cleared to null.
        stale.refreshToken = "unknown";
        LanravoPreferences.instance(app).updateGrant(stale, System.currentTimeMillis());
        server.expireAccessTokens();
        Answer<User> me = new Answer<>(null);
        ApiClient.getInstance(app).user().getUser(me);
        assertEquals(401, me.await().error.getResponse().getStatus());
        assertNull(grant());
    }

    @Test
    public void permissionDeniedReachesTheDisabledAppScreen() throws Exception {
        signIn("ZedZapper", "zed12345");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Answer<UserPersonalInfo> answer = new Answer<>(activity);
        // ZedZapper asking for the personal info of user "1" is denied by the server. The callback
        // shows AppDisabledFragment under the tag "appDisabledFragment" in the given activity, and
        // idle() lets that transaction commit. The error body's first name stays
        // "PERMISSION_DENIED".
        ApiClient.getInstance(app).user().getUserPersonalInfo("1", answer);
        answer.await();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("appDisabledFragment") instanceof AppDisabledFragment);
        assertEquals("PERMISSION_DENIED", answer.error.getErrors()[0].name);
    }

    @Test
    public void aConflictKeepsItsErrorNameForTheCallerAndTheDialog() throws Exception {
        User me = signIn("blokzfan", "blokz123");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UserApi.UserPatch patch = new UserApi.UserPatch();
        // RivalRuby is another account's name, so the rename makes the server answer 409
        // USERNAME_TAKEN. The caller still gets the status and the error name, and the dialog
        // under GeneralAlertDialog.TAG shows the message text.
        patch.username = "RivalRuby";
        Answer<User> answer = new Answer<>(activity);
        ApiClient.getInstance(app).user().updateUser(me.getId(), patch, answer);
        answer.await();
        idle();
        assertEquals(409, answer.error.getResponse().getStatus());
        assertEquals("USERNAME_TAKEN", answer.error.getErrors()[0].name);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG)).getDialog();
        assertEquals("This username is taken", text(dialog.getWindow().getDecorView(), R.id.skz_error_text));
    }

    @Test
    public void updateUserMatchesStoresMatchesThatQueriesReadBack() throws Exception {
        signIn("blokzfan", "blokz123");
        final List<Object> events = new ArrayList<>();
        // Otto finds the @Subscribe method on the anonymous object's class, so registering this
        // object routes each MatchesLoadedEvent into events.
        Object listener = new Object() {
            @Subscribe
            public void loaded(MatchesLoadedEvent event) {
                events.add(event);
            }
        };
        // A home screen an earlier test paused may have left the bus holding events.
        SingletonBus.INSTANCE.setPaused(false);
        SingletonBus.INSTANCE.register(listener);
        // A one-element array lets the anonymous callback set a flag that the lambda can read,
        // since captured locals must be effectively final.
        final boolean[] done = new boolean[1];
        try {
            ApiClient.getInstance(app).updateUserMatches(new ApiCommon.CompletionCallback() {
                @Override
                public void complete() {
                    done[0] = true;
                }
            });
            waitFor("matches", () -> done[0]);
        } finally {
            // Unregistering in finally keeps the listener from staying on the singleton bus and
            // collecting events posted by later tests.
            SingletonBus.INSTANCE.unregister(listener);
        }
        // One sync posts exactly one MatchesLoadedEvent.
        assertEquals(1, events.size());
        LanravoDBHelper db = LanravoDBHelper.getInstance(app);
        // The server's data holds one completed match, "901", whose players are stored under
        // matchRemoteId "901" and are exactly users "1" and "2"; a row with id "902" is stored as
        // well.
        List<Match> completed = db.query(Match.class).where("category = ?", "COMPLETED").list();
        assertEquals(1, completed.size());
        assertEquals("901", completed.get(0).getId());
        List<Player> players = db.query(Player.class).where("matchRemoteId = ?", "901").list();
        List<String> userIds = new ArrayList<>();
        for (Player p : players) {
            userIds.add(p.getUserId());
        }
        assertTrue(userIds.contains("1") && userIds.contains("2") && userIds.size() == 2);
        assertEquals(1, db.query(Match.class).where("id = ?", "902").list().size());
    }
}
