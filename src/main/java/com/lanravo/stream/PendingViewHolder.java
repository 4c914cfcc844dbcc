/*
 * Binds a match row that can expand into a details panel listing players, prizes, entry fee, date
 * and match id. The base class wires row clicks to onToggle(), which swaps the collapsed and
 * expanded groups and builds or clears the details. bind() does the same from the item's saved
 * toggled flag, so recycled rows show the right state. Tournament data arrives asynchronously, and
 * a generation counter bumped by resetDetails() lets stale responses be ignored. Some rows get a
 * runnable that polls the match until it completes, then refreshes the user's matches and posts a
 * UserUpdateEvent.
 */
package com.lanravo.stream;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.util.BusProvider;
import com.lanravo.util.DateUtils;
import com.lanravo.util.FontManager;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class PendingViewHolder extends MatchStreamItemViewHolder
        implements MatchStreamItemViewHolder.ToggleListener.Callback {
    /**
     * Delay between match status polls in milliseconds: 2 × 60 × 1000 = 120000, which is two
     * minutes.
     */
    final static int CHECK_DONE_INTERVAL = 2 * 60 * 1000;
    View details;
    LinearLayout player_root;
    LinearLayout prizes_root;
    ToggleListener mToggleListener = new ToggleListener(this);
    CompleteViewHolder.StreamButtonsListener streamButtonsListener;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the holder.
     */
    private Handler handler = new Handler();
    /**
     * Holds the most recently built poll. When the poll's callbacks run, they remove and repost
     * whatever this field refers to at that moment.
     */
    private Runnable checkDone;
    /**
     * Incremented on every reset. An async tournament response is applied only if the value it
     * captured still matches.
     */
    private int detailsGeneration;

    public PendingViewHolder(View aView,
                             CompleteViewHolder.StreamButtonsListener streamButtonsListener) {
        super(aView);
        // The layout must be set before inflating, and the details are inflated only once, here.
        // The players and prizes containers inside it are reused on every bind.
        setDetailsView(R.layout.pending_details);
        details = inflateDetails();
        player_root = (LinearLayout) details.findViewById(R.id.players);
        prizes_root = (LinearLayout) details.findViewById(R.id.prizes);
        this.streamButtonsListener = streamButtonsListener;
    }


    @Override
    public void bind(int pos, AdapterItem item) {
        super.bind(pos, item);
        // Clears rows from the previous bind so a recycled holder does not show them, and makes
        // pending tournament responses be discarded.
        resetDetails();
        final MatchStreamItem matchitem = (MatchStreamItem) item;
        if (mUser != null) {
            if ("PENDING".equals(matchitem.match.getCategory())) {
                title.setText(R.string.skz_awaiting_challenger);

                // For a rematch with a known opponent, the title is replaced by the rematch text
                // followed by the opponent's name.
                if (matchitem.match.isRematch()) {
                    final Player opponent = getOpponent(matchitem);
                    if (opponent != null) {
                        title.setText(root.getContext().
                                getText(R.string.skz_awaiting_rematch) +
                                " " + opponent.getName());
                    }
                }

                // States are checked in the order aborted, started, pending. Only a player in none
                // of them shows a score and gets a poll built; the poll is stored here, not
                // scheduled.
                Player user = getUser(matchitem);
                if (user != null) {
                    if (user.isAborted()) {

                        setSubtitle(R.string.skz_your_score, itemView.getContext().getString(R.string.skz_state_aborted));
                    } else if (user.isStarted()) {
                        setSubtitle(R.string.skz_your_score, itemView.getContext().getString(R.string.skz_match_stream_playing_now));
                    } else if (user.isPending()) {
                        setSubtitle(R.string.skz_your_score, itemView.getContext().getString(R.string.skz_match_stream_waiting));
                    } else {
                        setSubtitle(R.string.skz_your_score, getUser(matchitem).getScore());
                        ApiClient apiClient = ApiClient.getInstance(mContext);
                        UserApi userApi = apiClient.user();
                        checkDone = getCheckDone(apiClient, userApi, matchitem.match.getId());
                    }

                }

            } else {
                title.setText(R.string.skz_your_turn);
                for (Player p : matchitem.match.getPlayers()) {
                    if (!p.getUserId().equals(mUser.getId())) {
                        setSubtitle(R.string.skz_their_score, p.getScore());
                        break;
                    }
                }
            }
            // Restores the expanded or collapsed state from the item, since the holder may last
            // have shown a different match.
            ViewUtils.show(this.item, !matchitem.toggled);
            ViewUtils.show(expandable, matchitem.toggled);
            if (matchitem.toggled) {
                setupDetails(matchitem);
            }
        }
    }

    /**
     * Each run fetches the match once. A completed match cancels queued polls, refreshes the
     * user's matches and posts a UserUpdateEvent. Otherwise the next run is queued on the handler
     * after CHECK_DONE_INTERVAL. A failure is only logged, so polling stops there.
     */
    private Runnable getCheckDone(final ApiClient apiClient, final UserApi userApi, final String matchId) {
        return new Runnable() {
            @Override
            public void run() {
                userApi.getMatch(mUser
                                .getId(),
                        matchId,
                        new retrofit.Callback<Match>() {

                            @Override
                            public void success(final Match match,
                                                Response response) {
                                if (match.isCompleted()) {
                                    handler.removeCallbacks(checkDone);
                                    apiClient.updateUserMatches(null);
                                    BusProvider.getInstance().post(new UserUpdateEvent());
                                } else {
                                    handler.removeCallbacks(checkDone);
                                    handler.postDelayed(checkDone, CHECK_DONE_INTERVAL);
                                }
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                Timber.e(retrofitError, "Could not get match");
                            }
                        });
            }
        };
    }

    /**
     * Removing the rows here is what keeps setupDetails() from appending a second set when the
     * details are rebuilt.
     */
    public void resetDetails() {
        detailsGeneration++;
        player_root.removeAllViews();
        prizes_root.removeAllViews();
    }

    /**
     * An empty prize list returns before clearing or showing the container. Otherwise the list is
     * sorted in place by the prizes' natural order and one row is inflated for each prize.
     */
    public void setupPrizesDetails(Tournament tournament) {
        List<Tournament.Prize> prizes = tournament.getPrizes();
        if (prizes.size() == 0) {
            return;
        } else {
            prizes_root.removeAllViews();
            prizes_root.setVisibility(View.VISIBLE);
            Collections.sort(prizes);
            for (Tournament.Prize prize : prizes) {
                View prizeView = LayoutInflater.from(root.getContext()).
                        inflate(R.layout.expanded_pending_prize, prizes_root, false);
                setupPrizesView(prize, prizeView);
                prizes_root.addView(prizeView);
            }
        }
    }

    /**
     * Returns before fetching the tournament or setting the title, date and id when the match has
     * no players. Otherwise the players are sorted in place and each gets a row. A lone player
     * also gets a placeholder row for the missing challenger.
     */
    public void setupDetails(MatchStreamItem item) {
        TextView titleMatchType = ViewUtils.byId(itemView, R.id.title_match_type);
        List<Player> players = item.match.getPlayers();
        if (players.size() == 0) {
            return;
        }
        Collections.sort(players);
        for (Player p : players) {
            View v = LayoutInflater.from(root.getContext()).
                    inflate(R.layout.expanded_pending_player, player_root,
                    false);
            setupPlayerView(p, v, item.match.getId());
            player_root.addView(v);
        }
        if (players.size() == 1) {
            View playerView = LayoutInflater.from(root.getContext()).
                    inflate(R.layout.expanded_pending_player, player_root,
                    false);
            Picasso.with(playerView.getContext()).load(R.drawable.avatar_unknown)
                    .into((ImageView) ViewUtils.byId(playerView, R.id.avatar));
            TextView name = ViewUtils.byId(playerView, R.id.name);
            TextView score = ViewUtils.byId(playerView, R.id.score);
            name.setText(playerView.getContext().getString(R.string.skz_awaiting_challenger));
            score.setText(playerView.getContext().getString(R.string.skz_searching));
            Picasso.with(playerView.getContext()).load(R.drawable.ic_match_waiting)
                    .into((ImageView) ViewUtils.byId(playerView, R.id.medal));
            player_root.addView(playerView);
        }
        // Captures the current generation so that a response arriving after a reset or rebind is
        // dropped.
        final int generation = detailsGeneration;
        ApiClient.getInstance(root.getContext()).api().getTournament(item.match.getTournamentId(),
                new LanravoCallback<Tournament>((FragmentActivity) root.getContext()) {
                    @Override
                    public void success(Tournament tournament) {
                        if (generation != detailsGeneration) {
                            return;
                        }
                        TextView fee = ViewUtils.byId(itemView, R.id.fee);
                        // Cash tournaments show the cash fee. Others show the Z fee, with the Z
                        // string replaced by its symbol.
                        if (tournament.isCash()) {
                            fee.setText(itemView.getContext().getString(R.string.skz_match_stream_pending_cash,
                                    tournament.getCashFee()));
                        } else {
                            fee.setText(FontManager.instance(itemView.getContext()).changeZStringToZSymbol(
                                    itemView.getContext().getString(R.string.skz_match_stream_pending_z,
                                            tournament.getZFee())));
                        }
                        setupPrizesDetails(tournament);
                    }

                    @Override
                    public void failure(LanravoError error) {
                        Timber.d("GetTournament: %s", error);
                    }
                }
        );
        // The date and id are set right away and do not wait for the tournament response.
        TextView date = ViewUtils.byId(itemView, R.id.date);
        TextView id = ViewUtils.byId(itemView, R.id.id);
        titleMatchType.setText(item.match.getName());
        titleMatchType.setAllCaps(true);
        date.setText(String.format(
                itemView.getContext().getString(R.string.skz_stream_expanded_space),
                DateUtils.toCurrentSystemDateFormat(mContext, item.match.getStartedAt())));
        id.setText(String.format(
                itemView.getContext().getString(R.string.skz_stream_expanded_space),
                item.match.getId()));
    }

    /**
     * A started player starts a new thread that runs the poll at once; later runs go through the
     * handler. Every other state only sets the score text.
     */
    public void setupPlayerView(Player p, View v, final String matchId) {
        AvatarImageView avatar = ViewUtils.byId(v, R.id.avatar);
        avatar.setPlayerIdAndAvatar(p.getUserId(), p.getAvailableThumbnailUrl());
        TextView name = ViewUtils.byId(v, R.id.name);
        TextView score = ViewUtils.byId(v, R.id.score);
        name.setText(p.getName());

        if (p.isAborted()) {
            score.setText(v.getContext().getString(R.string.skz_state_aborted));
        } else if (p.isStarted()) {
            score.setText(v.getContext().getString(R.string.skz_score)
                    + v.getContext().getString(R.string.skz_match_stream_game_in_progress));
            ApiClient apiClient = ApiClient.getInstance(mContext);
            UserApi userApi = apiClient.user();
            checkDone = getCheckDone(apiClient, userApi, matchId);
            Thread t = new Thread(checkDone);
            t.start();

        } else if (p.isPending()) {
            score.setText(v.getContext().getString(R.string.skz_score)
                    + v.getContext().getString(R.string.skz_match_stream_waiting));
        } else {
            // Same "#,##0.##" formatting as the subtitle, so a score of 2500 shows as 2,500.
            DecimalFormat precision = new DecimalFormat("#,##0.##");
            score.setText(v.getContext().getString(R.string.skz_score) + precision.format(p.getScore()));
        }
        // A position above zero means the player has a placing, shown with the finished icon;
        // otherwise the waiting icon is shown.
        if (p.getPosition() > 0) {
            Picasso.with(v.getContext()).load(R.drawable.ic_match_finished)
                    .into((ImageView)ViewUtils.byId(v, R.id.medal));
        } else {
            Picasso.with(v.getContext()).load(R.drawable.ic_match_waiting)
                    .into((ImageView)ViewUtils.byId(v, R.id.medal));
        }
    }

    /**
     * A positive cash prize takes precedence: the Z icon is hidden and the cash amount is shown
     * with the cash gradient. Otherwise the Z amount is shown as plain text with the Z gradient.
     */
    public void setupPrizesView(Tournament.Prize prize, View view) {
        FontTextView skz_prize_value = ViewUtils.byId(view, R.id.skz_prize_value);
        if (prize.getCashPrize() > 0) {
            ViewUtils.byId(view, R.id.skz_vs_prize_z).setVisibility(View.GONE);
            skz_prize_value.setText(view.getContext().getString(R.string.skz_tournament_cash_prize_double,
                    prize.getCashPrize()));
            skz_prize_value.setGradient(R.array.cash_gradient_colors);
        } else {
            ViewUtils.byId(view, R.id.skz_vs_prize_z).setVisibility(View.VISIBLE);
            skz_prize_value.setText("" + prize.getZPrize());
            skz_prize_value.setGradient(R.array.z_gradient_colors);
        }
        Picasso.with(view.getContext()).load(R.drawable.avatar_unknown)
                .into((ImageView)ViewUtils.byId(view, R.id.avatar));
        // Only positions 1 to 4 map to medal images.
        if (prize.getPosition() > 0) {
            int image = -1;
            switch (prize.getPosition()) {
                case 1:
                    image = R.drawable.ic_medal_1st_place_avatar;
                    break;
                case 2:
                    image = R.drawable.ic_medal_2nd_place_avatar;
                    break;
                case 3:
                    image = R.drawable.ic_medal_3rd_place_avatar;
                    break;
                case 4:
                    image = R.drawable.ic_medal_4th_place_avatar;
                    break;
                default:
                    break;
            }
            Picasso.with(view.getContext()).load(image)
                    .into((ImageView)ViewUtils.byId(view, R.id.medal));
        }
    }

    /**
     * Called by the base class's toggle listener after it flips the item's flag. Collapsing resets
     * the details, which also invalidates any pending tournament response.
     */
    @Override
    public void onToggle(boolean toggled, MatchStreamItem streamitem) {
        ViewUtils.show(item, !toggled);
        ViewUtils.show(expandable, toggled);
        if (toggled) {
            setupDetails(streamitem);
        } else {
            resetDetails();
        }
    }
}
