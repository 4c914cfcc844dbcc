/*
 * Exercises push handling end to end: registering a device token, then delivering a message while
 * home is in the background, in front, or behind another activity, and the two in-app ways to
 * register, the debug menu and the push prompt. deliver() stands in for the push provider by
 * calling the routing service's onHandleIntent directly. The @Before step resets the lifecycle
 * monitor's static state so that every test starts with no activity in front. Registration and the
 * server check are asynchronous, so tests poll with waitFor. serverHolds asks the server by
 * deleting the token, so a true answer also removes it and is always the last check on that token.
 */
package com.lanravo.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bradelia.blokzwithskillz.LanravoTournamentActivity;
import com.lanravo.AppTest;
import com.lanravo.BuildConfig;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.fragment.dialog.PushNotificationDialog;
import com.lanravo.model.User;
import com.lanravo.util.LanravoPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    private LanravoPreferences prefs;

    /**
     * A fresh process has no activity in front: the lifecycle monitor's counts are static and would
     * otherwise keep the activities earlier tests left resumed.
     */
    @Before
    public void noActivityInFront() throws Exception {
        // The nested monitor is reached by its binary name through Class.forName. Zero active
        // activities and no home in front is the state in which a message takes the background
        // path, a system notification; without the reset, counts from earlier tests would leak in.
        Class<?> monitor = Class.forName(PushRoutingService.class.getName() + "$Monitor");
        ReflectionHelpers.setStaticField(monitor, "sActiveCount", 0);
        ReflectionHelpers.setStaticField(monitor, "sActiveHome", false);
        // Read once per test, after the reset; the tests use it to read the stored token, the
        // registered ids, the stored messages and the prompt choice.
        prefs = LanravoPreferences.instance(app);
    }

    /** Delivers a message as the push provider does: an intent to the routing service. */
    private void deliver(PushMessage message) {
        // A fresh service is built through Robolectric, so its create step has run. onHandleIntent
        // is then called on the test thread, so routing ends before idle() runs the main-looper
        // work it queued, such as fragment transactions.
        PushRoutingService service = Robolectric.buildService(PushRoutingService.class).create().get();
        service.onHandleIntent(new Intent(app, PushRoutingService.class).putExtra(PushRoutingService.EXTRA_PUSH_MSG, message));
        idle();
    }

    /**
     * Sets only the fields these tests need. navigation is a destination name such as "Help", or
     * null for none. The icon is any existing drawable, because a posted notification needs a
     * small icon.
     */
    private static PushMessage message(String title, String text, String navigation) {
        PushMessage message = new PushMessage();
        message.title = title;
        message.message = text;
        message.smallIcon = R.drawable.ic_flag_unknown;
        message.navigation = navigation;
        return message;
    }

    /** Whether the server holds the token: deleting it through the app's API succeeds only then. */
    private boolean serverHolds(String userId, String tokenId) throws Exception {
        // A one-slot array because the anonymous callback can only write through an effectively
        // final local. null means no answer yet, which is what waitFor polls on.
        final Boolean[] held = new Boolean[1];
        ApiClient.getInstance(app).user().deletePushToken(userId, tokenId, new Callback<Response>() {
            @Override
            public void success(Response o, Response response) {
                held[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                held[0] = false;
            }
        });
        waitFor("token delete", () -> held[0] != null);
        // Safe to unbox: waitFor returns only once one of the callbacks has filled the slot.
        return held[0];
    }

    private void waitForRegistration() throws Exception {
        // The token text is stored before the server answers; as the debug-menu test shows, its id
        // stays null until registration with the server completes. The id is therefore the sign
        // that registration has finished.
        waitFor("registration", () -> prefs.getPushToken() != null && prefs.getPushToken().id != null);
    }

    @Test
    public void registeringATokenStoresItOnTheServerAndInThePreferences() throws Exception {
        User user = signIn("blokzfan", "blokz123");
        // The player is already signed in, so the token goes straight to the server. The test then
        // expects the same text stored, the server id among the registered ids, the state flag set
        // and the server holding the token.
        Lanravo.registerPushToken(app, "device-token-1");
        waitForRegistration();
        PushToken token = prefs.getPushToken();
        assertEquals("device-token-1", token.token);
        assertTrue(prefs.getRegisteredPushIDS().contains(token.id));
        assertTrue(prefs.getPushTokenState());
        assertTrue(serverHolds(user.getId(), token.id));
    }

    @Test
    public void messageInTheBackgroundPostsANotificationThatOpensHome() throws Exception {
        signIn("blokzfan", "blokz123");
        // After the @Before reset nothing is in front, so this message must become a system
        // notification rather than a banner.
        deliver(message("Need help?", "Our FAQ has answers", "Help"));

        // The shadow manager lists every notification posted; exactly one is expected, carrying
        // the message's title and text as extras.
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Need help?", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Our FAQ has answers", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent wrapped by the notification's PendingIntent, which the
        // test launches by hand to stand for the tap.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens home, which follows the message's navigation.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof HelpFragment);
    }

    @Test
    public void messageWithHomeInFrontShowsTheBannerThatClosesOnTouch() throws Exception {
        signIn("blokzfan", "blokz123");
        HomeActivity home = home();
        // With home resumed, the same kind of message shows an InAppNotification banner, and no
        // system notification may be posted.
        deliver(message("Your turn", "RivalRuby played", "Help"));

        InAppNotification banner = (InAppNotification) fragment(home, InAppNotification.class);
        assertNotNull(banner);
        assertEquals("Your turn", text(banner.getView(), R.id.skz_notification_title));
        assertEquals("RivalRuby played", text(banner.getView(), R.id.skz_notification_message));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        View root = banner.getView().findViewById(R.id.skz_notification_root);
        // A single ACTION_DOWN at (10, 10) on the banner root is expected both to dismiss the
        // banner and to follow the message's "Help" navigation.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        assertNull(fragment(home, InAppNotification.class));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof HelpFragment);
        // Back leaves the screen the banner opened, without the banner.
        home.onBackPressed();
        idle();
        // The banner must not come back from the back stack.
        assertNull(fragment(home, InAppNotification.class));
    }

    @Test
    public void messageWithAnotherScreenInFrontIsStoredAndShownLater() throws Exception {
        signIn("blokzfan", "blokz123");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Home is built and then paused, so it exists but is not the screen in front.
        home.pause();
        // The game is in front.
        ActivityController<LanravoTournamentActivity> other = Robolectric.buildActivity(LanravoTournamentActivity.class).setup();

        // With a screen other than home in front, the message gives neither a banner nor a
        // notification. It is expected to be kept in the preferences.
        deliver(message("Results are in", "You won!", null));
        assertNull(fragment(home.get(), InAppNotification.class));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // The order matters: the other screen leaves first, then home resumes, and the monitor
        // sees home come to the front and shows the stored message.
        other.pause();
        home.resume();
        idle();
        InAppNotification banner = (InAppNotification) fragment(home.get(), InAppNotification.class);
        assertNotNull(banner);
        assertEquals("Results are in", text(banner.getView(), R.id.skz_notification_title));
        // Shown once: the stored message is gone.
        assertEquals(0, prefs.getPushMessages().length);
    }

    @Test
    public void volumeSequenceOpensTheDebugMenuWhoseRegisterButtonRegisters() throws Exception {
        // The game gave its token before the player signed in: it is kept, not yet sent.
        Lanravo.registerPushToken(app, "device-token-2");
        User user = signIn("blokzfan", "blokz123");
        // A null id means the token was kept but not sent, because there was no player to send it
        // for.
        assertNull(prefs.getPushToken().id);
        HomeActivity home = home();

        int up = KeyEvent.KEYCODE_VOLUME_UP, down = KeyEvent.KEYCODE_VOLUME_DOWN;
        // A nine-key sequence. The loop checks after every key that the menu appears only after
        // the last one, so no shorter prefix opens it; for example, at i = 7 the expected value is
        // false.
        int[] keys = {down, up, up, down, down, up, down, up, down};
        for (int i = 0; i < keys.length; i++) {
            // onKeyUp is called directly with an ACTION_UP event, skipping real key dispatch.
            home.onKeyUp(keys[i], new KeyEvent(KeyEvent.ACTION_UP, keys[i]));
            idle();
            assertEquals(i == keys.length - 1, fragment(home, DebugMenuFragment.class) != null);
        }
        View menu = fragment(home, DebugMenuFragment.class).getView();
        String details = text(menu, R.id.debug_menu_text);
        // Each detail line is checked together with its trailing newline. On a failure, the first
        // argument prints the whole text.
        assertTrue(details, details.contains("SDK: " + BuildConfig.VERSION_NAME + "\n"));
        assertTrue(details, details.contains("App version: " + prefs.getApplicationVersion() + "\n"));
        assertTrue(details, details.contains("Game id: " + prefs.getGameId() + "\n"));
        assertTrue(details, details.contains("Username: blokzfan\nUser id: 1\nPush token: device-token-2\n"));

        // The register button is expected to send the token kept since before sign-in, which gives
        // it a server id.
        menu.findViewById(R.id.debug_menu_register).performClick();
        waitForRegistration();
        assertEquals("device-token-2", prefs.getPushToken().token);
        assertTrue(serverHolds(user.getId(), prefs.getPushToken().id));
    }

    @Test
    public void pushPromptIsOfferedUntilTheChoiceIsMadeAndAcceptingRegisters() throws Exception {
        // As in the debug-menu test, the token comes before sign-in, so the prompt has a token to
        // register.
        Lanravo.registerPushToken(app, "device-token-3");
        User user = signIn("blokzfan", "blokz123");
        HomeActivity home = home();

        home.gotoDestination("PushNotification", null, null);
        idle();
        PushNotificationDialog prompt = (PushNotificationDialog) fragment(home, PushNotificationDialog.class);
        prompt.getView().findViewById(R.id.cancel).performClick();
        idle();
        assertNull(fragment(home, PushNotificationDialog.class));
        // Cancel closes the prompt without recording a choice, so the same destination offers the
        // prompt again.
        assertFalse(prefs.notificationSettingChosen());

        home.gotoDestination("PushNotification", null, null);
        idle();
        prompt = (PushNotificationDialog) fragment(home, PushNotificationDialog.class);
        // Accepting records the choice and starts registration, which the test waits for.
        prompt.getView().findViewById(R.id.update).performClick();
        idle();
        waitForRegistration();
        assertTrue(prefs.notificationSettingChosen());
        assertTrue(serverHolds(user.getId(), prefs.getPushToken().id));

        home.gotoDestination("PushNotification", null, null);
        idle();
        // Once a choice is recorded, the destination opens nothing.
        assertNull(fragment(home, PushNotificationDialog.class));
    }
}
