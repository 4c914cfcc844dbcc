/*
 * Checks the Ticketz screen opened from the home menu: the balance, tier medal and prizes shown,
 * and the three-step tutorial that appears only on the first visit. It also walks a prize claim
 * through its gates in order: birth date, then email, then email verification, then the balance
 * check. Helpers open the screen and wait for the prize list, climb from a prize title to its
 * clickable card, confirm the claim in the details fragment, and set a date in the picker.
 * serverTicketz reads the balance directly from the API, so claims on the shared account are
 * judged by before-and-after differences. Tests that must not meet the tutorial set the
 * seen-Ticketz preference before opening the screen.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.TicketzTutorial1Dialog;
import com.lanravo.fragment.dialog.TicketzTutorial2Dialog;
import com.lanravo.fragment.dialog.TicketzTutorial3Dialog;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Ticketz screen from the drawer, its tutorials, and claiming a prize through the birth date,
 * email and verification gates, against the server stand-in. The gates are walked with fresh
 * guests; the claims that take Ticketz assert on differences.
 */
public class TicketzTest extends AppTest {

    // region helpers

    private static View screen(HomeActivity home) {
        return home.findViewById(R.id.contents_container);
    }

    private static View prize(HomeActivity home, String title) {
        // Matches prize titles by exact text inside the content container. The cast assumes the
        // title id is always on a TextView.
        return find(screen(home), v -> v.getId() == R.id.skz_ticketz_prize_title
                && title.equals(((TextView) v).getText().toString()));
    }

    private static String alert(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        // Null until the general alert fragment and its dialog both exist, which lets waitFor poll
        // it.
        return dialog == null || dialog.getDialog() == null ? null
                : ((TextView) dialog.getDialog().findViewById(R.id.skz_error_text)).getText().toString();
    }

    private long serverTicketz() {
        // The balance is read synchronously from the API; the tests compare differences because
        // claims on the shared account change it from one test to the next.
        return ApiClient.getInstance(app).user().getUser().getTicketzInfo().getBalance();
    }

