/*
 * Shows leaderboards in one of two modes, chosen in onActivityCreated by whether the arguments
 * hold ARG_LEADERBOARD. Without it, the fragment fetches every leaderboard and picks a started
 * cash board and a started Z board. It then shows an unlock prompt, a one-time unlocked dialog, or
 * one home card per board, each with a three-row preview that fills in from its own player
 * request. With it, the fragment builds a prize header and a ranked list that pages 50 players at
 * a time while the user scrolls, using loadingDirection as a guard and
 * mFirstPlayerId/mLastPlayerId as anchors. A self-reposting Runnable keeps the end-time label
 * current, and onPause cancels it.
 */
package com.lanravo.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.leaderboard.LeaderboardAdapter;
import com.lanravo.leaderboard.LeaderboardAdapterItem;
import com.lanravo.leaderboard.LeaderboardViewHolder;
import com.lanravo.leaderboard.PlaceholderPlayer;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.widget.FontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class LeaderboardFragment extends RecyclerViewFragment
{
    /**
     * Values of loadingDirection. LOAD_NONE means no page request is outstanding, and onScrolled
     * only starts a request in that state.
     */
    private static final int LOAD_DOWN = 1;
    private static final int LOAD_NONE = 0;
    private static final int LOAD_UP = -1;

    /**
     * Argument keys. onSaveInstanceState writes the same keys, so a bundle built from saved state
     * and passed to newInstance(Bundle) reopens the same board, list and scroll position.
     */
    private static final String ARG_LEADERBOARD = ".leaderboardParcel";
    private static final String ARG_LIST_POS = ".firstVisiblePos";
    private static final String ARG_MATCH = ".matchParcel";
    private static final String ARG_PLAYERS = ".playerListParcel";
    private static final String ARG_TOURNAMENT = ".tournamentParcel";

    private List<Tournament> customEvents;
    private LanravoPreferences globalPrefs;
    /**
     * Stays true until the first player page has been merged; only that first merge scrolls the
     * list to the user's own row.
     */
    private boolean mFirstLoad = true;
    /**
     * Id of the first non-placeholder entry in mPlayers. It is sent with upward page requests and
     * refreshed after every successful merge.
     */
    private String mFirstPlayerId;
    /**
     * Cached from userPrefs in onActivityCreated and set to true when the unlocked dialog is first
     * shown, so that dialog appears once.
     */
    private boolean mHasSeen;

    private LayoutInflater mInflater;
    private Leaderboard mLeaderboard;
    /** The board whose end mTimeLeft counts down to. */
    private Leaderboard mTimeLeftLeaderboard;
    /**
     * Id of the last non-placeholder entry in mPlayers, sent with downward page requests. It is
     * also restored from saved players in onActivityCreated.
     */
    private String mLastPlayerId;
    private LinearLayoutManager mLayoutMgr;

    private View mLoading;

    /**
     * The detail list: sorted, duplicate-free, usually at most 100 real players, with
     * PlaceholderPlayer entries possibly at the end when the board has fewer players than prizes.
     */
    private ArrayList<Leaderboard.Player> mPlayers = new ArrayList<>();
    private View mRootView;
    private LanravoApi mLanravoApi;
    private TextView mTimeLeft;
    private FontTextView mTutorial2Header;
    private User mUser;
    /**
     * Number of rows in a home-card preview. It sizes the placeholder fill and the top-players
     * check in getPlayersWithUserCallback.
     */
    private int itemsInView = 3;

    /**
     * Holds LOAD_UP or LOAD_DOWN from the moment a page is requested until its callback finishes.
     * Every path of getPlayersCallback puts it back to LOAD_NONE.
     */
    private int loadingDirection;
    private int heightOfItem = 49;
    /**
     * Starts a page request when the user scrolls to within threshold items of either end of the
     * list. Only one request runs at a time.
     */
    private RecyclerView.OnScrollListener mEndlessScroller = new RecyclerView.OnScrollListener()
    {

        // Distance in items from the list edge at which the next page is requested.
        private final int threshold = 10;
        private int total = 0;
        private int more = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            if (loadingDirection == LOAD_NONE)
            {
                // A negative dy means the finger moved the content down, that is, the user is
                // scrolling toward the top ranks.
                if (dy < 0)
                {
                    // A first fully visible position below 10 means at most ten rows remain above.
                    // The request passes the first real player's id.
                    more = mLayoutMgr.findFirstCompletelyVisibleItemPosition();
                    if (more < threshold)
                    {
                        loadingDirection = LOAD_UP;
                        mLanravoApi.getLeaderboard(mLeaderboard.getId(), 50, null, mFirstPlayerId, null, getPlayersCallback());
                    }
                }
                else
                {
                    // Example: 120 items with the last visible at 112 gives more = 8, which is
                    // below 10, so a downward page is requested.
                    total = mLayoutMgr.getItemCount();
                    more = total - mLayoutMgr.findLastVisibleItemPosition();
                    // A trailing placeholder means the board has fewer players than prizes and
                    // every real player is already loaded, so nothing is requested below it.
                    if (more < threshold && mPlayers.size() > 0 && !(mPlayers.get(mPlayers.size() - 1) instanceof PlaceholderPlayer))
                    {
                        loadingDirection = LOAD_DOWN;
                        mLanravoApi.getLeaderboard(mLeaderboard.getId(), 50, mLastPlayerId, null, null, getPlayersCallback());
                    }
                }
            }
        }
    };
    /**
     * Recomputes the end-time label of mTimeLeftLeaderboard and reposts itself on the label with a
     * delay that shrinks as the end approaches. When more than a day is left, or the board ended
     * more than an hour ago, it does not repost and the label stays as last set.
     */
    private Runnable mTimeLeftUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops the chain when there is no label yet or the fragment is hidden. onResume and
            // the setup methods start it again.
            if (mTimeLeft != null && isVisible())
            {
                long endTime = mTimeLeftLeaderboard.getEndsAt().getTime();
                long timeLeft = endTime - System.currentTimeMillis();
                String prefix = getString(R.string.skz_leaderboard_ends);
                // Default text: the platform's relative span from now to the end. The branches
                // below override or extend it.
                String ends = DateUtils.getRelativeTimeSpanString(endTime).toString();
                if (timeLeft < 0)
                {
                    prefix = getString(R.string.skz_leaderboard_ended);
                    // Ended within the last minute: show the "ended now" text and refresh about
                    // three times a second so the label changes promptly once the minute passes.
                    if (-timeLeft < DateUtils.MINUTE_IN_MILLIS)
                    {
                        ends = getString(R.string.skz_leaderboard_ended_now);
                        mTimeLeft.postDelayed(this, 333);
                    }
                    else if (-timeLeft < DateUtils.HOUR_IN_MILLIS)
                    {
                        mTimeLeft.postDelayed(this, 10000); // 10 seconds.
                    }
                }
                else if (timeLeft < DateUtils.MINUTE_IN_MILLIS) // less than a minute.
                {
                    // Under one second left, show the "ending" text. Otherwise show a span with
                    // seconds resolution, refreshed every 100 ms so the count moves smoothly.
                    if (timeLeft < DateUtils.SECOND_IN_MILLIS)
                        ends = getString(R.string.skz_leaderboard_ending);
                    else
                        ends = DateUtils.getRelativeTimeSpanString(endTime, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
                    mTimeLeft.postDelayed(this, 100); // 1/10th of a second
                }
                else if (timeLeft < DateUtils.HOUR_IN_MILLIS) // less than an hour.
                {
                    mTimeLeft.postDelayed(this, 6000); // 6 seconds.
                }
                else if (timeLeft < DateUtils.DAY_IN_MILLIS) // more than an hour, less than a day.
                {
                    // Remainder inside the current hour. Example: 5 h 20 min left gives 20 min,
                    // which exceeds one minute, so a minutes span of that remainder (measured from
                    // zero, preposition chopped) is appended after a comma.
                    long thousands = timeLeft % DateUtils.HOUR_IN_MILLIS;
                    if (thousands > DateUtils.MINUTE_IN_MILLIS)
                        ends += ", " + chopPreposition(
                                DateUtils.getRelativeTimeSpanString(
                                    thousands, 0, DateUtils.MINUTE_IN_MILLIS)
                                        .toString());
                    mTimeLeft.postDelayed(this, 30000); // half a minute.
                }
                else // more than a day left.
                {
                    // Remainder beyond whole days. Example: 1 day 5 h left gives 5 h. timeLeft
                    // minus 5 h is exactly one day, so the one-day string is used, and since 5 h
                    // exceeds an hour, an hours span is appended.
                    long hours = timeLeft % DateUtils.DAY_IN_MILLIS;
                    // timeLeft minus its remainder is always a whole multiple of a day, so this is
                    // true only when between one and two days remain.
                    if (timeLeft - hours == DateUtils.DAY_IN_MILLIS)
                        ends = getString(R.string.skz_leaderboard_ends_1_day);
                    if (hours > DateUtils.HOUR_IN_MILLIS)
                        ends += ", " +
                                chopPreposition(DateUtils
                                            .getRelativeTimeSpanString(hours, 0, DateUtils.HOUR_IN_MILLIS)
                                            .toString());
                }
                // Chop extraneous prepositions off the time string
                ends = chopPreposition(ends);
                // The prefix switches to the "ended" text when timeLeft is negative, so a finished
                // board reads as ended rather than ends.
                mTimeLeft.setText(prefix + " " + ends);

                long now = System.currentTimeMillis();
                Timber.v("Now: %s", new Date(now).toGMTString());
            }
        }

        // If the string starts with the localized preposition, drops it plus the one character
        // after it (the separating space). Otherwise returns the string unchanged.
        private String chopPreposition(String aRelativeTimeString)
        {
            String preposition = getString(R.string.skz_leaderboard_ends_preposition);
            return aRelativeTimeString.startsWith(preposition)
                    ? aRelativeTimeString.substring(preposition.length() + 1)
                    : aRelativeTimeString;
        }
    };
    private LanravoUserPreferences userPrefs;

    /**
     * Empty arguments: onActivityCreated takes the home path and fetches all leaderboards.
     */
    public static LeaderboardFragment newInstance()
    {
        return newInstance(new Bundle());
    }

    /**
     * Stores the match and tournament under their own keys. No leaderboard key is set, so
     * onActivityCreated takes the home path.
     */
    public static LeaderboardFragment newInstance(Match match, Tournament tour)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_MATCH, match);
        bundle.putParcelable(ARG_TOURNAMENT, tour);
        return newInstance(bundle);
    }

    /**
     * Opens the detail list for one board, with a header and paged players.
     */
    public static LeaderboardFragment newInstance(Leaderboard aLeaderboard)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_LEADERBOARD, aLeaderboard);
        return newInstance(bundle);
    }


    /**
     * Always gives the fragment a fresh argument bundle before copying, so getArguments() is never
     * null in onActivityCreated and a null input yields home mode.
     */
    public static LeaderboardFragment newInstance(Bundle aSaveState)
    {
        LeaderboardFragment frag = new LeaderboardFragment();
        frag.setArguments(new Bundle());
        if (aSaveState != null)
        {
            frag.getArguments().putAll(aSaveState);
        }
        return frag;
    }

    /**
     * Only acts while this fragment is the current tab of a HomeActivity. It removes itself and
     * has ReactHomeFragment show the LEAGUES tab with a bundle holding the board, or null when
     * aLeaderboard is null.
     */
    public void reloadLeaderboard(Leaderboard aLeaderboard)
    {
        if (getActivity() != null && getActivity() instanceof HomeActivity &&
                ((HomeActivity) getActivity()).mCurrentFragmentTab == this)
        {
            Bundle bundle = null;
            if (aLeaderboard != null)
            {
                bundle = new Bundle();
                bundle.putParcelable(ARG_LEADERBOARD, aLeaderboard);
            }

            HomeActivity homeActivity = (HomeActivity) getActivity();
            homeActivity.getSupportFragmentManager().beginTransaction().remove(this).commit();
            ReactHomeFragment.showTab(ReactHomeFragment.Tab.LEAGUES, bundle, false);
        }
    }

    /**
     * Home cards are appended by setupHome, so old cards are removed first to prevent duplicates
     * when the leaderboards callback rebuilds them.
     */
    public void reloadHomeLeaderboard()
    {
        ViewGroup homeFrame = byId(mRootView, R.id.skz_leaderboard_home_container);
        //Clear out old info
        if (homeFrame != null)
        {
            homeFrame.removeAllViews();
        }
        //Get new cash and z info
        mLanravoApi.getLeaderboards(mLeaderboardsCallback());
    }

    /**
     * Inflates the layout and wires the list's layout manager and scroll listener. mInflater is
     * kept because the header, home cards and preview rows are inflated later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mInflater = inflater;
        mRootView = mInflater.inflate(R.layout.fragment_leaderboard, container, false);
        mLoading = byId(mRootView, R.id.skz_leaderboard_loading);
        setRecyclerView(((RecyclerView) byId(mRootView, R.id.skz_leaderboard_list)));
        getRecyclerView().setHasFixedSize(false);
        mLayoutMgr = new LinearLayoutManager(getActivity());
        getRecyclerView().setLayoutManager(mLayoutMgr);
        getRecyclerView().setOnScrollListener(mEndlessScroller);

        customEvents = new ArrayList<>();

        return mRootView;
    }

    /**
     * Preferences, the current user and the API client are loaded here, before any request, since
     * every callback uses them. The arguments then decide home mode or detail mode.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        userPrefs = LanravoUserPreferences.instance(getActivity());
        globalPrefs = LanravoPreferences.instance(getActivity());
        mUser = userPrefs.getUser();
        mLanravoApi = ApiClient.getInstance(getActivity()).api();
        mHasSeen = userPrefs.hasSeenLeaderboard();

        // Detail mode: the header is built first, then the list comes from saved players or from a
        // first request.
        if (getArguments().containsKey(ARG_LEADERBOARD))
        {
            mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);
            setupHeader();

            // Saved players are reused without a request. The last entry's id becomes the downward
            // anchor and the saved first visible position is restored.
            if (getArguments().containsKey(ARG_PLAYERS))
            {
                mPlayers = getArguments().getParcelableArrayList(ARG_PLAYERS);
                if (mPlayers != null)
                    mLastPlayerId = mPlayers.get(mPlayers.size() - 1).getId();
                int firstVisible = getArguments().getInt(ARG_LIST_POS, 0);
                setAdapter(new LeaderboardAdapter(getActivity(), mLeaderboard, mPlayers));
                getRecyclerView().scrollToPosition(firstVisible);
            }
            else
            {
                // Fresh detail view: start from an empty list and request the first 50 players
                // with no anchor. The callback builds the adapter through its non-LOAD_UP branch.
                mPlayers.clear();
                mLanravoApi.getLeaderboard(mLeaderboard.getId(), 50, null, null, null, getPlayersCallback());
            }
        }
        else
        {
            mLanravoApi.getLeaderboards(mLeaderboardsCallback());
        }
    }

    /**
     * Handles the home-mode list of all leaderboards. The activity and fragment manager are
     * captured when the request starts and used when the response arrives.
     */
    private Callback<Leaderboard[]> mLeaderboardsCallback()
    {
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<Leaderboard[]>()
        {
            public void success(Leaderboard[] leaderboards, Response response)
            {
                // A response that arrives after the fragment has been detached is dropped, because
                // views and getString need an attached fragment.
                if (!isAdded())
                {
                    return;
                }
                Leaderboard completed = null, cash = null, z = null;

                // Sorts boards into started cash, started Z and one completed board. A later
                // non-started cash board replaces any earlier completed pick, while a non-started
                // Z board is taken only when none is picked yet, so a completed cash board wins
                // over a completed Z one.
                for (Leaderboard leaderboard : leaderboards)
                {
                    if (leaderboard.isCash())
                    {
                        if ("STARTED".equals(leaderboard.getState()))
                            cash = leaderboard;
                        else
                            completed = leaderboard;
                    }
                    else if (leaderboard.isZ())
                    {
                        if ("STARTED".equals(leaderboard.getState()))
                            z = leaderboard;
                        else if (completed == null)
                            completed = leaderboard;
                    }
                }

                mLoading.setVisibility(View.GONE);
                // The cash board is preferred. The Z board is used only when no started cash board
                // exists.
                mLeaderboard = (cash != null) ? cash : z;
                // The board shown in the unlock prompt or dialog falls back to the Z board when
                // the chosen board has no prizes. Example: a started cash board with 0 total
                // prizes plus a started Z board shows the Z board.
                Leaderboard unlockLeaderboard = mLeaderboard;
                if (unlockLeaderboard != null &&
                        unlockLeaderboard.getTotalPrizes() == 0 && z != null)
                    unlockLeaderboard = z;
                if (mLeaderboard != null)
                {
                    if (mLeaderboard.isLocked())
                    {
                        // Locked boards show only the unlock prompt, with the games count taken
                        // from the chosen board.
                        showUnlock(unlockLeaderboard, mLeaderboard.getGamesToUnlock());
                    }
                    else
                    {
                        // The first time boards are unlocked, only the dialog is shown and the
                        // seen flag is stored. The home cards are not built on this pass.
                        if (!mHasSeen)
                        {
                            mHasSeen = true;
                            userPrefs.setSeenLeaderboards(true);
                            LeaderboardsUnlockedFragment unlocked = LeaderboardsUnlockedFragment.newInstance(unlockLeaderboard);
                            // The dialog gets this fragment as its target so it can reach back to
                            // it.
                            unlocked.setTargetFragment(LeaderboardFragment.this, 0);
                            unlocked.show(fragmentManager, "tutorial");
                        }
                        else
                        {
                            setupHome(cash, z);
                            // Each completed board's congratulations screen is shown at most once,
                            // keyed by its id in user preferences, and is pushed onto the back
                            // stack.
                            if (completed != null)
                            {
                                LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);
                                if (!prefs.hasSeenLeaderboardComplete(completed.getId()))
                                {
                                    prefs.setSeenLeaderboardComplete(completed.getId());
                                    Fragment congrats = LeaderboardCongratsFragment.newInstance(completed);
                                    congrats.setTargetFragment(LeaderboardFragment.this, 0);
                                    fragmentManager.beginTransaction().add(R.id.inner_fragment_content, congrats)
                                            .addToBackStack(null)
                                            .commit();
                                }
                            }
                        }
                    }
                }
            }

            public void failure(RetrofitError error)
            {
                // On failure only a toast is shown. The loading view is not hidden on this path.
                placeholderToast("Error retrieving leaderboards");
            }
        };
    }

    /**
     * Fills one home card with three rows. When the user is found by case-insensitive name match,
     * the rows are the user and neighbours; otherwise they are the board's top players, padded
     * with placeholders. When the server returns no players, three placeholders for places 1 to 3
     * are used.
     */
    private Callback<Leaderboard.Player[]> getPlayersWithUserCallback(final ViewGroup playersFrame, final Leaderboard currentLeaderBoard)
    {
        FragmentActivity activity = getActivity();
        return new LanravoCallback<Leaderboard.Player[]>(activity)
        {
            public void success(Leaderboard.Player[] players)
            {
                int numPlayers = players.length;
                List<Leaderboard.Player> playersToShow = new ArrayList<>();
                List<Leaderboard.Player> allPlayers = new ArrayList<>(Math.max(numPlayers, 0));
                allPlayers.addAll(Arrays.asList(players));
                boolean userIsInList = false;

                // With players returned, each entry whose name matches the user contributes a
                // window of three around it.
                if (numPlayers != 0)
                { //server sent us players
                    for (int i = 0; i < allPlayers.size(); i++)
                    {
                        if (allPlayers.get(i).getName().equalsIgnoreCase(mUser.getUsername()))
                        {
                            userIsInList = true;
                            // Fewer than three players: show all of them, then pad to three with
                            // placeholders numbered 4 - j. Example: one player gives z = 2, so
                            // placeholders for places 2 and 3.
                            if (allPlayers.size() < 3)
                            { // less than 3 players to select from.
                                for (Leaderboard.Player p : allPlayers)
                                    playersToShow.add(p);
                                int z = 3 - allPlayers.size();
                                for (int j = z; j > 0; j--)
                                {
                                    Leaderboard.Player p = new PlaceholderPlayer(activity, 4 - j);
                                    playersToShow.add(p);
                                }
                            }
                            else
                            {
                                // User first: take the user and the two below. User last: take the
                                // two above and the user. Otherwise: one above, the user and one
                                // below.
                                if (i == 0)
                                {
                                    Timber.d("FIRST PLACE!");
                                    playersToShow.add(allPlayers.get(i));
                                    playersToShow.add(allPlayers.get(i + 1));
                                    playersToShow.add(allPlayers.get(i + 2));
                                }
                                else if (i == allPlayers.size() - 1)
                                {
                                    Timber.d("LAST PLACE!");
                                    playersToShow.add(allPlayers.get(i - 2));
                                    playersToShow.add(allPlayers.get(i - 1));
                                    playersToShow.add(allPlayers.get(i));
                                }
                                else
                                {
                                    Timber.d("ANOTHER PLACE!");
                                    playersToShow.add(allPlayers.get(i - 1));
                                    playersToShow.add(allPlayers.get(i));
                                    playersToShow.add(allPlayers.get(i + 1));
                                }
                            }
                        }
                    }
                }
                else
                { // server didn't send us players
                    // shove placeholders in
                    for (int i = 1; i <= itemsInView; i++)
                    {
                        allPlayers.add(new PlaceholderPlayer(activity, i));
                    }
                }

                // Add the top  players to complete (ugh) the triad.
                if (numPlayers != 0)
                {
                    // User not in the returned players: fall back to the board's top players.
                    if (!userIsInList)
                    {
                        // Exactly three top players are used as the row list directly.
                        if (currentLeaderBoard.getTopPlayers().size() == itemsInView)
                        {
                            playersToShow = currentLeaderBoard.getTopPlayers();
                        }
                        else
                        {
                            // Fewer than three are padded with placeholders up to place 3. More
                            // than three are all kept, since z is then negative and the padding
                            // loop does not run.
                            for (int j = 0; j < currentLeaderBoard.getTopPlayers().size(); j++)
                            {
                                playersToShow.add(currentLeaderBoard.getTopPlayers().get(j));
                            }
                            int z = 3 - currentLeaderBoard.getTopPlayers().size();
                            for (int j = z; j > 0; j--)
                            {
                                Leaderboard.Player p = new PlaceholderPlayer(activity, 4 - j);
                                playersToShow.add(p);
                            }
                        }
                    }
                }
                else
                {
                    // Nothing came back, so the three placeholders added above become the rows.
                    playersToShow = allPlayers;
                }

                List<LeaderboardAdapterItem> items = LeaderboardAdapter
                        .getItems(playersToShow);

                List<Leaderboard.Prize> prizes = currentLeaderBoard.getPrizes();
                // Without prizes, the prizes title in the card (the parent of playersFrame) is
                // hidden.
                if (prizes.size() == 0)
                {
                    TextView prizesTitle = byId((View) playersFrame.getParent(), R.id.prizes_title);
                    prizesTitle.setVisibility(View.GONE);
                }

                // Each row gets its own holder inflated into playersFrame and is bound with the
                // user's id, a cash or Z winnings format, and the prize list. Rows are added
                // straight to the frame rather than through a RecyclerView.
                for (int i = 0; i < items.size(); i++)
                {
                    LeaderboardAdapterItem item = items.get(i);
                    LeaderboardViewHolder holder = item.getViewHolder(mInflater, playersFrame, currentLeaderBoard);
                    holder.prepForHome();
                    holder.bind(item, mUser.getId(), currentLeaderBoard.isCash() ?
                            R.string.skz_leader_winnings_cash_fmt : R.string.skz_leader_winnings_z_fmt, prizes);
                    playersFrame.addView(holder.itemView);
                }
            }

            public void failure(LanravoError error)
            {
                loadingDirection = LOAD_NONE;
            }
        };
    }

    /**
     * Merges one page of players into mPlayers according to loadingDirection, then moves the
     * scroll position so the rows the user was reading stay on screen. Afterwards it refreshes the
     * paging anchors and releases the loading guard.
     */
    private Callback<Leaderboard.Player[]> getPlayersCallback()
    {
        FragmentActivity activity = getActivity();
        return new LanravoCallback<Leaderboard.Player[]>(activity)
        {
            public void success(Leaderboard.Player[] players)
            {
                mLoading.setVisibility(View.GONE);
                List<Leaderboard.Player> newPlayersPot = new ArrayList<>(Arrays.asList(players));
                // Pads with placeholders only when the board has fewer players than prizes and
                // this page is empty or starts at place 1. Example: 2 players and 3 prizes with a
                // page of places 1 and 2 add one placeholder for place 3.
                if (mLeaderboard.getNumPlayers() < mLeaderboard.getPrizes().size() &&
                        (newPlayersPot.size() == 0 || newPlayersPot.get(0).getPlace() == 1))
                {
                    int numPlaceHolders = mLeaderboard.getPrizes().size() - mLeaderboard.getNumPlayers();
                    int firstPlace = mLeaderboard.getNumPlayers() + 1; // numPlayers + 1

                    for (int i = 0; i < numPlaceHolders; i++)
                    {
                        newPlayersPot.add(new PlaceholderPlayer(activity, (i + firstPlace)));
                    }
                }

                // Old placeholders are stripped before merging so they never sit among real
                // players or appear twice after this page re-adds them.
                mPlayers = removePlaceholders(mPlayers);
                Leaderboard.Player firstPlayer = null;
                // Upward page: prepend, sort and trim, then update the existing adapter in place.
                // The row that was first before the insert is scrolled back to 20 px from the top,
                // so the view does not jump.
                if (loadingDirection == LOAD_UP)
                {
                    if (mPlayers.size() > 0)
                        firstPlayer = mPlayers.get(0);
                    mPlayers.addAll(0, newPlayersPot);
                    mPlayers = sortAndRemoveExtraPlayers(mPlayers, loadingDirection);
                    ((LeaderboardAdapter) getAdapter()).setItems(LeaderboardAdapter.getItems(mPlayers));
                    getAdapter().notifyDataSetChanged();
                    if (firstPlayer != null && firstPlayer.getId() != null)
                    {
                        mLayoutMgr.scrollToPositionWithOffset(((LeaderboardAdapter) getAdapter()).getPositionOfPlayer(firstPlayer), 20);
                    }
                }
                else
                {
                    firstPlayer = null;
                    if (mPlayers.size() > 0)
                        firstPlayer = mPlayers.get(mPlayers.size() - 1);
                    mPlayers.addAll(newPlayersPot);
                    mPlayers = sortAndRemoveExtraPlayers(mPlayers, loadingDirection);
                    LeaderboardAdapter adapter = new LeaderboardAdapter(activity, mLeaderboard, mPlayers);
                    swapAdapter(adapter);
                    if (firstPlayer != null && firstPlayer.getId() != null && newPlayersPot.size() > 0)
                    {
                        mLayoutMgr.scrollToPositionWithOffset(((LeaderboardAdapter) getAdapter()).getPositionOfPlayer(firstPlayer), mLayoutMgr.getHeight() - 70);
                    }
                }

                // On the first merge only, the user's own row is centred vertically. Position 0 is
                // already at the top, so it is skipped.
                if (mFirstLoad && mLeaderboard.getPlayer() != null)
                {
                    int pos = ((LeaderboardAdapter) getAdapter()).getPositionOfPlayer(mLeaderboard.getPlayer());
                    if (pos > 0)
                        mLayoutMgr.scrollToPositionWithOffset(pos, mLayoutMgr.getHeight() / 2);
                }
                mFirstLoad = false;

                // Anchors come from real players only, so a placeholder's id is never sent as a
                // page anchor.
                List<Leaderboard.Player> realPlayers = removePlaceholders(mPlayers);
                if (realPlayers.size() > 0)
                {
                    mFirstPlayerId = realPlayers.get(0).getId();
                    mLastPlayerId = realPlayers.get(realPlayers.size() - 1).getId();
                }

                // The guard is released last, after the adapter and scroll updates, so onScrolled
                // cannot start another request mid-merge.
                loadingDirection = LOAD_NONE;
            }

            public void failure(LanravoError error)
            {
                // On failure the spinner is hidden and the guard released, so the next scroll can
                // retry the same page.
                mLoading.setVisibility(View.GONE);
                loadingDirection = LOAD_NONE;
            }
        };
    }

    /**
     * Fills the locked-state layer: a prize summary styled for cash or Z, or no prize area when
     * the board has no prizes. Then an unlock message with the games count highlighted, followed
     * by a bold second sentence.
     */
    private void showUnlock(Leaderboard leaderBoard, int aGamesToUnlock)
    {
        Timber.d("Showing Unlock Leaderboards..." + leaderBoard);
        TextView unlock = byId(mRootView, R.id.skz_leaderboard_unlock);
        ImageView img = byId(mRootView, R.id.skz_leaderboard_z_img);
        FontTextView prizeTextView = byId(mRootView, R.id.skz_leaderboard_locked_total_prizes);
        FontTextView inPrizesTextView = byId(mRootView, R.id.leaderboard_locked_title_in_prizes);
        FontTextView guaranteedTextView = byId(mRootView, R.id.leaderboard_locked_title_guaranteed);
        // Cash boards hide the Z image.
        if (leaderBoard.isCash() && img != null)
        {
            img.setVisibility(View.GONE);
        }

        if (leaderBoard.isCash() && leaderBoard.getTotalPrizes() != 0)
        {
            prizeTextView.setText(getString(R.string.skz_cash_bonus_format, leaderBoard.getTotalPrizes()));
        }
        else if (leaderBoard.isZ() && leaderBoard.getTotalPrizes() != 0)
        {
            ImageView view = byId(mRootView, R.id.skz_leaderboard_lock_trophy);
            prizeTextView.setText(getString(R.string.skz_z_bonus_format, leaderBoard.getTotalPrizes()));
            int gradientColors;
            gradientColors = R.array.z_gradient_colors;
            prizeTextView.setGradient(gradientColors);
            inPrizesTextView.setGradient(gradientColors);
            guaranteedTextView.setGradient(gradientColors);
            if (img != null)
            {
                img.setImageResource(R.drawable.icon_zgames_large);
            }
        }
        else
        {
            LinearLayout prizesLayer = byId(mRootView, R.id.skz_leaderboard_locked_prizes_area);
            if (prizesLayer != null)
            {
                prizesLayer.setVisibility(View.GONE);
            }
        }
        LinearLayout layer = byId(mRootView, R.id.unlock_layer);

        // The span covers the first place the count's digits appear in the formatted text.
        // Example: 5 games in a text where "5" starts at index 5 gives a span from 5 to 6, made
        // white and bold.
        String text = getString(R.string.skz_leaderboard_unlock_a, aGamesToUnlock);
        String games = Integer.toString(aGamesToUnlock);
        int i = text.indexOf(games);
        int len = games.length();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new RelativeSizeSpan(1f), i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int unlockColor = getResources().getColor(R.color.balance_item_white);
        builder.setSpan(new ForegroundColorSpan(unlockColor), i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text = getString(R.string.skz_leaderboard_unlock_b);
        // The second sentence starts one past the current end because a space is appended before
        // it.
        i = builder.length() + 1;
        len = text.length();
        builder.append(" ").append(text);
        builder.setSpan(new StyleSpan(Typeface.BOLD), i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        unlock.setText(builder);
        layer.setVisibility(View.VISIBLE);
        unlock.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Appends a card for each non-null board, cash first, then Z. Each card starts its own players
     * request and restarts the countdown. Both cards reassign mTimeLeft and mTimeLeftLeaderboard,
     * so when both boards exist the repeating countdown follows the Z card.
     */
    private void setupHome(Leaderboard aLeaderboardCash, Leaderboard aLeaderboardZ)
    {
        byId(mRootView, R.id.skz_leaderboard_home_scrollview).setVisibility(View.VISIBLE);
        ViewGroup homeFrame = byId(mRootView, R.id.skz_leaderboard_home_container);
        if (aLeaderboardCash != null)
        {
            Timber.d("Setting up Leaderboard CASH Home...");
            final float prize_f = aLeaderboardCash.getTotalPrizes();

            View cashHome = mInflater.inflate(R.layout.skz_leaderboard_home_cash, homeFrame, false);
            homeFrame.addView(cashHome);

            RelativeLayout prizesInfoLayout = byId(cashHome, R.id.prizes_info_layout);
            // A board with no prizes hides the prize info block of its card.
            if (prize_f == 0)
            {
                prizesInfoLayout.setVisibility(View.GONE);
            }
            // Copied into a final local so the click listener can open this board's detail list.
            final Leaderboard benishobeDaLeaderboard = aLeaderboardCash;
            Button cashRanking = byId(cashHome, R.id.leader_home_all_ranking_cash);
            cashRanking.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Timber.d("showLeaderboard(CASH)");
                    showLeaderboard(benishobeDaLeaderboard);
                }
            });
            ViewGroup playersFrame = byId(cashHome, R.id.skz_leaders_home_container);
            final TextView prizeText = byId(cashHome, R.id.leader_header_prize);
            prizeText.setText(getString(R.string.skz_leader_winnings_cash_new_fmt, prize_f));

            // Page size is passed as null here, unlike the 50 used by the detail list.
            mLanravoApi.getLeaderboard(aLeaderboardCash.getId(), null, null, null, null, getPlayersWithUserCallback(playersFrame, aLeaderboardCash));
            mTimeLeft = byId(cashHome, R.id.skz_leaderboard_ends);
            mTimeLeftLeaderboard = aLeaderboardCash;
            // Pending reposts are removed before running, so only one countdown chain is active
            // for the label.
            mTimeLeft.removeCallbacks(mTimeLeftUpdater);
            mTimeLeftUpdater.run();
        }
        if (aLeaderboardZ != null)
        {
            Timber.d("Setting up Leaderboard Z Home...");
            final float prize_f = aLeaderboardZ.getTotalPrizes();
            View zHome = mInflater.inflate(R.layout.skz_leaderboard_home_z, homeFrame, false);
            homeFrame.addView(zHome);

            RelativeLayout prizesInfoLayout = byId(zHome, R.id.prizes_info_layout);
            if (prize_f == 0)
            {
                prizesInfoLayout.setVisibility(View.GONE);
            }
            final Leaderboard tsonDaLeaderboard = aLeaderboardZ;
            Button zRanking = byId(zHome, R.id.leader_home_all_ranking_cash);
            zRanking.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Timber.d("showLeaderboard(Z)");
                    showLeaderboard(tsonDaLeaderboard);
                }
            });
            ViewGroup playersFrame = byId(zHome, R.id.skz_leaders_home_container);
            final TextView prizeText = byId(zHome, R.id.leader_header_prize);
            prizeText.setText(
                    getString(R.string.skz_leader_winnings_z_fmt, prize_f));
            mLanravoApi.getLeaderboard(aLeaderboardZ.getId(), null, null, null, null, getPlayersWithUserCallback(playersFrame, aLeaderboardZ));
            mTimeLeft = byId(zHome, R.id.skz_leaderboard_ends);
            mTimeLeftLeaderboard = aLeaderboardZ;
            mTimeLeft.removeCallbacks(mTimeLeftUpdater);

            mTimeLeftUpdater.run();
        }
    }

    /**
     * Adds a detail instance for the board over the fragment tagged LEAGUES and hides that
     * fragment. The transaction goes on the back stack, so back removes the detail view and shows
     * LEAGUES again, using the slide animations.
     */
    private void showLeaderboard(Leaderboard aLeaderboard)
    {
        Timber.i("Showing Leaderboard: %s", aLeaderboard);
        FragmentManager supportFragmentManager = HomeActivity.getHomeActivity().getSupportFragmentManager();
        Fragment detailView = LeaderboardFragment.newInstance(aLeaderboard);
        Fragment leagues = supportFragmentManager.findFragmentByTag("LEAGUES");
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.none, 0, R.anim.slide_out_down)
                .add(R.id.inner_fragment_content, detailView, "LEAGUESDETAIL").hide(leagues).addToBackStack("LEAGUESDETAIL")
                .commit();
    }

    /**
     * Inflates the detail header into its container and styles it for Z or cash. The prize rows
     * are filled only when there are exactly three prizes, and the header's label is bound to the
     * countdown.
     */
    private void setupHeader()
    {
        ViewGroup headerContainer = byId(mRootView, R.id.skz_leaderboard_header);
        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the whole container.
        View header = mInflater.inflate(R.layout.header_leaderboard, headerContainer, true);
        ImageView icon = byId(header, R.id.skz_leaderboard_league_icon);
        TextView league = byId(header, R.id.skz_leaderboard_league);
        ImageView leaderHeaderZLogo = ((ImageView) byId(header, R.id.leader_header_z_logo));
        FontTextView leaderHeaderPrize = byId(header, R.id.leader_header_prize);
        FontTextView leaderHeaderInPrizes = byId(header, R.id.leader_header_in_prizes);
        FontTextView leaderHeaderGuaranteed = byId(header, R.id.leader_header_guaranteed);
        RelativeLayout prizeLayout = byId(header, R.id.leader_header_prize_area);
        TextView prizeTitle = byId(header, R.id.prizes_title);

        // With no total prizes the prize area is hidden. Its texts are still set below, but they
        // stay invisible.
        if (mLeaderboard.getTotalPrizes() == 0)
        {
            prizeLayout.setVisibility(View.GONE);
        }

        int gradientColors;
        float prize_f = mLeaderboard.getTotalPrizes();
        if (mLeaderboard.isZ())
        {
            icon.setImageResource(R.drawable.ic_streamtype_rank);
            league.setText(R.string.skz_leaderboard_z_type);
            leaderHeaderPrize.setText(getString(R.string.skz_leader_winnings_z_fmt, prize_f));
            gradientColors = R.array.z_gradient_colors;
            leaderHeaderPrize.setGradient(gradientColors);
            leaderHeaderInPrizes.setGradient(gradientColors);
            leaderHeaderGuaranteed.setGradient(gradientColors);
        }
        else
        {
            league.setText(R.string.skz_leaderboard_cash_type);
            leaderHeaderZLogo.setVisibility(View.GONE);
            leaderHeaderPrize.setText(getString(R.string.skz_leader_winnings_cash_new_fmt, prize_f));
            if (mLeaderboard.getPrizes().size() == 0)
            {
                prizeTitle.setVisibility(View.GONE);
            }
            gradientColors = R.array.cash_gradient_colors;
            leaderHeaderPrize.setGradient(gradientColors);
            leaderHeaderInPrizes.setGradient(gradientColors);
            leaderHeaderGuaranteed.setGradient(gradientColors);
        }
        List<Leaderboard.Prize> prizes = mLeaderboard.getPrizes();
        // Exactly three prizes are sorted by place, so index 0 is first place. Any other count
        // hides the prize rows entirely.
        if (prizes.size() == 3)
        {
            Collections.sort(prizes, new Comparator<Leaderboard.Prize>()
            {
                @Override
                public int compare(Leaderboard.Prize lhs, Leaderboard.Prize rhs)
                {
                    return lhs.getPlace() - rhs.getPlace();
                }
            });
            FontTextView prize1 = byId(header, R.id.skz_leaderboard_prize_1st);
            FontTextView prize2 = byId(header, R.id.skz_leaderboard_prize_2nd);
            FontTextView prize3 = byId(header, R.id.skz_leaderboard_prize_3rd);
            if (mLeaderboard.isZ())
            {
                gradientColors = R.array.z_gradient_colors;
                prize1.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prizes.get(0).getAmount()));
                prize2.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prizes.get(1).getAmount()));
                prize3.setText(getString(R.string.skz_leaderboard_prize_z_fmt, prizes.get(2).getAmount()));
                byId(header, R.id.skz_leaderboard_prize_z1).setVisibility(View.VISIBLE);
                byId(header, R.id.skz_leaderboard_prize_z2).setVisibility(View.VISIBLE);
                byId(header, R.id.skz_leaderboard_prize_z3).setVisibility(View.VISIBLE);
            }
            else
            {
                gradientColors = R.array.cash_gradient_colors;
                prize1.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, prizes.get(0).getAmount()));
                prize2.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, prizes.get(1).getAmount()));
                prize3.setText(getString(R.string.skz_leaderboard_prize_cash_fmt, prizes.get(2).getAmount()));
            }
            prize1.setGradient(gradientColors);
            prize2.setGradient(gradientColors);
            prize3.setGradient(gradientColors);
        }
        else
        {
            byId(header, R.id.skz_leaderboard_header_prizes).setVisibility(View.GONE);
        }

        // The detail header's label becomes the countdown target, replacing any earlier one.
        mTimeLeft = byId(header, R.id.skz_leaderboard_ends);
        mTimeLeftLeaderboard = mLeaderboard;
        mTimeLeft.removeCallbacks(mTimeLeftUpdater);

        mTimeLeftUpdater.run();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts the countdown after onPause removed it. run() returns at once if no label has
        // been set up yet.
        mTimeLeftUpdater.run();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mTimeLeft != null)
        {
            // Removes pending reposts so the Runnable does not keep running while the fragment is
            // paused.
            mTimeLeft.removeCallbacks(mTimeLeftUpdater);
        }
    }

    /**
     * Writes the board, and when players exist, the player list and first visible position. It
     * uses the argument keys that onActivityCreated reads.
     */
    @Override
    public void onSaveInstanceState(Bundle aState)
    {
        if (mLeaderboard != null)
            aState.putParcelable(ARG_LEADERBOARD, mLeaderboard);
        if (mPlayers.size() > 0)
        {
            aState.putParcelableArrayList(ARG_PLAYERS, mPlayers);
            aState.putInt(ARG_LIST_POS, mLayoutMgr.findFirstVisibleItemPosition());
        }
    }

    /**
     * Removes duplicates with a LinkedHashSet, keeping the first occurrence by Player's
     * equals/hashCode, sorts by Player's natural order, and trims lists over 100. Example: 150
     * after a downward load keeps indices 50 to 149; 130 keeps the last 80. LOAD_NONE never trims.
     */
    @NonNull
    private ArrayList<Leaderboard.Player> sortAndRemoveExtraPlayers(List<Leaderboard.Player> newPlayersPot, int aLoadingDirection)
    {
        Set<Leaderboard.Player> set = new LinkedHashSet<>();
        set.addAll(newPlayersPot);
        ArrayList<Leaderboard.Player> sortedPlayers = new ArrayList<>();
        sortedPlayers.addAll(set);
        Collections.sort(sortedPlayers);

        if (sortedPlayers.size() > 100)
        {
            // Trim the list on the side away from the loading direction
            if (aLoadingDirection == LOAD_UP)
                sortedPlayers = new ArrayList<>(sortedPlayers.subList(0, 100));
            else if (aLoadingDirection == LOAD_DOWN)
                sortedPlayers = new ArrayList<>(sortedPlayers.subList(50, sortedPlayers.size()));
        }
        return sortedPlayers;
    }

    /**
     * Returns a new list of the non-placeholder entries in their original order. The input list is
     * left as it was.
     */
    @NonNull
    private ArrayList<Leaderboard.Player> removePlaceholders(List<Leaderboard.Player> aPlayers)
    {
        ArrayList<Leaderboard.Player> realPlayers = new ArrayList<>();
        for (Leaderboard.Player player : aPlayers)
        {
            if (!(player instanceof PlaceholderPlayer))
                realPlayers.add(player);
        }
        return realPlayers;
    }
}
