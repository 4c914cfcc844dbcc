/*
 * Robolectric UI tests drive HomeActivity through the drawer, the match stream and dialogs, then
 * check both the views and, through ApiClient, the account on the server. Each test signs in or
 * creates a guest before calling home(), so the activity starts with that session. Server answers
 * arrive asynchronously, so every step that loads data is followed by waitFor on a view condition
 * rather than a single idle(). The helpers scope lookups to the fragment container and climb view
 * parents from a matched text up to the row or card that holds the control to click.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ShoutoutPurchaseDialog;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.model.Shoutout;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.AvatarImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile, trophies and shoutouts, from the drawer and the stream, against the server
 * stand-in. Tests that change an account use a fresh guest, except the claim of blokzfan's one
 * awarded trophy, which no other test reads.
 */
public class ProfileTest extends AppTest {

    // region helpers

    static View withText(View root, int id, String text) {
        // Returns whatever find yields for a TextView with this id whose shown text equals the
        // given string exactly; the text is compared through toString so styled text still
        // matches. Callers treat null as not shown yet, which is why it appears inside waitFor
        // conditions.
        return find(root, v -> v.getId() == id && v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Returns null while no GeneralAlertDialog is registered under its tag or its Dialog is not
     * yet created, otherwise the message text; waitFor polls this until a refusal appears.
     */
    static String alert(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        return dialog == null || dialog.getDialog() == null ? null
                : ((TextView) dialog.getDialog().findViewById(R.id.skz_error_text)).getText().toString();
    }

    /**
     * Walks up from a shoutout's text to the enclosing item view, the one that takes the click.
     * The text must lie inside such an item: if none is found, the climb reaches a parent that is
     * not a View and the cast or a null parent makes it fail instead of returning.
     */
    private static View row(View text) {
        while (text.getId() != R.id.skz_shoutout_item) {
            text = (View) text.getParent();
        }
        return text;
    }

    /**
     * Lookups go under the fragment container rather than the whole window, so they only see what
     * the current screen shows.
     */
    private static View screen(HomeActivity home) {
        return home.findViewById(R.id.contents_container);
    }

    /**
     * The username equals the expected name only after the profile data has arrived, so the wait
     * confirms loading before the fragment is returned.
     */
    private ProfileFragment ownProfile(HomeActivity home, String username) throws Exception {
        drawer(home, R.id.menu_profile);
        waitFor("profile", () -> username.equals(text(screen(home), R.id.skz_profile_username)));
        return (ProfileFragment) fragment(home, ProfileFragment.class);
    }

    // endregion

    @Test
    public void ownProfileShowsTheServersDataAndRank() throws Exception {
        // The values below are this account's data on the test server, for example 42.5 formatted
        // through the winnings string and 2 of 4 trophies; the ticket layer and edit button are
        // shown because the profile is the player's own.
        signIn("blokzfan", "blokz123");
        HomeActivity home = home();
        ownProfile(home, "blokzfan");
        View root = screen(home);
        assertEquals("Good game!", text(root, R.id.skz_profile_taunt_text));
        assertEquals(app.getString(R.string.skz_profile_pro_league), text(root, R.id.skz_profile_rank_header_title));
        assertEquals(app.getString(R.string.skz_leader_winnings_cash_fmt, 42.5f), text(root, R.id.skz_leader_winner_user_winnings));
        assertEquals("1", text(root, R.id.skz_profile_wins));
        assertEquals(app.getString(R.string.skz_profile_trophies_progress_text, 2, 4), text(root, R.id.skz_profile_trophies_progress_text));
        assertTrue(root.findViewById(R.id.ticketz_layer).isShown());
        assertTrue(root.findViewById(R.id.skz_profile_username_edit).isShown());
    }

    @Test
    public void profileTurnedBeforeTheServerAnswersIsShownAgain() throws Exception {
        signIn("blokzfan", "blokz123");
        // The activity is built directly rather than through home() so the test keeps the
        // controller and can recreate it.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.get().findViewById(R.id.skz_home_menu).performClick();
        controller.get().findViewById(R.id.menu_profile).performClick();
        // A rotation at once: the answer reaches the screen that has gone.
        controller.recreate();
        // The sleep lets the server answer come back while the first activity is already gone;
        // idle() then runs the queued main-thread work, and the final wait requires the new
        // activity to show the profile.
        Thread.sleep(2000);
        idle();
        HomeActivity home = controller.get();
        waitFor("profile", () -> "blokzfan".equals(text(screen(home), R.id.skz_profile_username)));
    }

    @Test
    public void anotherPlayersProfileFromTheStreamShowsTheirDataAndTrophies() throws Exception {
        signIn("blokzfan", "blokz123");
        HomeActivity home = home();
        // The completed match 901 against RivalRuby: its row's avatar opens her profile.
        waitFor("stream", () -> withText(home.getWindow().getDecorView(), R.id.subtitle, "vs RivalRuby") != null);
        // The stream row is found by climbing from its subtitle to the item view, so the avatar
        // clicked belongs to that same match.
        View row = withText(home.getWindow().getDecorView(), R.id.subtitle, "vs RivalRuby");
        while (row.getId() != R.id.item) {
            row = (View) row.getParent();
        }
        AvatarImageView avatar = (AvatarImageView) row.findViewById(R.id.avatar);
        avatar.performClick();
        idle();
        // The username view is checked first because polling can start before the profile fragment
        // has replaced the stream.
        waitFor("profile", () -> screen(home).findViewById(R.id.skz_profile_username) != null
                && "RivalRuby".equals(text(screen(home), R.id.skz_profile_username)));
        View root = screen(home);
        assertEquals("Too easy!", text(root, R.id.skz_profile_taunt_text));
        assertEquals(app.getString(R.string.skz_leader_winnings_cash_fmt, 120.5f), text(root, R.id.skz_leader_winner_user_winnings));
        // On another player's profile, editing and the ticket layer are hidden and reporting is
        // offered instead.
        assertFalse(root.findViewById(R.id.skz_profile_username_edit).isShown());
        assertFalse(root.findViewById(R.id.ticketz_layer).isShown());
        assertTrue(root.findViewById(R.id.skz_profile_report_player).isShown());
        // Her record against the player (she lost match 901) is one tap away.
        root.findViewById(R.id.skz_profile_view_vs_you_btn).performClick();
        // No idle() is needed here: the record title changes within the click itself.
        assertEquals(app.getString(R.string.skz_profile_view_vs_you), text(root, R.id.skz_profile_record_title));

        root.findViewById(R.id.skz_profile_view_trophies_btn).performClick();
        idle();
        waitFor("her trophies", () -> withText(screen(home), R.id.skz_trophy_name, "First Win") != null);
        assertNotNull(fragment(home, GeneralTrophiesFragment.class));
        // The list is hers: a trophy held by the signed-in account must not appear in it.
        assertNull(withText(screen(home), R.id.skz_trophy_name, "High Roller"));
    }

    @Test
    public void editingSetsANewAvatarAndNameOnTheServer() throws Exception {
        // A fresh guest keeps the rename and new avatar away from the accounts other tests read.
        User guest = guest();
        HomeActivity home = home();
        ProfileFragment profile = ownProfile(home, guest.getUsername());
        screen(home).findViewById(R.id.skz_profile_username_edit).performClick();
        idle();
        PickAvatarFragment pick = (PickAvatarFragment) fragment(home, PickAvatarFragment.class);
        View edit = pick.getView();
        // The name is built from the guest's id so each run's name differs, e.g. id 57 gives
        // "Edited57".
        String name = "Edited" + guest.getId();
        ((TextView) edit.findViewById(R.id.skz_username)).setText(name);

        // The player picks a picture from the gallery.
        edit.findViewById(R.id.skz_avatar_choose).performClick();
        // The chooser intent is kept so the result below is delivered as the answer to that same
        // request.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Uri picture = Uri.parse("content://com.lanravo.test/picture.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes are registered for the content URI so the app can open the picked picture
        // through its content resolver.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        // Picasso hands decoded pictures over in batches, after a delay on its own clock.
        waitFor("picture", () -> {
            // Each poll advances the main looper clock by 250 ms, which lets Picasso's delayed
            // batch reach the view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            android.graphics.drawable.Drawable shown = ((ImageView) edit.findViewById(R.id.skz_avatar)).getDrawable();
            // The wait ends only when the avatar holds a bitmap 640 pixels wide, the size the
            // picked 64-pixel picture has once the app has processed it.
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 640;
        });

        edit.findViewById(R.id.skz_btn_next).performClick();
        waitFor("back on the profile", () -> fragment(home, PickAvatarFragment.class) == null
                && name.equals(text(screen(home), R.id.skz_profile_username)));
        // The server is read back after the wait, so the rename and upload have both completed by
        // then.
        User onServer = ApiClient.getInstance(app).user().getUser();
        assertEquals(name, onServer.getUsername());
        assertNotEquals(guest.getAvatarUrl(), onServer.getAvatarUrl());
        assertTrue(onServer.getAvatarUrl().contains("/avatars/"));
    }

    @Test
    public void aTakenNameIsRefusedWithItsMessage() throws Exception {
        User guest = guest();
        HomeActivity home = home();
        ownProfile(home, guest.getUsername());
        screen(home).findViewById(R.id.skz_profile_username_edit).performClick();
        idle();
        View edit = fragment(home, PickAvatarFragment.class).getView();
        ((TextView) edit.findViewById(R.id.skz_username)).setText("RivalRuby");
        edit.findViewById(R.id.skz_btn_next).performClick();
        waitFor("refusal", () -> alert(home) != null);
        assertEquals(app.getString(R.string.skz_username_already_exists), alert(home));
        // The refusal leaves the name on the server unchanged.
        assertEquals(guest.getUsername(), ApiClient.getInstance(app).user().getUser().getUsername());
    }

    @Test
    public void claimingAnAwardedTrophyMarksItClaimedOnTheServerAndShowsItsPrize() throws Exception {
        User user = signIn("blokzfan", "blokz123");
        // The preference is stored before home() so the activity already finds it set when the
        // trophies screen opens.
        LanravoUserPreferences.instance(app).setSeenTrophies(true);
        HomeActivity home = home();
        drawer(home, R.id.menu_trophies);
        // Upcoming lists the awarded "High Roller" (a $1 cash prize), completed the claimed "First Win".
        waitFor("trophies", () -> withText(screen(home), R.id.skz_trophy_name, "High Roller") != null);
        // Each trophy shows on one tab only: the awarded one under upcoming, the claimed one under
        // completed.
        assertNull(withText(screen(home), R.id.skz_trophy_name, "First Win"));
        screen(home).findViewById(R.id.skz_trophy_completed_btn).performClick();
        idle();
        assertNotNull(withText(screen(home), R.id.skz_trophy_name, "First Win"));
        assertNull(withText(screen(home), R.id.skz_trophy_name, "High Roller"));
        screen(home).findViewById(R.id.skz_trophy_upcoming_btn).performClick();
        idle();
        View card = withText(screen(home), R.id.skz_trophy_name, "High Roller");
        // The climb stops at the first ancestor that contains the gift image, which is the
        // trophy's card.
        while (card.findViewById(R.id.skz_trophy_gift_image) == null) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.skz_trophy_gift_image).performClick();
        waitFor("prize", () -> fragment(home, TrophyClaimedDialog.class) != null);
        TrophyClaimedDialog claimed = (TrophyClaimedDialog) fragment(home, TrophyClaimedDialog.class);
        assertEquals("$1", text(claimed.getView(), R.id.skz_trophy_claimed_cash));
        // call() turns the callback API into a returned value, here the trophies as the server
        // holds them after the claim.
        Trophy[] onServer = call(cb -> ApiClient.getInstance(app).user().getTrophies(user.getId(), cb));
        // The server already marks the trophy with id "2" claimed while the prize dialog is still
        // open, before the prize is taken.
        assertTrue(Arrays.stream(onServer).anyMatch(t -> "2".equals(t.getId()) && "CLAIMED".equals(t.getState())));
        // Taking the prize moves the trophy off the upcoming list.
        claimed.getView().findViewById(R.id.skz_trophy_claim).performClick();
        idle();
        assertNull(withText(screen(home), R.id.skz_trophy_name, "High Roller"));
    }

    @Test
    public void theHomeShowsTheCongratulationsOfAnAwardedTrophy() throws Exception {
        signIn("blokzfan", "blokz123");
        HomeActivity home = home();
        // The map carries the fields a bridge call would pass for the trophy to congratulate.
        WritableNativeMap trophy = new WritableNativeMap();
        trophy.putString("name", "Streaker");
        trophy.putString("picture_url", serverUrl + "/images/trophy-3.png");
        home.gotoDestination("TrophiesCongratulations", trophy, null);
        idle();
        TrophiesCongratulationsFragment congrats = (TrophiesCongratulationsFragment) fragment(home, TrophiesCongratulationsFragment.class);
        assertEquals("Streaker", text(congrats.getView(), R.id.skz_trophies_congratulations_trophy_name));
        congrats.getView().findViewById(R.id.skz_trophies_congratulations_next).performClick();
        idle();
        // Next closes the congratulations screen by removing its fragment.
        assertNull(fragment(home, TrophiesCongratulationsFragment.class));
    }

    @Test
    public void choosingAnOwnedShoutoutMakesItActive() throws Exception {
        User guest = guest();
        // The guest owns two shoutouts, "Too easy!" (bought last) being active.
        ProfileTest.<Shoutout>call(cb -> ApiClient.getInstance(app).user().purchaseShoutout(guest.getId(), "1", Shoutout.createBuyShoutOut(), cb));
        ProfileTest.<Shoutout>call(cb -> ApiClient.getInstance(app).user().purchaseShoutout(guest.getId(), "2", Shoutout.createBuyShoutOut(), cb));
        HomeActivity home = home();
        ownProfile(home, guest.getUsername());
        assertEquals("Too easy!", text(screen(home), R.id.skz_profile_taunt_text));
        screen(home).findViewById(R.id.skz_profile_taunt_bar).performClick();
        idle();
        waitFor("shoutouts", () -> withText(screen(home), R.id.skz_shoutout_text, "Good game!") != null);
        row(withText(screen(home), R.id.skz_shoutout_text, "Good game!")).performClick();
        // The taunt view is checked for null because the profile may not be rebuilt when the
        // shoutout list first goes away.
        waitFor("back on the profile", () -> fragment(home, ShoutoutsFragment.class) == null
                && screen(home).findViewById(R.id.skz_profile_taunt_text) != null
                && "Good game!".equals(text(screen(home), R.id.skz_profile_taunt_text)));
        // The choice must reach the server, not only the screen.
        UserProfile onServer = call(cb -> ApiClient.getInstance(app).user().getUserProfile(guest.getId(), cb));
        assertEquals("Good game!", onServer.getShoutout());
    }

    @Test
    public void aLockedShoutoutIsBoughtWithZ() throws Exception {
        User guest = guest();
        HomeActivity home = home();
        ownProfile(home, guest.getUsername());
        screen(home).findViewById(R.id.skz_profile_taunt_bar).performClick();
        idle();
        waitFor("shoutouts", () -> withText(screen(home), R.id.skz_shoutout_text, "Too easy!") != null);
        row(withText(screen(home), R.id.skz_shoutout_text, "Too easy!")).performClick();
        idle();
        ShoutoutPurchaseDialog dialog = (ShoutoutPurchaseDialog) fragment(home, ShoutoutPurchaseDialog.class);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("back on the profile", () -> fragment(home, ShoutoutsFragment.class) == null
                && "Too easy!".equals(text(screen(home), R.id.skz_profile_taunt_text)));
        User onServer = ApiClient.getInstance(app).user().getUser();
        // The price is 200 Z, compared with the balance the guest had at creation: a start of 1000
        // should leave 800.
        assertEquals(guest.getZBalance() - 200, onServer.getZBalance());
    }
}
