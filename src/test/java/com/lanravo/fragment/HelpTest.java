/*
 * Exercises HomeActivity's Help screens, the invite screen and the rate-app dialog under
 * Robolectric against the test server. Helpers open Help from the drawer and tap one entry, lay a
 * view out at a fixed 1080 by 1920 so spinners and lists act on a selection and create their rows,
 * read the text of the shared GeneralAlertDialog, and fetch a user's support tickets straight from
 * the API. Several tests recreate the activity while a request is still open, to check where its
 * answer lands. The contact tests for a guest go through AccountRequiredDialog and
 * CaptureEmailFragment, and no contact form is shown along that way.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.AppTest;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.TicketzTutorial1Dialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends AppTest {

    /** Opens Help from the drawer and taps one of its entries. */
    private static View help(HomeActivity home, int entry) {
        // The drawer item opens Help inside contents_container, which is why the entry is looked
        // up under that container.
        drawer(home, R.id.menu_help);
        View root = home.findViewById(R.id.contents_container);
        root.findViewById(entry).performClick();
        // idle runs the tapped entry's fragment transaction, so the caller finds the new screen's
        // views under the returned root.
        idle();
        return root;
    }

    private static void layout(View view) {
        // A Spinner only hands a new selection to its listener during a layout pass, and a
        // RecyclerView only creates its rows then. Both need real bounds, so a phone-sized 1080 by
        // 1920 is used.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static String dialogText(HomeActivity home) {
        // Gives null when no alert dialog is showing, so a waitFor that compares it with a string
        // keeps waiting.
        GeneralAlertDialog dialog = (GeneralAlertDialog) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        return dialog == null ? null : text(dialog.getDialog().getWindow().getDecorView(), R.id.skz_error_text);
    }

    private SupportTicket[] tickets(String userId) throws Exception {
        // The AtomicReference carries the answer out of a callback that can run on another thread.
        // Only null means no answer yet, so an empty array still ends the wait.
        final AtomicReference<SupportTicket[]> answer = new AtomicReference<>();
        ApiClient.getInstance(app).user().getSupportTickets(userId, new Callback<SupportTicket[]>() {
            @Override
            public void success(SupportTicket[] tickets, Response response) {
                answer.set(tickets);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitFor("tickets", () -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void resettingTutorialsShowsTheTicketzTutorialAgain() throws Exception {
        signIn("blokzfan", "blokz123");
        // The Ticketz tutorial is marked as seen first, so it appears below only if the reset
        // really cleared that mark.
        LanravoUserPreferences.instance(app).setSeenTicketz(true);
        HomeActivity home = home();
        help(home, R.id.help_reset_tutorial);
        drawer(home, R.id.menu_ticketz);
        // After the reset, opening Ticketz from the drawer must show the first tutorial dialog
        // again.
        assertNotNull(fragment(home, TicketzTutorial1Dialog.class));
    }

    @Test
    public void faqListsTheServersCategoriesAndShowsAPage() throws Exception {
        signIn("blokzfan", "blokz123");
        HomeActivity home = home();
        View root = help(home, R.id.help_faq);
        final Spinner spinner = root.findViewById(R.id.skz_faq_sinpper);
        // The spinner gets its adapter only after the categories arrive from the server.
        waitFor("categories", () -> spinner.getAdapter() != null);
        // The server holds three categories; index 2 is Ticketz, the one selected below.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Getting started", spinner.getAdapter().getItem(0));
        assertEquals("Ticketz", spinner.getAdapter().getItem(2));

        // setSelection alone does nothing until the layout pass right after it delivers the
        // selection and starts the page download.
        spinner.setSelection(2);
        layout(root);
        final WebView page = root.findViewById(R.id.skz_faq_context_body);
        // The page arrives as data passed to loadDataWithBaseURL, and the shadow WebView records
        // the latest such call.
        waitFor("page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("What are Ticketz?"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("trade them for prizes"));
    }

    @Test
    public void faqTurnedWhileItsDataDownloadsShowsItOnTheScreenLeft() throws Exception {
        signIn("blokzfan", "blokz123");
        // An ActivityController is needed here because only it can recreate the activity.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // A rotation while the categories download, then another while a subject's entries do.
        View root = help(controller.get(), R.id.help_faq);
        // This spinner belongs to the screen that the next recreate destroys, and the first wait
        // is on it.
        final Spinner categories = root.findViewById(R.id.skz_faq_sinpper);
        controller.recreate();
        waitFor("categories", () -> categories.getAdapter() != null);

        // After a recreate the container is a new view, so the spinner has to be looked up again.
        root = controller.get().findViewById(R.id.contents_container);
        final Spinner spinner = root.findViewById(R.id.skz_faq_sinpper);
        waitFor("categories", () -> spinner.getAdapter() != null);
        spinner.setSelection(2);
        layout(root);
        idle();
        final WebView page = root.findViewById(R.id.skz_faq_context_body);
        // The recreate comes right after the selection, while the page download is still open; the
        // wait below is on the WebView held from before it.
        controller.recreate();
        waitFor("page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("What are Ticketz?"));
    }

    @Test
    public void supportTicketReachesTheServerAndAnEmptyOneIsRefused() throws Exception {
        // This player starts with no tickets, as the zero count checked below requires.
        User user = signIn("ZedZapper", "zed12345");
        final HomeActivity home = home();
        View root = help(home, R.id.help_contact);
        final Spinner spinner = root.findViewById(R.id.skz_contact_us_spinner);
        waitFor("subjects", () -> spinner.getAdapter() != null);

        // Sending with no message typed must show the empty-message error and must not create a
        // ticket on the server.
        root.findViewById(R.id.skz_contact_us_send_button).performClick();
        idle();
        assertEquals(app.getString(R.string.skz_contact_us_empty_message_error), dialogText(home));
        assertEquals(0, tickets(user.getId()).length);

        // Index 1 is the Withdrawals subject, as the saved ticket's subject confirms.
        spinner.setSelection(1);
        layout(root);
        ((EditText) root.findViewById(R.id.ticket_text)).setText("My withdrawal is late.");
        root.findViewById(R.id.skz_contact_us_send_button).performClick();
        // The success text appears once the server has taken the ticket, so the ticket list read
        // next already holds it.
        waitFor("sent", () -> app.getString(R.string.skz_contact_us_success_message).equals(dialogText(home)));
        SupportTicket[] tickets = tickets(user.getId());
        assertEquals(1, tickets.length);
        assertEquals("Withdrawals", tickets[0].getSubject());
        assertEquals("My withdrawal is late.", tickets[0].getMessage());
    }

    @Test
    public void reportingAnotherPlayerFillsTheSubjectAndMessage() throws Exception {
        signIn("blokzfan", "blokz123");
        HomeActivity home = home();
        // The profile is opened through gotoDestination with a React Native map, and the userId
        // "2" names the other player.
        WritableNativeMap args = new WritableNativeMap();
        args.putString("userId", "2");
        home.gotoDestination("Profile", args, null);
        idle();
        final View root = home.findViewById(R.id.contents_container);
        waitFor("profile", () -> "RivalRuby".equals(text(root, R.id.skz_profile_username)));
        // Reporting from a profile opens contact-us with the abuse subject already chosen and the
        // player's name already in the message.
        root.findViewById(R.id.skz_profile_report_player).performClick();
        idle();
        final Spinner spinner = root.findViewById(R.id.skz_contact_us_spinner);
        waitFor("subjects", () -> spinner.getAdapter() != null);
        assertEquals("Report Abuse", spinner.getSelectedItem());
        assertEquals("I would like to report the player RivalRuby because", text(root, R.id.ticket_text));
    }

    @Test
    public void playerWithoutAnEmailIsAskedToSaveOneFirst() throws Exception {
        // A guest has no email, so the contact entry shows AccountRequiredDialog and not the
        // contact form.
        final User user = guest();
        final HomeActivity home = home();
        help(home, R.id.help_contact);
        assertNotNull(fragment(home, AccountRequiredDialog.class));
        assertNull(fragment(home, ContactUsFragment.class));

        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button leads to CaptureEmailFragment, where the email and password are
        // entered.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        CaptureEmailFragment capture = (CaptureEmailFragment) fragment(home, CaptureEmailFragment.class);
        View form = capture.getView();
        ((TextView) form.findViewById(R.id.capture_email_email)).setText("newbie@example.com");
        ((TextView) form.findViewById(R.id.capture_email_password)).setText("secret123");
        ((TextView) form.findViewById(R.id.capture_email_confirm_password)).setText("secret123");
        form.findViewById(R.id.capture_email_submit).performClick();
        // Saved: the contact flow goes on to the next gate, the email's verification.
        waitFor("verify", () -> fragment(home, VerifyEmailDialog.class) != null);
        // The email is read back from the server, which shows that the save reached it and not
        // just the form.
        assertEquals("newbie@example.com", ApiClient.getInstance(app).user().getUser(user.getId()).getEmail());
        // Even after the save, contact-us stays closed while the email still waits for
        // verification.
        assertNull(fragment(home, ContactUsFragment.class));
    }

    @Test
    public void emailFormTurnedBeforeTheServerAnswersLeavesTheRefusalOrTheSave() throws Exception {
        final User user = guest();
        // The controller is kept so that the activity can be recreated in the middle of each save.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        help(controller.get(), R.id.help_contact);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final LanravoUserPreferences prefs = LanravoUserPreferences.instance(app);
        // The generated password is set aside because the save uses it. Swapping in a wrong one
        // makes the server refuse the first save, and the real one is put back before the second.
        String generated = prefs.getGeneratedPassword();
        // Refused: the generated password held is no longer the account's.
        prefs.setGeneratedPassword("stale-password");
        saveEmailAndTurn(controller);
        // A refused save changes nothing the test could wait on, so it waits a fixed two seconds
        // of real time for the server's answer and then runs the callbacks.
        Thread.sleep(2000);
        idle();
        // After the refusal the account still has no email.
        assertNull(ApiClient.getInstance(app).user().getUser(user.getId()).getEmail());

        prefs.setGeneratedPassword(generated);
        saveEmailAndTurn(controller);
        // A save that succeeds empties the held generated password, and that empty string is how
        // success is seen across the recreate.
        waitFor("the save", () -> "".equals(prefs.getGeneratedPassword()));
        assertEquals("turned@example.com", ApiClient.getInstance(app).user().getUser(user.getId()).getEmail());
    }

    /** Fills in and saves the email form, then turns the screen before the server answers. */
    private static void saveEmailAndTurn(ActivityController<HomeActivity> controller) {
        // The form is looked up on controller.get(), because after an earlier recreate the
        // fragment and its views are new ones.
        View form = fragment(controller.get(), CaptureEmailFragment.class).getView();
        ((TextView) form.findViewById(R.id.capture_email_email)).setText("turned@example.com");
        ((TextView) form.findViewById(R.id.capture_email_password)).setText("secret123");
        ((TextView) form.findViewById(R.id.capture_email_confirm_password)).setText("secret123");
        form.findViewById(R.id.capture_email_submit).performClick();
        // The recreate comes straight after submit, before any idle, so the server's answer
        // arrives after the old screen is gone.
        controller.recreate();
    }

    @Test
    public void supportMessagesListTheServersTicketsAndOpenOne() throws Exception {
        signIn("blokzfan", "blokz123");
        final HomeActivity home = home();
        drawer(home, R.id.menu_help);
        final View root = home.findViewById(R.id.contents_container);
        // The badge is filled from the server, and its count of one goes with the single ticket in
        // the list below.
        waitFor("badge", () -> "1".equals(text(root, R.id.help_badge_text)));
        assertEquals(View.VISIBLE, root.findViewById(R.id.help_support_messages).getVisibility());
        root.findViewById(R.id.help_support_messages).performClick();
        idle();

        final RecyclerView list = root.findViewById(R.id.skz_messages_holder);
        waitFor("tickets", () -> list.getAdapter() != null);
        // Without a layout pass the list has no children and getChildAt(0) would be null.
        layout(list);
        View row = list.getChildAt(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Deposits", text(row, R.id.skz_message_subject));
        assertEquals("5/2/17", text(row, R.id.skz_message_date));
        // Tapping a ticket row opens that ticket's comments in a second list.
        row.performClick();
        idle();

        final RecyclerView comments = root.findViewById(R.id.skz_message_details_holder);
        waitFor("comments", () -> comments.getAdapter() != null);
        layout(comments);
        // The ticket has two comments; the second one, at index 1, is the reply checked here.
        assertEquals(2, comments.getAdapter().getItemCount());
        assertEquals("It is in your balance now. Thanks for playing!", text(comments.getChildAt(1), R.id.skz_message_text));
    }

    @Test
    public void friendsScreenShowsTheRewardAndSharesTheText() throws Exception {
        signIn("blokzfan", "blokz123");
        HomeActivity home = home();
        drawer(home, R.id.menu_friends);
        final View root = home.findViewById(R.id.contents_container);
        // The reward text is empty until the server answers, so non-empty text marks the load.
        waitFor("reward", () -> !text(root, R.id.rewardValue).isEmpty());
        assertEquals("$5.00", text(root, R.id.rewardValue));

        root.findViewById(R.id.inviteButton).performClick();
        // The invite button starts a chooser wrapping an ACTION_SEND intent; the shared text holds
        // the player's code and an invite link built from serverUrl.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Play Blokz with me! Use code BLOKZFAN: " + serverUrl + "/invite/BLOKZFAN",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateDialogAnswersSetTheReminder() throws Exception {
        signIn("blokzfan", "blokz123");
        HomeActivity home = home();
        // The reminder flag lives in LanravoPreferences, the app-wide store, and not in the
        // per-user store.
        LanravoPreferences prefs = LanravoPreferences.instance(app);

        // Rate now: the reminder goes off and the store page opens.
        AlertDialog rate = rateDialog(home);
        // The positive button is rate now: it turns the reminder off and opens a view intent whose
        // data holds the app's package name.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.hasRateAppReminder());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().contains(app.getPackageName()));
        // With the reminder off the dialog is not offered again.
        home.gotoDestination("RateApp", null, null);
        idle();
        assertNull(fragment(home, com.lanravo.fragment.dialog.RateAppDialog.class));

        // Remind me: the reminder comes back on and home opens.
        com.lanravo.fragment.dialog.RateAppDialog.newInstance().show(home.getSupportFragmentManager(), "rate");
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(prefs.hasRateAppReminder());
        // getNextStartedActivity takes the recorded start off the queue, so each later check sees
        // only the next start.
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // No thanks: the reminder goes off and home opens.
        rate = rateDialog(home);
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.hasRateAppReminder());
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static AlertDialog rateDialog(HomeActivity home) {
        home.gotoDestination("RateApp", null, null);
        idle();
        Fragment dialog = fragment(home, com.lanravo.fragment.dialog.RateAppDialog.class);
        // Failing here with a message is clearer than a NullPointerException on the cast below.
        assertNotNull("the rate dialog is not shown", dialog);
        return (AlertDialog) ((com.lanravo.fragment.dialog.RateAppDialog) dialog).getDialog();
    }
}
