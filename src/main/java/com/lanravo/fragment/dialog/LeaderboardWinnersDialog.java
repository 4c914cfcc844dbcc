/*
 * Shows a finished leaderboard's top players in an alert. newInstance stores the leaderboard as a
 * parcelable argument, and onCreateDialog reads it back. onCreateDialog then builds a RecyclerView
 * with a LeaderboardAdapter over getTopPlayers. OK only closes the dialog.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.leaderboard.LeaderboardAdapter;
import com.lanravo.model.Leaderboard;

/**
 * Lists the winners of a finished leaderboard: its top players, under the league's name.
 */
public class LeaderboardWinnersDialog extends DialogFragment {
    /**
     * Key under which the Leaderboard parcelable is stored in the arguments.
     */
    private static final String ARG_LEADERBOARD = ".leaderboard";

    public static LeaderboardWinnersDialog newInstance(Leaderboard aLeaderboard) {
        LeaderboardWinnersDialog dialog = new LeaderboardWinnersDialog();
        // Kept in the arguments rather than a field, so it survives recreation of the dialog.
        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(ARG_LEADERBOARD, aLeaderboard);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back on every dialog build, including after recreation, from the Bundle filled by
        // newInstance.
        Leaderboard leaderboard = getArguments().getParcelable(ARG_LEADERBOARD);

        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Only the top players carried in the leaderboard are listed; nothing is fetched from the
        // server.
        list.setAdapter(new LeaderboardAdapter(getActivity(), leaderboard, leaderboard.getTopPlayers()));

        // The title is the Z or the cash type string, chosen by isZ.
        return new AlertDialog.Builder(getActivity())
                .setTitle(leaderboard.isZ() ? R.string.skz_leaderboard_z_type : R.string.skz_leaderboard_cash_type)
                .setView(list)
                .setPositiveButton(R.string.skz_ok, null)
                .create();
    }
}
