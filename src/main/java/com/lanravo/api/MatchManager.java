/*
 * Reads matches and players from the local database and sends score results through ApiClient.
 * fetchSummary refreshes matches from the server, totals the user's prizes in completed, unseen
 * matches, marks those matches seen and posts the summary. Submitting a score and aborting share
 * one private submit, which builds a transaction id from the match, player, score and state. It
 * reports success to the home activity and failure as a MatchEvent on SingletonBus.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;

import com.lanravo.activity.HomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.model.events.MatchEvent;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.Timber;
import com.squareup.otto.Bus;

import io.vokal.soong.CursorObjectIterator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Match queries and score submission
 */
public class MatchManager
{

    public static final Bus EVENTS = new Bus();


    private LanravoDBHelper mDb;

    private LanravoPreferences mPrefs;
    private ApiClient mClient;

    public MatchManager(Context aContext)
    {

        mClient = ApiClient.getInstance(aContext);
        mDb = LanravoDBHelper.getInstance(aContext);
        mPrefs = LanravoPreferences.instance(aContext);
    }

    public Map<String, Match> getNewMatches(String category)
    {
        // "Unseen" means seen is anything but the string 'true', NULL included; the results are
        // keyed by match id, so duplicate rows collapse into one entry.
        CursorObjectIterator<Match> matchCursor = mDb.query(Match.class).where("category = ?", category).and("seen <> 'true' OR seen is NULL").iterable();
        Map<String, Match> result = new ArrayMap<>();
        while (matchCursor.hasNext())
        {
            Match match = matchCursor.next();
            result.put(match.getId(), match);
        }
        // A failure to close the cursor is only logged, and the collected matches are still
        // returned.
        try
        {
            matchCursor.close();
        } catch (Exception e)
        {
            Timber.e("Error closing cursors");
        }

        return result;
    }

    public List<Player> getMyResults(String matches)
    {
        // The argument is placed into the SQL text as it is, so it must already be a list of
        // quoted ids, e.g. "'m1','m2'".
        return mDb.query(Player.class).where("matchRemoteId IN (" + matches + ")").list();
    }

    public void markAsSeen(List<Match> matches)
    {
        for (Match match : matches)
        {
            match.setSeen();
            // Each match is saved right after being flagged, so the seen state persists for later
            // getNewMatches queries.
            mDb.save(match);
        }
    }

    /**
     * Refreshes the user's matches, then posts the completed ones not seen yet, with what the user
     * won in them, as a MatchSummaryEvent on SingletonBus and marks them seen. Nothing is posted
     * when there are none.
     */
    public void fetchSummary(final User aUser, Context context, FragmentManager fragmentManager) {
        mClient.updateUserMatches(context, fragmentManager, new ApiCommon.CompletionCallback()
        {
            @Override
            public void complete()
            {
                MatchSummaryEvent summary = new MatchSummaryEvent();
                summary.matches = new ArrayList<>(getNewMatches("COMPLETED").values());
                if (summary.matches.isEmpty())
                {
                    return;
                }
                for (Match match : summary.matches)
                {
                    Player player = match.getPlayerByUser(aUser);
                    if (player != null)
                    {
                        // Prizes count only for matches where the user has a player; other matches
                        // are still marked seen.
                        summary.totalCash += player.getCashPrize();
                        summary.totalZ += player.getZPrize();
                        summary.totalTicketz += player.getTicketzPrize();
                    }
                }
                // Matches are marked seen before posting, so a later fetch does not report them
                // again.
                markAsSeen(summary.matches);
                SingletonBus.INSTANCE.post(summary);
            }
        });
    }


    public void abort(User user, Match match)
    {
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "ABORTED";
        submit(user, match, patch);
    }

    public void submit(User user, Match match, BigDecimal score)
    {
        UserApi.MatchPatch patch = new UserApi.MatchPatch();
        patch.state = "FINISHED";
        patch.score = score;
        submit(user, match, patch);
    }

    private void submit(final User user, final Match match, final UserApi.MatchPatch patch)
    {
        Player p = match.getPlayerByUser(user);
        if (p != null)
        {
            // E.g. match m1, player p2, score 150 and FINISHED give "SUBMIT-m1-p2-150-FINISHED";
            // an abort gives "SUBMIT-m1-p2-ABORT-ABORTED". The same inputs always yield the same
            // id.
            String transactionId = "SUBMIT-" + match.getId() + "-" + p.getId() + "-" + (patch.score==null?"ABORT":patch.score) + "-" + patch.state;
            mClient.user().updateScore(user.getId(), match.getId(), p.getId(), transactionId, patch, new Callback<HashMap>()
            {
                @Override
                public void success(HashMap match, Response response)
                {
                    // The submitted score is added to the response map under lastScoreString
                    // before it reaches HomeActivity; it is null for an abort.
                    match.put("lastScoreString", patch.score);
                    HomeActivity.getHomeActivity().matchSubmitted(match);
                }
                @Override
                public void failure(RetrofitError error)
                {
                    SingletonBus.INSTANCE.post(new MatchEvent());
                }
            });
        }
        else
        {
            // With no player for this user, nothing is sent, and the same MatchEvent as a failed
            // request is posted.
            SingletonBus.INSTANCE.post(new MatchEvent());
        }
    }

}
