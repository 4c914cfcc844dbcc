/*
 * Shows the user's matches as a scrolling stream grouped into your-turn, completed-or-cancelled
 * and pending sections, each showing at most two matches under a header that counts the rest.
 * StreamLoader reads matches and their players from the local database on a background thread, and
 * each finished load replaces the adapter with a new MatchStreamAdapter. refresh asks the API
 * client to update the user's matches and posts a UserUpdateEvent, while a MatchesLoadedEvent
 * arriving on SingletonBus restarts the loader. The fragment is registered on that bus only
 * between onResume and onPause. The fragment implements every listener the view holders call back
 * into, turning taps into activity launches, fragment transactions or match starts.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.activity.EventScoreboardActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.SingletonBus;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.events.MatchesLoadedEvent;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.stream.CancelledViewHolder;
import com.lanravo.stream.CompleteViewHolder;
import com.lanravo.stream.HeaderStreamItem;
import com.lanravo.stream.HeaderStreamItemViewHolder;
import com.lanravo.stream.MatchStreamItem;
import com.lanravo.stream.MatchType;
import com.lanravo.stream.PendingViewHolder;
import com.lanravo.stream.TicketzProgressItem;
import com.lanravo.stream.TicketzProgressViewHolder;
import com.lanravo.stream.YourTurnViewHolder;
import com.lanravo.util.BusProvider;
import com.lanravo.util.MatchJoinController;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.SpacerItem;
import com.lanravo.widget.StreamAdapter;
import com.squareup.otto.Subscribe;

import io.vokal.soong.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MatchStreamFragment extends RecyclerViewFragment implements
    LoaderManager.LoaderCallbacks<ArrayList<AdapterItem>>,
    StreamAdapter.MatchListener,
    StreamAdapter.ReplayListener,
    StreamAdapter.MoreListener,
    CompleteViewHolder.StreamButtonsListener,
    SwipeRefreshLayout.OnRefreshListener,
    YourTurnViewHolder.CustomLeaderboardListener
{
    /**
     * Set in onCreateView, so refresh and deleteAndRefreshMatches must not run before the view
     * exists; onActivityCreated calls refresh only after that point.
     */
    private ApiClient mAPIClient;
    /**
     * Kept so the delayed Runnable in onRefresh can stop the spinner.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Opens HomeActivity with the match and a fixed type extra; if the fragment is detached,
     * getActivity is null and nothing happens.
     */
    @Override
    public void showReplays(Match match) {
        if (getActivity() != null) {
            Intent plow = new Intent(getActivity(),HomeActivity.class);
            plow.putExtra("plow_match", match);
            plow.putExtra("plow_type", 323);
            getActivity().startActivity(plow);
        }
    }

    /**
     * The match argument is ignored; the call only switches the home screen to its PLAY tab.
     */
    @Override
    public void showTournamentsList(Match match) {
        ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.PLAY, null, true);
    }

    @Override
    public void showLeaderboards(Match match) {
        if (getActivity() != null) {
            Intent plow = new Intent(getActivity(), EventScoreboardActivity.class);
            plow.putExtra("plow_match",match);
            getActivity().startActivity(plow);
        }
    }

    public MatchStreamFragment() {
        super();
    }

    /**
     * The view from super.onCreateView is discarded in favour of this layout. The first adapter is
     * rebuilt from the saved Bundle if there is one, otherwise it starts empty until the loader
     * delivers items.
     */
    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {

        super.onCreateView(aInflater, aContainer, aSavedState);
        View result = aInflater.inflate(R.layout.fragment_match_stream, aContainer, false);
        setRecyclerView(byId(result, R.id.match_stream));

        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshLayout = byId(result, R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        mAPIClient = ApiClient.getInstance(getActivity());
        if (aSavedState != null) {
            setAdapter(new MatchStreamAdapter(aSavedState,this,this,this, this, this));
        } else {
            setAdapter(new MatchStreamAdapter(this,this,this, this,this));
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle aState) {
        super.onActivityCreated(aState);

        // Loader id 0 is the id every restartLoader call uses. initLoader reuses an existing
        // loader, so local data can show at once while refresh asks the server for newer matches.
        getLoaderManager().initLoader(0, null, this);
        this.refresh();
    }

    /**
     * Acts only when this fragment is HomeActivity's current tab, so a "more" tap from a stream
     * that is not the current tab pushes no list.
     */
    @Override
    public void launchMore(MatchType type) {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity!=null && parentActivity instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) parentActivity;
            if (homeActivity.mCurrentFragmentTab == this) {
                showList(type);
            }
        }
    }

    /**
     * Adds a filtered list over the content area and hides the fragment tagged "stream". Because
     * the transaction is on the back stack under "LIST", pressing back removes the list and shows
     * the stream again.
     */
    public void showList(MatchType type) {
        FilteredStreamFragment frag = FilteredStreamFragment.newInstance(type);

        FragmentManager supportFragmentManager = HomeActivity.getHomeActivity().getSupportFragmentManager();
        Fragment stream = supportFragmentManager.findFragmentByTag("stream");
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_up, R.anim.none, 0, R.anim.slide_out_down)
            .add(R.id.inner_fragment_content, frag, "LIST")
            .hide(stream)
            .addToBackStack("LIST")
            .commit();
    }

    @Override
    public void launchMatch(Match match) {
        // Match starting needs a HomeActivity; any other host, or no host, makes the tap do
        // nothing.
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            MatchJoinController.startMatch(null, match, (HomeActivity) getActivity());
        }
    }

    @Override
    public void launchReplay(Match match) {
        // Navigates home before pushing the replay fragment, so the replay opens on top of the
        // home state rather than on the current stack.
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            (((HomeActivity) getActivity())).navigateHome();
            (((HomeActivity) getActivity())).navigateTo(WatchReplayFragment.newInstance(match));
        }
    }

    @Override
    public void deleteAndRefreshMatches(String matchId) {
        // refresh does not restart the loader, so the removed match stays visible until a
        // MatchesLoadedEvent reaches onMatcheUpdated.
        mAPIClient.deleteMatch(matchId);
        refresh();
    }

    /**
     * Only starts the server update and posts UserUpdateEvent; the list itself is rebuilt through
     * the bus event that triggers a loader restart.
     */
    public void refresh() {
        mAPIClient.updateUserMatches(null);
        BusProvider.getInstance().post(new UserUpdateEvent());
    }

    @Override
    public void onResume() {
        super.onResume();
        SingletonBus.INSTANCE.register(this);
        SingletonBus.INSTANCE.setPaused(false);
    }

    @Subscribe
    public void onMatcheUpdated(MatchesLoadedEvent event) {
        // restartLoader discards any load in progress and reads the database again, so each event
        // yields a fresh set of items.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SingletonBus.INSTANCE.unregister(this);
        SingletonBus.INSTANCE.setPaused(true);
    }

    @Override
    public Loader<ArrayList<AdapterItem>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so loader 0 is always a StreamLoader.
        return new StreamLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AdapterItem>> loader, ArrayList<AdapterItem> data) {
        // A new adapter is built from the items on every load rather than updating the old one in
        // place.
        setAdapter(new MatchStreamAdapter(data, this,this,this, this, this));
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<AdapterItem>> loader) {
        // Swaps in an empty adapter so the reset loader's data is no longer referenced.
        setAdapter(new MatchStreamAdapter(this,this,this, this,this));
    }

    @Override
    public void onRefresh() {
        // The loader restarts at once and shows whatever is already in the database; newer server
        // data arrives through a later MatchesLoadedEvent.
        refresh();
        getLoaderManager().restartLoader(0, null, this);

        // The spinner stops after a fixed 3000 ms, whether or not the server update has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop refresh animation
                refreshLayout.setRefreshing(false);
            }
        }, 3000);
    }

    /**
     * Holds the listeners the view holders need. The three constructors differ only in where the
     * starting items come from: none, a built list, or a saved Bundle.
     */
    private class MatchStreamAdapter extends StreamAdapter {

        MatchListener matchListener;
        ReplayListener replayListener;
        MoreListener moreListener;
        CompleteViewHolder.StreamButtonsListener streamButtonsListener;
        YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener;

        public MatchStreamAdapter(MatchListener match, ReplayListener replayListener, MoreListener moreListener,  CompleteViewHolder.StreamButtonsListener streamButtonsListener, YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener) {
            matchListener = match;
            this.replayListener = replayListener;
            this.moreListener = moreListener;
            this.streamButtonsListener = streamButtonsListener;
            this. customLeaderboardListener = customLeaderboardListener;
        }

        public MatchStreamAdapter(ArrayList<AdapterItem> aBundle, MatchListener match, ReplayListener replayListener, MoreListener moreListener,  CompleteViewHolder.StreamButtonsListener streamButtonsListener, YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener) {
            super(aBundle);
            matchListener = match;
            this.replayListener = replayListener;
            this.moreListener = moreListener;
            this.streamButtonsListener = streamButtonsListener;
            this. customLeaderboardListener = customLeaderboardListener;
        }

        public MatchStreamAdapter(Bundle aBundle, MatchListener match, ReplayListener replayListener,MoreListener moreListener, CompleteViewHolder.StreamButtonsListener streamButtonsListener, YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener) {
            super(aBundle);
            matchListener = match;
            this.replayListener = replayListener;
            this.moreListener = moreListener;
            this.streamButtonsListener = streamButtonsListener;
            this. customLeaderboardListener = customLeaderboardListener;
        }

        /**
         * Each view-type code picks a layout and a holder class; for example, code 2 inflates the
         * completed-match layout and wires a CompleteViewHolder to the match, replay, button and
         * leaderboard listeners. Code 100 is a plain holder around the spacer layout.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            ViewHolder holder = null;
            switch (type) {
                case 100:
                    holder = new ViewHolder(inflate(parent, R.layout.spacer));
                    break;
                case 0:
                    holder = new HeaderStreamItemViewHolder(inflate(parent, R.layout.stream_header), moreListener);
                    break;
                case 1:
                    holder = new PendingViewHolder(inflate(parent, R.layout.stream_match_pending),streamButtonsListener);
                    break;
                case 2:
                    holder = new CompleteViewHolder(inflate(parent, R.layout.stream_match_completed), matchListener, replayListener, streamButtonsListener, customLeaderboardListener);
                    break;
                case 3:
                    holder = new CancelledViewHolder(inflate(parent, R.layout.stream_match_cancelled));
                    break;
                case 4:
                    holder = new YourTurnViewHolder(inflate(parent, R.layout.stream_match_rematch), matchListener, customLeaderboardListener);
                    break;
                case 1000:
                    holder = getTicketzViewHolder(parent);
                    break;
            }

            return holder;
        }

        /**
         * Tapping anywhere on the progress card replaces the contents container with a new
         * TicketzHomeFragment. The transaction goes on the back stack, so back returns to the
         * stream.
         */
        private ViewHolder getTicketzViewHolder(ViewGroup parent) {
            View view = inflate(parent, R.layout.layout_ticketz_progress);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TicketzHomeFragment ticketz = new TicketzHomeFragment();
                    getFragmentManager().beginTransaction()
                            .replace(R.id.contents_container, ticketz,
                                    "ticketz")
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.none,
                                    R.anim.none, R.anim.slide_out_right)
                            .addToBackStack(null)
                            .commit();
                }
            });
            return new TicketzProgressViewHolder(view);
        }
    }

    /**
     * Static, so a load running across a configuration change keeps no reference to the fragment.
     */
    private static class StreamLoader extends AsyncTaskLoader<ArrayList<AdapterItem>> {
        private LanravoDBHelper mDb;
        public StreamLoader(Context context) {
            super(context);
            mDb = LanravoDBHelper.getInstance(context);
        }

        @Override
        public ArrayList<AdapterItem> loadInBackground() {
            // Items are added in a fixed order: spacer, progress card, spacer, then the your-turn,
            // completed and pending groups. A group with no matches adds nothing.
            ArrayList<AdapterItem> contents = new ArrayList<AdapterItem>();
            QueryBuilder started = mDb.query(Match.class).where("category = ?", "PENDING");
            QueryBuilder challenge = mDb.query(Match.class).where("category = ?", "YOUR_TURN");
            // Completed and cancelled matches form one group, all shown with the COMPLETED type.
            QueryBuilder completed = mDb.query(Match.class).where("category = ?", "COMPLETED")
                    .or("category = ?", "CANCELED");
            contents.add(new SpacerItem());
            contents.add(new TicketzProgressItem());
            contents.add(new SpacerItem());
            addGroup(contents, R.string.skz_your_turn, R.drawable.ic_streamtype_challenger, challenge, MatchType.YOUR_TURN);
            addGroup(contents, R.string.skz_complete, R.drawable.ic_streamtype_complete, completed, MatchType.COMPLETED);
            addGroup(contents, R.string.skz_pending, R.drawable.ic_streamtype_progress, started, MatchType.PENDING);
            return contents;
        }

        /**
         * Example: with five matching rows, the list is reversed, the first two are kept and the
         * header shows 5 - 2 = 3 more. With a single row, it is kept and the header shows 0.
         */
        public void addGroup(ArrayList<AdapterItem> contents, int title, int icon, QueryBuilder builder, MatchType type) {
            int LIMIT = 2;
            List<Match> pending = builder.list();
            Collections.reverse(pending);
            // A list of exactly two is cut to the same two, so only longer lists shrink.
            if (pending.size() >= LIMIT) {
                pending = pending.subList(0, LIMIT);
            }
            // count is a separate query from list, so the total comes from a second query against
            // the table.
            long total = builder.count();
            if (pending.size() > 0) {
                contents.add(new HeaderStreamItem(title, icon, (int) (total - pending.size()), type));
            }
            for (Iterator<Match> iterator = pending.listIterator(); iterator.hasNext(); ) {
                Match m = iterator.next();
                // DB ISSUE: This is not ideal, a join in the original request would be better.
                List<Player> players = mDb.query(Player.class).where("matchRemoteId = ?", m.getId()).list();
                m.setPlayers(players);
                // The flag is true only for the last match of the group.
                contents.add(new MatchStreamItem(m, type, !iterator.hasNext()));
            }
            if (pending.size() > 0) {
                contents.add(new SpacerItem());
            }
        }

        /**
         * Forces a new load on every start, so results are never cached between starts.
         */
        @Override
        protected void onStartLoading() {
            forceLoad();
        }
    }
}
