/*
 * Shows the matches of one MatchType, read from the local database through a loader, under a title
 * chosen by that type. The type is passed in the arguments bundle under "type" and is read there
 * both by onCreateView and, through the same bundle, by onCreateLoader. The loader selects Match
 * rows by category, attaches each match's players and wraps them as stream items, and each
 * finished load replaces the adapter. The fragment is also the listener for every button in the
 * list, so these callbacks open activities, switch tabs, start matches, or delete a match and
 * reload.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.EventScoreboardActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.stream.CancelledViewHolder;
import com.lanravo.stream.CompleteViewHolder;
import com.lanravo.stream.MatchStreamItem;
import com.lanravo.stream.MatchStreamItemViewHolder;
import com.lanravo.stream.MatchType;
import com.lanravo.stream.PendingViewHolder;
import com.lanravo.stream.YourTurnViewHolder;
import com.lanravo.util.BusProvider;
import com.lanravo.util.MatchJoinController;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.StreamAdapter;
import com.squareup.picasso.Picasso;

import io.vokal.soong.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FilteredStreamFragment extends RecyclerViewFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<AdapterItem>>,
                   StreamAdapter.MatchListener,
                   StreamAdapter.ReplayListener,
                   CompleteViewHolder.StreamButtonsListener,
                   YourTurnViewHolder.CustomLeaderboardListener {

    /**
     * The bundle set here is also the one handed to the loader, so the "type" key must stay in
     * place for both the title and the query.
     */
    public static FilteredStreamFragment newInstance(MatchType type) {
        FilteredStreamFragment fragment = new FilteredStreamFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("type", type);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void showReplays(Match match) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            intent.putExtra("plow_match", match);
            intent.putExtra("plow_type", 323);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void launchReplay(Match match) {
        // Does nothing unless the host is a HomeActivity; it calls navigateHome before it
        // navigates to the replay screen.
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).navigateHome();
            ((HomeActivity) getActivity()).navigateTo(WatchReplayFragment.newInstance(match));
        }
    }

    @Override
    public void showTournamentsList(Match match) {
        // show Tournaments
        ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.PLAY, null, true);
        // After the home screen switches to the play tab, this fragment pops itself off the back
        // stack.
        dismissSelf();
    }

    @Override
    public void showLeaderboards(Match match) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), EventScoreboardActivity.class);
            intent.putExtra("plow_match", match);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View result = inflater.inflate(R.layout.fragment_match_stream_filtered, container, false);

        ImageView bg = byId(result, R.id.skz_stream_filtered_bg);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);

        TextView title = byId(result, R.id.title);

        // The arguments must carry a type, as newInstance provides; switching on a null enum
        // throws a NullPointerException.
        MatchType type = getArguments().getParcelable("type");

        // Any type not listed here leaves the title as the layout defines it.
        switch(type) {
            case COMPLETED:
                title.setText(R.string.skz_complete);
                break;
            case YOUR_TURN:
                title.setText(R.string.skz_your_turn);
                break;
            case PENDING:
                title.setText(R.string.skz_pending);
                break;
        }

        byIdWithClick(result, R.id.close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSelf();
            }
        });

        setRecyclerView(byId(result, R.id.match_stream));

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        StreamAdapter adapter;
        // After a recreation the adapter is first rebuilt from saved state, and the loader's
        // result replaces it later.
        if (savedInstanceState != null) {
            adapter = new MatchStreamAdapter(savedInstanceState, this, this, this, this);
        } else {
            adapter = new MatchStreamAdapter(this, this, this, this);
        }

        setAdapter(adapter);

        return result;
    }

    public void dismissSelf() {
        if (getActivity() != null) {
            // popBackStackImmediate removes whatever transaction is on top, so this works only
            // while this fragment is the last one added to the back stack.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Loader id 0 is the same id that deleteAndRefreshMatches restarts; initLoader reuses an
        // existing loader with that id instead of creating a new one.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    private static class StreamLoader extends AsyncTaskLoader<ArrayList<AdapterItem>> {

        private LanravoDBHelper mDb;
        private MatchType type;

        public StreamLoader(Context context, MatchType type) {
            super(context);
            mDb = LanravoDBHelper.getInstance(context);
            this.type = type;
        }

        @Override
        public ArrayList<AdapterItem> loadInBackground() {
            ArrayList<AdapterItem> contents = new ArrayList<>();

            QueryBuilder all = mDb.query(Match.class);

            // A type without a case here adds no filter, so every Match row would be listed.
            switch (type) {
                case YOUR_TURN:
                    all.where("category = ?", "YOUR_TURN");
                    break;
                case COMPLETED:
                    // The completed list also holds canceled matches, which the two ORed category
                    // conditions match.
                    all.where("category = ?", "COMPLETED").or("category = ?", "CANCELED");
                    break;
                case PENDING:
                    all.where("category = ?", "PENDING");
                    break;
            }

            addGroup(contents, all, type);

            return contents;
        }

        public void addGroup(ArrayList<AdapterItem> contents, QueryBuilder builder, MatchType type) {
            List<Match> pending = builder.list();

            // The query results are shown in reverse order, which requires the list returned by
            // the builder to be mutable.
            Collections.reverse(pending);

            Iterator<Match> iterator = pending.listIterator();

            while (iterator.hasNext()) {
                Match match = iterator.next();
                // Runs a separate player query for each match, matched on the match's id, so the
                // cost grows with the number of matches.
                List<Player> players = mDb.query(Player.class).where("matchRemoteId = ?", match.getId()).list();
                match.setPlayers(players);
                // hasNext is checked after next, so only the final item is flagged; with three
                // matches the flags are false, false, true.
                contents.add(new MatchStreamItem(match, type, !iterator.hasNext()));
            }
        }

        @Override
        protected void onStartLoading() {
            // Every start of the loader forces a new load, because no earlier result is cached and
            // delivered here.
            forceLoad();
        }

        @Override
        public void forceLoad() {
            super.forceLoad();
        }
    }

    @Override
    public void launchMatch(Match match) {
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            MatchJoinController.startMatch(null, match, (HomeActivity) getActivity());
        }
    }

    @Override
    public void deleteAndRefreshMatches(String matchId) {
        ApiClient client = ApiClient.getInstance(getActivity());
        // The delete and refresh requests are issued before the loader restarts; the reload only
        // rereads the local database. A UserUpdateEvent is then posted on the bus for other
        // subscribers.
        client.deleteMatch(matchId);
        client.updateUserMatches(null);
        getLoaderManager().restartLoader(0, getArguments(), this);

        BusProvider.getInstance().post(new UserUpdateEvent());
    }

    @Override
    public Loader<ArrayList<AdapterItem>> onCreateLoader(int id, Bundle args) {
        // args is the fragment's own arguments bundle, passed through initLoader or restartLoader.
        MatchType type = args.getParcelable("type");
        return new StreamLoader(getActivity(), type);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AdapterItem>> loader, ArrayList<AdapterItem> data) {
        // Each load swaps in a new adapter rather than changing the existing adapter's data.
        setAdapter(new MatchStreamAdapter(data, this, this, this, this));
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AdapterItem>> loader) {
        // On reset an empty adapter replaces the old one, so the list stops showing the loader's
        // discarded data.
        setAdapter(new MatchStreamAdapter(this, this, this, this));
    }

    /**
     * Keeps the four listeners so that onCreateViewHolder can pass each view holder only the
     * listeners it uses.
     */
    private static class MatchStreamAdapter extends StreamAdapter {

        MatchListener matchListener;
        ReplayListener replayListener;
        CompleteViewHolder.StreamButtonsListener streamButtonsListener;
        YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener;

        public MatchStreamAdapter(MatchListener match, ReplayListener replay, CompleteViewHolder.StreamButtonsListener streamButtons, YourTurnViewHolder.CustomLeaderboardListener customLeaderboard) {
            matchListener = match;
            replayListener = replay;
            streamButtonsListener = streamButtons;
            customLeaderboardListener = customLeaderboard;
        }

        public MatchStreamAdapter(ArrayList<AdapterItem> items,
                MatchListener match,
                ReplayListener replay,
                CompleteViewHolder.StreamButtonsListener streamButtons,
                YourTurnViewHolder.CustomLeaderboardListener customLeaderboard) {
            super(items);
            matchListener = match;
            replayListener = replay;
            streamButtonsListener = streamButtons;
            customLeaderboardListener = customLeaderboard;
        }

        public MatchStreamAdapter(Bundle bundle,
                MatchListener match,
                ReplayListener replay,
                CompleteViewHolder.StreamButtonsListener streamButtons,
                YourTurnViewHolder.CustomLeaderboardListener customLeaderboard) {
            super(bundle);
            matchListener = match;
            replayListener = replay;
            streamButtonsListener = streamButtons;
            customLeaderboardListener = customLeaderboard;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types 1 to 4 map to pending, completed, cancelled and your-turn holders, and
            // any other value returns null. Each holder overrides setBackground with an empty
            // body, so the base background handling is switched off in this list.
            MatchStreamItemViewHolder holder = null;
            switch (viewType) {
                case 1:
                    holder = new PendingViewHolder(inflate(parent, R.layout.stream_match_pending), streamButtonsListener) {
                        @Override
                        public void setBackground(boolean last) {
                        }
                    };
                    break;
                case 2:
                    holder = new CompleteViewHolder(inflate(parent, R.layout.stream_match_completed), matchListener, replayListener, streamButtonsListener, customLeaderboardListener) {
                        @Override
                        public void setBackground(boolean last) {
                        }
                    };
                    break;
                case 3:
                    holder = new CancelledViewHolder(inflate(parent, R.layout.stream_match_cancelled)) {
                        @Override
                        public void setBackground(boolean last) {
                        }
                    };
                    break;
                case 4:
                    holder = new YourTurnViewHolder(inflate(parent, R.layout.stream_match_rematch), matchListener, customLeaderboardListener) {
                        @Override
                        public void setBackground(boolean last) {
                        }
                    };
                    break;
            }
            return holder;
        }
    }
}
