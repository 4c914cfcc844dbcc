/*
 * Shared base for the app's Robolectric tests. One TournamentServer runs per test class, started
 * before its tests and stopped after them. Before each test, the app's cached singletons and bus
 * subscribers are cleared and the app is pointed at that server's URL. Helpers drive the app's own
 * API client with callbacks and poll the main looper until answers arrive. Other helpers build
 * activities from the intents that earlier activities started, as Android would, and search view
 * trees for what a test checks.
 */
package com.lanravo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiCommon;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.WelcomeBackFragment;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.push.PushRoutingService;
import com.lanravo.server.TournamentServer;
import com.lanravo.util.BusProvider;
import com.lanravo.util.FontManager;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ThemeManagerUtil;
import com.squareup.otto.Bus;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import retrofit.Callback;
import retrofit.LanravoError;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a tournament server stand-in per test class, the app pointed at it, and
 * the app's singletons dropped between tests so each test starts from a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static so every test of a class talks to the same running server; serverUrl is the address
     * the app is pointed at.
     */
    protected static TournamentServer server;
    protected static String serverUrl;
    /**
     * Set anew in pointAppAtServer before each test.
     */
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TournamentServer();
        serverUrl = server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws Exception {
        // Every static field whose type is its own class is set to null. This drops the instance
        // each of these classes keeps of itself, so no state from an earlier test is reused.
        for (Class<?> c : new Class<?>[]{LanravoPreferences.class, LanravoUserPreferences.class, ApiClient.class,
                ApiTransactions.class, LanravoDBHelper.class, FontManager.class, ThemeManagerUtil.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Screens of earlier tests are never destroyed: they must not keep receiving events.
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        Field singletonBus = SingletonBus.class.getDeclaredField("mBus");
        singletonBus.setAccessible(true);
        for (Object bus : new Object[]{singletonBus.get(SingletonBus.INSTANCE), BusProvider.getInstance(),
                MatchManager.EVENTS, PushRoutingService.PUSH_MESSAGE_BUS}) {
            ((Map<?, ?>) handlers.get(bus)).clear();
        }
        // Reset so that a paused state left by an earlier test does not carry over.
        SingletonBus.INSTANCE.setPaused(false);
        app = RuntimeEnvironment.getApplication();
        // Must run after the preferences singleton was dropped above, so the URL lands in the
        // instance this test's app code will use.
        LanravoPreferences.instance(app).setServerUrl(serverUrl);
    }

    protected User signIn(String username, String password) throws Exception {
        return signIn(username, password, true);
    }

    /**
     * Signs in through the app's API client and stores the player as the app does; with
     * resultsSeen, the player has seen the results of the matches finished so far.
     */
    protected User signIn(String username, String password, boolean resultsSeen) throws Exception {
        // The flag is a one-element array because an anonymous callback can change the contents of
        // a captured variable but not the variable itself.
        final boolean[] done = new boolean[1];
        ApiClient.getInstance(app).login(username, password, new LanravoCallback<Object>((FragmentActivity) null) {
            @Override
            public void success(Object o) {
                done[0] = true;
            }

            @Override
            public void failure(LanravoError error) {
                fail("sign-in failed");
            }
        });
        waitFor("sign-in", () -> done[0]);
        // Read back from the client after success and saved to preferences, so screens built later
        // see this player as signed in.
        User user = ApiClient.getInstance(app).user().getUser();
        LanravoUserPreferences.instance(app).updateUser(user);
        // With resultsSeen, the matches are loaded first so the completed ones can be marked seen;
        // otherwise screens built next could still count them as new.
        if (resultsSeen) {
            refreshMatches();
            MatchManager matches = new MatchManager(app);
            matches.markAsSeen(new ArrayList<>(matches.getNewMatches("COMPLETED").values()));
        }
        return user;
    }

    /**
     * Refreshes the signed-in player's matches through the app's client and waits until they are
     * stored.
     */
    protected void refreshMatches() throws Exception {
        final boolean[] loaded = new boolean[1];
        ApiClient.getInstance(app).updateUserMatches(new ApiCommon.CompletionCallback() {
            @Override
            public void complete() {
                loaded[0] = true;
            }
        });
        waitFor("matches", () -> loaded[0]);
    }

    /**
     * Reports the player's score in the match through the app's client, as the game does.
     */
    protected void finish(User user, Match match, int score) throws Exception {
        // The patch marks the match FINISHED with a whole-number score. Because updateScore goes
        // through call, a server error is thrown here.
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "FINISHED";
        patch.score = new BigDecimal(score);
        // The match entry is identified by the player's id within the match, not by the user id.
        AppTest.<HashMap>call("score", cb -> ApiClient.getInstance(app).user().updateScore(user.getId(), match.getId(),
                match.getPlayerByUser(user).getId(), null, patch, cb));
    }

    /**
     * A new guest, signed up and signed in as the app makes one.
     */
    protected User guest() throws Exception {
        final boolean[] done = new boolean[1];
        ApiClient.getInstance(app).createUserAndLogIn(new LanravoCallback<Object>((FragmentActivity) null) {
            @Override
            public void success(Object o) {
                done[0] = true;
            }

            @Override
            public void failure(LanravoError error) {
                throw new AssertionError("guest sign-up failed");
            }
        }, null);
        waitFor("guest", () -> done[0]);
        User user = ApiClient.getInstance(app).user().getUser();
        LanravoUserPreferences.instance(app).updateUser(user);
        return user;
    }

    protected static HomeActivity home() {
        // setup runs create, start and resume, so the returned home is already running.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * The welcome back that the home shows, once its view is made.
     */
    protected static View welcomeBack(HomeActivity home) throws Exception {
        // The fragment can be added before its view exists, so both are checked.
        waitFor("welcome back", () -> fragment(home, WelcomeBackFragment.class) != null && fragment(home, WelcomeBackFragment.class).getView() != null);
        return fragment(home, WelcomeBackFragment.class).getView();
    }

    protected static void drawer(HomeActivity home, int item) {
        // The menu button is clicked before the item is looked up; idle then runs whatever the
        // item's click posted.
        home.findViewById(R.id.skz_home_menu).performClick();
        home.findViewById(item).performClick();
        idle();
    }

    /**
     * The first shown view under root that passes the test, depth first.
     */
    protected static View find(View root, Predicate<View> test) {
        // A view that passes the test but is not shown is skipped, though its children are still
        // searched. isShown also requires every ancestor to be visible.
        if (test.test(root) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the answer of one of the app's own API calls; a failure is thrown.
     */
    protected static <T> T call(String what, Consumer<Callback<T>> request) throws Exception {
        // Holds either the answer or the RetrofitError, so one reference records both that the
        // call finished and how it ended.
        final AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                result.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                result.set(error);
            }
        });
        waitFor(what, () -> result.get() != null);
        // The error is rethrown on the test thread, so the test fails with the server's error
        // instead of a timeout.
        if (result.get() instanceof RetrofitError) {
            throw (RetrofitError) result.get();
        }
        @SuppressWarnings("unchecked") T t = (T) result.get();
        return t;
    }

    protected static <T> T call(Consumer<Callback<T>> request) throws Exception {
        return call("answer", request);
    }

    /**
     * Runs the main looper until the condition holds (network answers arrive on other threads).
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Deadline of 15 s of wall-clock time. Each round idles the main looper, checks the
        // condition, then sleeps 20 ms so network threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idled before each check so that callbacks posted to the main thread run and can
            // change what the condition reads.
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here when time runs out.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Builds, as Android would, the activity that the given one started last, which must be of the
     * expected class.
     */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // The intent is taken off the shadow's record of started activities. It is then checked by
        // component class name before it is used to build the expected activity through create,
        // start and resume.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    protected static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type) {
        // Returns the first fragment of the given type among those the support manager holds, or
        // null if none has been added yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        // Throws if no view has the id or if that view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper; unlike waitFor, it does not wait for
        // network answers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
