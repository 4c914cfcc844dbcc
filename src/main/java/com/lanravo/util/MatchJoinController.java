/*
 * Decides how a match request reaches the versus screen: a live-event rule dialog first, a
 * tournament fetch when only the match is known, or the versus screen directly. Every path ends in
 * showVersusFragment, which checks the user's cash and Z balances against the tournament fees. It
 * then either shows the insufficient-funds dialog or opens one VersusFragment. The fragment tags
 * "prize" and "vs" are looked up before adding, so repeated calls while one is showing add
 * nothing. promptForPlayAgain wraps startMatch in a Yes/No confirmation that is stored in user
 * preferences once accepted.
 */
package com.lanravo.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lanravo.R;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.VersusFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InsufficientFundsDialog;
import com.lanravo.fragment.dialog.LiveEventRuleDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MatchJoinController {
    public static void startMatch(Tournament aTournament, final Match aMatch, final LanravoActivity activity) {
        // Only a live-event tournament whose id is not yet marked seen in activity.mPrefs gets the
        // rule dialog; this method itself never marks it seen.
        if (aTournament != null && aTournament.isLiveEvent() && !activity.mPrefs.hasSeenLiveEvent(aTournament.getId())) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment existingRuleDialog = fragmentManager.findFragmentByTag("prize");
            // If a "prize" dialog is already showing, nothing more happens on this call.
            if(existingRuleDialog == null) {
                LiveEventRuleDialog liveEventRuleDialog = LiveEventRuleDialog.newInstance();
                liveEventRuleDialog.setTournament(aTournament);
                liveEventRuleDialog.setListener(new LiveEventRuleDialog.RuleListener() {
                    @Override
                    public void ruleSeen(Tournament tournament) {
                        // The versus screen opens only after the rule is acknowledged, using the
                        // tournament the dialog hands back.
                        showVersusFragment(tournament, aMatch, activity);
                    }
                });
                liveEventRuleDialog.show(fragmentManager, "prize");

            }
        }

        else if (aTournament == null && aMatch != null) {
            Timber.d("Launch Match: %s, rematch = %B", aMatch, aMatch.isRematch());

            // Showing the modal progress bar while querying for tournament
            activity.showProgressModal();
            // The match carries only a tournament id, so the tournament is fetched first with a
            // modal shown and hidden in both callbacks; the fetched tournament goes straight to
            // showVersusFragment without the live-event check.
            ApiClient.getInstance(activity).api().getTournament(aMatch.getTournamentId(), new Callback<Tournament>() {
                @Override
                public void success(Tournament tournament, Response response) {
                    // Removing the modal progress bar
                    activity.hideProgressModal();
                    showVersusFragment(tournament, aMatch, activity);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Removing the modal progress bar
                    activity.hideProgressModal();

                    // have to show the generic error message
                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_friendly_error_msg, false, true);
                    dialog.show(activity.getSupportFragmentManager());
                    activity.placeholderToast("Error fetching tournament!");
                }
            });
        }
        else {
            // Reached for a non-live tournament or a live event whose rules were already seen.
            showVersusFragment(aTournament, aMatch, activity);
        }
    }


    private static void showVersusFragment(final Tournament aTournament, final Match aMatch, final LanravoActivity activity) {
        User mainUser = LanravoUserPreferences.instance(activity).getUser();

        // Either balance falling short blocks the match; e.g. a cash balance of 5 against a cash
        // fee of 10 shows the insufficient-funds dialog even when the Z balance covers its fee.
        if(mainUser.getCashBalance() < aTournament.getCashFee() || mainUser.getZBalance() < aTournament.getZFee()) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            InsufficientFundsDialog.show(fragmentManager);
        } else {
            Fragment existingVersusFragment = activity.getSupportFragmentManager().findFragmentByTag("vs");
            // The "vs" tag check keeps a second tap from stacking another versus screen; the
            // back-stack entry lets Back pop it with the last two animations.
            if (existingVersusFragment == null) {
                VersusFragment versusFragment = VersusFragment.newInstance(aTournament, aMatch);
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction().addToBackStack("vs")
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left, R.anim.slide_in_qtr_left, R.anim.slide_out_right);
                versusFragment.show(fragmentTransaction, "vs");
            }
        }
    }


    /**
     * Show a prompt with a Yes/No response. Upon answering Yes, remember that the prompt was seen and start
     * the match as requested
     */
    public static void promptForPlayAgain(final LanravoActivity activity, final Tournament aTournament, final Match aMatch) {
        final LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);
        if (prefs.hasSeenPlayAgainPrompt()) {
            startMatch(aTournament, aMatch, activity);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage("Do you want to play a new match with the same stakes?")

                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The flag is saved only on Yes; answering No leaves it unset, so the
                            // prompt appears again next time.
                            prefs.setHasSeenPlayAgainPrompt(true);
                            startMatch(aTournament, aMatch, activity);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            dialog.show();
        }
    }
}