    /** Opens the Ticketz screen from the drawer and waits for the server's prizes. */
    private HomeActivity ticketz() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.skz_home_menu).performClick();
        home.findViewById(R.id.menu_ticketz).performClick();
        idle();
        // Every test uses the $5 Gift Card, so its title appearing marks the prize list as loaded.
        waitFor("prizes", () -> prize(home, "$5 Gift Card") != null);
        return home;
    }

    /** Opens a prize's details and asks to claim it. */
    private static void claim(HomeActivity home, String title) {
        View card = prize(home, title);
        // Climbs from the title to the first ancestor with a click listener, which is the prize
        // card.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        idle();
        // The confirm button in the details fragment starts the claim; idle lets it reach its
        // first gate.
        fragment(home, TicketzDetailsFragment.class).getView().findViewById(R.id.skz_ticketz_confirm_btn).performClick();
        idle();
    }

    private static void pickBirthDate(View age, int year, int month, int day) {
        age.findViewById(R.id.select_birth_date).performClick();
        // The latest dialog is the picker the click just opened. updateDate takes a zero-based
        // month, so 0 is January.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // endregion

    @Test
    public void ticketzScreenShowsTheServersBalanceTierAndPrizesAndTheTutorialsOnce() throws Exception {
        User user = signIn("blokzfan", "blokz123");
        long balance = serverTicketz();
        HomeActivity home = ticketz();
        View root = screen(home);
        assertEquals(String.valueOf(balance), text(root, R.id.skz_ticketz_balance));
        // The tier is checked by the drawable resource the medal image was created from, not by
        // any text.
        assertEquals(R.drawable.ic_2x_tier_medal,
                shadowOf(((ImageView) root.findViewById(R.id.skz_ticketz_my_tier)).getDrawable()).getCreatedFromResId());
        assertNotNull(prize(home, "$25 Gift Card"));
        assertNotNull(prize(home, "Tablet"));

        // The first visit walks through the three tutorial steps.
        TicketzTutorial1Dialog first = (TicketzTutorial1Dialog) fragment(home, TicketzTutorial1Dialog.class);
        assertNotNull(first);
        first.getView().findViewById(R.id.skz_ticketz_tut1_next_btn).performClick();
        idle();
        fragment(home, TicketzTutorial2Dialog.class).getView().findViewById(R.id.skz_ticketz_tut2_next_btn).performClick();
        idle();
        fragment(home, TicketzTutorial3Dialog.class).getView().findViewById(R.id.skz_ticketz_tut3_start_btn).performClick();
        idle();
        assertNull(fragment(home, TicketzTutorial3Dialog.class));

        // A second visit shows none.
        home.onBackPressed();
        idle();
        home.findViewById(R.id.skz_home_menu).performClick();
        home.findViewById(R.id.menu_ticketz).performClick();
        idle();
        waitFor("prizes again", () -> prize(home, "$5 Gift Card") != null);
        // No tutorial on the second visit, so finishing the walk-through is what records it as
        // seen.
        assertNull(fragment(home, TicketzTutorial1Dialog.class));
    }

    @Test
    public void aPlayerWithNoBirthDateIsAskedForItAndOnlyAnAdultDateIsStored() throws Exception {
        User guest = guest();
        // The preference skips the tutorial, so no tutorial dialog covers the claim flow.
        LanravoUserPreferences.instance(app).setSeenTicketz(true);
        HomeActivity home = ticketz();
        claim(home, "$5 Gift Card");
        waitFor("age gate", () -> fragment(home, CaptureAgeFragment.class) != null);
        View age = fragment(home, CaptureAgeFragment.class).getView();
        ((CheckBox) age.findViewById(R.id.capture_age_checkBox)).setChecked(true);

        // Ten years old: the server answers 422 and the age alert shows.
        pickBirthDate(age, Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 15);
        age.findViewById(R.id.capture_age_submit).performClick();
        // Until the refusal arrives, the latest alert is still the date picker; waiting for any
        // other alert type catches the refusal.
        waitFor("age refusal", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof DatePickerDialog));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.skz_capture_age_error_message), shadowOf(refusal).getMessage().toString());
        UserPersonalInfo info = call(cb -> ApiClient.getInstance(app).user().getUserPersonalInfo(guest.getId(), cb));
        // The refused date is not stored, so the birth date stays null on the server.
        assertNull(info.getBirthDate());
        // Dismissing the refusal leaves the age form open for a second attempt.
        refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // An adult date is stored, and the claim goes on to the next gate: the email.
        pickBirthDate(age, 1990, 0, 15);
        age.findViewById(R.id.capture_age_submit).performClick();
        waitFor("email gate", () -> fragment(home, CaptureEmailFragment.class) != null);
        info = call(cb -> ApiClient.getInstance(app).user().getUserPersonalInfo(guest.getId(), cb));
        // Month 0 from the picker is stored as 01, in year-month-day form.
        assertEquals("1990-01-15", info.getBirthDate());
    }

    @Test
    public void aPlayerWithNoEmailSavesOneThenVerifiesIt() throws Exception {
        final User guest = guest();
        // The server already holds an adult birth date for this player.
        UserPersonalInfo born = new UserPersonalInfo();
        born.setBirthDate("1990-01-15");
        TicketzTest.<UserPersonalInfo>call(cb -> ApiClient.getInstance(app).user().updateUserPersonalInfo(guest.getId(), born, cb));
        LanravoUserPreferences.instance(app).setSeenTicketz(true);
        HomeActivity home = ticketz();
        claim(home, "$5 Gift Card");
        waitFor("email gate", () -> fragment(home, CaptureEmailFragment.class) != null);
        View form = fragment(home, CaptureEmailFragment.class).getView();
        String email = "guest" + guest.getId() + "@example.com";
        ((TextView) form.findViewById(R.id.capture_email_email)).setText(email);

        ((TextView) form.findViewById(R.id.capture_email_password)).setText("secret1");
        ((TextView) form.findViewById(R.id.capture_email_confirm_password)).setText("secret2");
        form.findViewById(R.id.capture_email_submit).performClick();
        idle();
        // Mismatched passwords are refused with their own message.
        assertEquals(app.getString(R.string.skz_password_match_error), alert(home));

        ((TextView) form.findViewById(R.id.capture_email_password)).setText("abc");
        ((TextView) form.findViewById(R.id.capture_email_confirm_password)).setText("abc");
        form.findViewById(R.id.capture_email_submit).performClick();
        idle();
        // A three-character password is refused as too short. The email stays null, so neither
        // refusal wrote anything to the server.
        assertEquals(app.getString(R.string.skz_password_too_short), alert(home));
        assertNull(ApiClient.getInstance(app).user().getUser().getEmail());

        ((TextView) form.findViewById(R.id.capture_email_password)).setText("secret1");
        ((TextView) form.findViewById(R.id.capture_email_confirm_password)).setText("secret1");
        form.findViewById(R.id.capture_email_submit).performClick();
        // Both the fragment and its view are waited for, since the dialog fragment can be present
        // before its view exists.
        waitFor("verify gate", () -> fragment(home, VerifyEmailDialog.class) != null
                && fragment(home, VerifyEmailDialog.class).getView() != null);
        // The email form is gone once the address is saved.
        assertNull(fragment(home, CaptureEmailFragment.class));
        assertEquals(email, ApiClient.getInstance(app).user().getUser().getEmail());

        View verify = fragment(home, VerifyEmailDialog.class).getView();
        // The verification dialog is prefilled with the address just saved.
        assertEquals(email, text(verify, R.id.skz_verify_email_input));
        verify.findViewById(R.id.skz_verify_email_send).performClick();
        // Verified, the claim goes on to the balance check: a new player has no Ticketz.
        waitFor("verified", () -> fragment(home, VerifyEmailDialog.class) == null);
        // The server now reports the email as verified.
        assertTrue(ApiClient.getInstance(app).user().getUser().isEmailVerified());
        waitFor("balance alert", () -> alert(home) != null);
        assertEquals(app.getString(R.string.skz_integration_not_enough_ticketz), alert(home));
    }

    @Test
    public void aVerifiedPlayerWithEnoughTicketzClaimsAPrize() throws Exception {
        signIn("blokzfan", "blokz123");
        LanravoUserPreferences.instance(app).setSeenTicketz(true);
        long before = serverTicketz();
        HomeActivity home = ticketz();
        claim(home, "$5 Gift Card");
        // The claim plays on the Ticketz screen, whose header then shows the server's new balance.
        waitFor("claimed", () -> String.valueOf(before - 500).equals(text(screen(home), R.id.skz_ticketz_balance)));
        assertEquals("$5 Gift Card", text(screen(home), R.id.skz_ticketz_claimed_prize_title));
        // The server balance agrees with the header.
        assertEquals(before - 500, serverTicketz());
    }

    @Test
    public void tooFewTicketzShowsTheAlert() throws Exception {
        signIn("blokzfan", "blokz123");
        LanravoUserPreferences.instance(app).setSeenTicketz(true);
        long before = serverTicketz();
        HomeActivity home = ticketz();
        // The Tablet costs more than the account holds, so the claim stops at the balance check.
        claim(home, "Tablet");
        waitFor("alert", () -> alert(home) != null);
        assertEquals(app.getString(R.string.skz_integration_not_enough_ticketz), alert(home));
        // The refusal takes no Ticketz from the server balance.
        assertEquals(before, serverTicketz());
    }
}
