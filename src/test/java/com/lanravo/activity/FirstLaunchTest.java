/*
 * Drives the first launch through the app's real screens against the test server. The launcher
 * starts the welcome screen, which makes a guest and shows the intro slides, then the avatar
 * screen where the name and picture are set. Other tests leave during the intro or enter a refused
 * name. Others sign in to an existing account, or enter a wrong password and ask for a reset, from
 * both the intro and home's switch accounts. Helpers read what the server holds for the signed-in
 * player and find dialogs by their fragment tags.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bradelia.blokzwithskillz.BlokzActivity;
import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.FTUEFragment;
import com.lanravo.fragment.PickAvatarFragment;
import com.lanravo.fragment.WelcomeExistingFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstLaunchTest extends AppTest {

    /** From the launcher to the intro of a fresh guest. */
    private WelcomeActivity launchToIntro() throws Exception {
        // Built from a MAIN intent as a real launch is; idle lets it start the welcome activity,
        // which follow then builds.
        BlokzActivity launcher = Robolectric.buildActivity(BlokzActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        final WelcomeActivity welcome = follow(launcher, WelcomeActivity.class);
        // Polled for because the intro may only come after answers from the server.
        waitFor("intro", () -> fragment(welcome, FTUEFragment.class) != null);
        return welcome;
    }

    /** Lets the slides' timers run out (intro.video.length is 10 s, after a 1 s start delay). */
    private static PickAvatarFragment slidesRunOut(WelcomeActivity welcome) {
        // Twelve seconds of looper time cover the 1 s delay and 10 s of slides with a second to
        // spare. The fragment is then looked up by tag and is null if the slides did not lead to
        // it.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        return (PickAvatarFragment) welcome.getSupportFragmentManager().findFragmentByTag("SKZ_PICK_AVATAR_FRAGMENT");
    }

    /** The user the server now holds for the player the app is signed in as. */
    private User serverUser() throws Exception {
        // Fetched fresh from the server, not read from preferences, so tests check what the server
        // actually stored.
        final User[] user = new User[1];
        ApiClient.getInstance(app).user().getUser(new Callback<User>() {
            @Override
            public void success(User u, Response response) {
                user[0] = u;
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitFor("user", () -> user[0] != null);
        return user[0];
    }

    /**
     * Returns null when no fragment has the tag; the cast throws if the tagged fragment is not a
     * DialogFragment.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Fills in the sign-in form (the switch accounts form) shown under the tag and submits it. */
    private static void submitSignIn(FragmentActivity activity, String tag, String username, String password) {
        // The form is the dialog fragment's own view, so the tag must name a dialog that is
        // already showing with its view made.
        View form = dialog(activity, tag).getView();
        ((EditText) form.findViewById(R.id.user_login)).setText(username);
        ((EditText) form.findViewById(R.id.user_password)).setText(password);
        form.findViewById(R.id.login).performClick();
    }

    private static String alertText(FragmentActivity activity) {
        // Returns null until the general alert is added and its dialog is created, so the result
        // can be polled with waitFor.
        DialogFragment alert = dialog(activity, GeneralAlertDialog.TAG);
        return alert == null || alert.getDialog() == null ? null
                : text(alert.getDialog().getWindow().getDecorView(), R.id.skz_error_text);
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void firstLaunchMakesAGuestWhoseAvatarAndNameReachTheServerAndTheFirstMatch() throws Exception {
        final WelcomeActivity welcome = launchToIntro();
        User guest = LanravoUserPreferences.instance(app).getUser();
        // The locally stored guest must be the user the server answers for, so the account exists
        // on both sides before the intro runs.
        assertEquals(guest.getId(), serverUser().getId());

        // the slides advance on their timer, then the avatar screen opens
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewPager pager = (ViewPager) welcome.getSupportFragmentManager().findFragmentByTag("SKZ_FTUE_SLIDE_FRAGMENT")
                .getView().findViewById(R.id.image_slideshow_viewpager);
        // After the first second the pager is on slide 0; four more seconds move it to slide 1.
        assertEquals(0, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        // Continues on the same clock: slidesRunOut adds twelve seconds on top of the five already
        // run.
        final PickAvatarFragment pick = slidesRunOut(welcome);
        assertNotNull("no avatar screen after the slides", pick);

        // pick an image as the chooser would answer
        File image = new File(app.getCacheDir(), "picked.png");
        // A real 64 by 64 PNG in the cache directory, so the app can decode the file that the
        // chooser's answer points to.
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        pick.getView().findViewById(R.id.skz_avatar_choose).performClick();
        // The avatar button starts an activity for result. Its intent is answered with RESULT_OK
        // and the image's file URI, as a picker would answer.
        ShadowActivity.IntentForResult chooser = shadowOf(welcome).getNextStartedActivityForResult();
        shadowOf(welcome).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Picasso hands its results over in batches 200 ms apart, on the clock the main looper moves
        waitFor("picked image", () -> {
            // Each check moves the looper clock 100 ms, so every second check crosses a 200 ms
            // batch. The image counts as loaded once a BitmapDrawable is set.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ((ImageView) pick.getView().findViewById(R.id.skz_avatar)).getDrawable() instanceof BitmapDrawable;
        });

        ((EditText) pick.getView().findViewById(R.id.skz_username)).setText("NewBlokzer");
        pick.getView().findViewById(R.id.skz_btn_next).performClick();
        // The welcome activity finishing is the sign that the name and picture were accepted and
        // home was started.
        waitFor("home", welcome::isFinishing);

        HomeActivity home = follow(welcome, HomeActivity.class);
        idle();
        // Home offers the first match straight away as the vs dialog, and its tournament argument
        // must have id 102.
        DialogFragment vs = dialog(home, "vs");
        assertNotNull("first match not offered", vs);
        assertEquals("102", ((Tournament) vs.getArguments().getParcelable(".tournament")).getId());

        User held = serverUser();
        assertEquals(guest.getId(), held.getId());
        assertEquals("NewBlokzer", held.getUsername());
        // The uploaded picture must be served by the same server, so its URL starts with serverUrl
        // followed by the avatars path.
        assertTrue(held.getAvatarUrl(), held.getAvatarUrl().startsWith(serverUrl + "/avatars/"));
    }

    @Test
    public void introOpensOnReturnWhenTheGuestWasMadeWhileTheAppWasAway() throws Exception {
        BlokzActivity launcher = Robolectric.buildActivity(BlokzActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        // The welcome activity is built and paused at once, so the set-up answers arrive while it
        // is in the background.
        final ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().pause();
        final LanravoPreferences prefs = LanravoPreferences.instance(app);
        // Stored settings and ad units show that the start-up answers came back while the screen
        // was paused.
        waitFor("set-up answers", () -> !prefs.getSettings().isEmpty() && prefs.getMopubAdUnits().length > 0);
        assertNull(fragment(welcome.get(), FTUEFragment.class));
        welcome.resume();
        waitFor("intro", () -> fragment(welcome.get(), FTUEFragment.class) != null);
    }

    @Test
    public void guestWhoLeftDuringTheIntroIsWelcomedBackAndContinuesHome() throws Exception {
        // The first launch leaves a guest at the intro; a second launcher then finds this stored
        // player.
        launchToIntro();
        String guestName = LanravoUserPreferences.instance(app).getUser().getUsername();
        BlokzActivity launcher = Robolectric.buildActivity(BlokzActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        WelcomeActivity again = follow(launcher, WelcomeActivity.class);
        // The welcome-back fragment must be present right after follow, with no wait, and must
        // show the guest's name.
        WelcomeExistingFragment existing = (WelcomeExistingFragment) fragment(again, WelcomeExistingFragment.class);
        assertNotNull("no welcome back for the stored player", existing);
        assertEquals(guestName, text(existing.getView(), R.id.username));
        existing.getView().findViewById(R.id.button).performClick();
        follow(again, HomeActivity.class);
    }

    @Test
    public void nameLongerThan26CharactersOrTakenIsRefusedWithItsAlert() throws Exception {
        WelcomeActivity welcome = launchToIntro();
        String guestName = LanravoUserPreferences.instance(app).getUser().getUsername();
        PickAvatarFragment pick = slidesRunOut(welcome);
        EditText name = (EditText) pick.getView().findViewById(R.id.skz_username);

        // Twenty-seven characters; the length alert already shows after idle, with no wait for the
        // server.
        name.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ1");
        pick.getView().findViewById(R.id.skz_btn_next).performClick();
        idle();
        assertEquals(app.getString(R.string.skz_username_length_exceed_limit), alertText(welcome));

        // A name that another account already holds. This alert needs the server's answer, so it
        // is polled for.
        name.setText("RivalRuby");
        pick.getView().findViewById(R.id.skz_btn_next).performClick();
        waitFor("taken", () -> app.getString(R.string.skz_username_already_exists).equals(alertText(welcome)));

        // Neither refusal changed the guest's name on the server or started another screen.
        assertEquals(guestName, serverUser().getUsername());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void signingInWithAKnownAccountReachesHomeAsThatPlayer() throws Exception {
        WelcomeActivity welcome = launchToIntro();
        welcome.findViewById(R.id.skz_ftue_sign_in_btn).performClick();
        idle();
        // while the player types, the slides' timers run out without taking the form away
        assertNull(slidesRunOut(welcome));

        submitSignIn(welcome, "SKZ_SIGN_IN_FRAGMENT", "RivalRuby", "rival123");
        // peek leaves the started intent in place, so follow can still take it and check it.
        waitFor("home", () -> shadowOf(welcome).peekNextStartedActivity() != null);

        follow(welcome, HomeActivity.class);
        // The stored player is now the account that signed in, which has id 2 on the test server.
        assertEquals("2", LanravoUserPreferences.instance(app).getUser().getId());
        assertEquals("RivalRuby", serverUser().getUsername());
    }

    @Test
    public void wrongPasswordShowsTheErrorWhoseForgotSendsAReset() throws Exception {
        final WelcomeActivity welcome = launchToIntro();
        welcome.findViewById(R.id.skz_ftue_sign_in_btn).performClick();
        idle();
        submitSignIn(welcome, "SKZ_SIGN_IN_FRAGMENT", "blokzfan", "not-the-password");
        waitFor("sign-in error", () -> dialog(welcome, "sign_in_error_dialog") != null);
        // The wrong password keeps the welcome screen in place. The error dialog's negative button
        // opens the forgot-login dialog.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        AlertDialog error = (AlertDialog) dialog(welcome, "sign_in_error_dialog").getDialog();
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Dialog forgot = dialog(welcome, "forgot_login_dialog").getDialog();
        // The name goes into the dialog's first EditText, and the positive button sends the reset
        // request.
        firstEditText(forgot.getWindow().getDecorView()).setText("blokzfan");
        ((AlertDialog) forgot).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polled for, because the reset-sent alert only shows after the server answers.
        waitFor("reset sent", () -> app.getString(R.string.skz_password_reset_sent).equals(alertText(welcome)));
    }

    @Test
    public void switchAccountsSignsInAsAnotherPlayer() throws Exception {
        // Being signed in with the intro marked seen makes the launcher go straight to home.
        signIn("blokzfan", "blokz123");
        LanravoUserPreferences.instance(app).setHasSeenFTUE(true);
        BlokzActivity launcher = Robolectric.buildActivity(BlokzActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        final HomeActivity home = follow(launcher, HomeActivity.class);
        home.findViewById(R.id.skz_home_menu).performClick();
        // Menu, then the account screen, whose switch button opens the form tagged SwitchAccounts.
        home.findViewById(R.id.menu_account).performClick();
        idle();
        home.findViewById(R.id.my_account_switch).performClick();
        idle();

        submitSignIn(home, "SwitchAccounts", "ZedZapper", "zed12345");
        waitFor("home again", () -> shadowOf(home).peekNextStartedActivity() != null);

        follow(home, HomeActivity.class);
        // The stored player is now id 3, and the server must answer with that same player.
        assertEquals("3", LanravoUserPreferences.instance(app).getUser().getId());
        assertEquals("ZedZapper", serverUser().getUsername());
    }

    @Test
    public void forgotFromSwitchAccountsOnHomeAlsoTellsTheResetWasSent() throws Exception {
        signIn("blokzfan", "blokz123");
        // Home is built directly rather than through the launcher; the forms below are hosted by
        // home, not by the welcome screen.
        final HomeActivity home = home();
        home.findViewById(R.id.skz_home_menu).performClick();
        home.findViewById(R.id.menu_account).performClick();
        idle();
        home.findViewById(R.id.my_account_switch).performClick();
        idle();
        submitSignIn(home, "SwitchAccounts", "RivalRuby", "wrong-password");
        waitFor("sign-in error", () -> dialog(home, "sign_in_error_dialog") != null);

        ((AlertDialog) dialog(home, "sign_in_error_dialog").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Dialog forgot = dialog(home, "forgot_login_dialog").getDialog();
        firstEditText(forgot.getWindow().getDecorView()).setText("RivalRuby");
        ((AlertDialog) forgot).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("reset sent", () -> app.getString(R.string.skz_password_reset_sent).equals(alertText(home)));
    }
}
