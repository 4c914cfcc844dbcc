/*
 * Binds a finished match to a stream row: the collapsed row shows the result title, prize,
 * relative finish time, opponent, and replay and play or rematch buttons, and expanding it adds
 * one detail row per player. bind drives everything: it clears old player rows, fills the
 * collapsed views, and then either routes row taps to the leaderboard for live events or hands the
 * item to the inherited toggle listener. This class is that listener's Callback, so onToggle
 * builds or clears the detail rows. setupDetails fetches the tournament fee asynchronously, and
 * setupPlayerView starts polling the match through handler and checkDone while a player is still
 * playing, refreshing the user's matches once the match completes.
 */
package com.lanravo.stream;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.lanravo.util.FontManager;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.StreamAdapter;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

import static com.lanravo.util.ViewUtils.byId;

public class CompleteViewHolder extends MatchStreamItemViewHolder
        implements MatchStreamItemViewHolder.ToggleListener.Callback {
    /**
     * Bound to the Looper of the thread that builds the holder, so every delayed poll posted
     * through it runs on that thread rather than on the worker thread that starts the first check.
     */
    private Handler handler = new Handler();
    /**
     * Most recently built poll runnable; the poll callbacks remove and repost whatever this field
     * holds when they run, so a newer poll takes the place of a pending one.
     */
    private Runnable checkDone;

    /**
     * Actions behind the collapsed row's play button: opening replays for the match, or opening
     * the tournaments list for it.
     */
    public interface StreamButtonsListener {
        public void showReplays(final Match match);

        public void showTournamentsList(final Match match);
    }

    View details;
    LinearLayout player_root;

    TextView timestamp;
    TextView winnings;
    ImageView winningsIcon;
    ImageButton launchPlay;
    ImageButton launchReplay;
    TextView rematchText;

    /**
     * Listeners supplied by the adapter and stored as given; bind wires the row's buttons and taps
     * to them.
     */
    StreamAdapter.MatchListener listener;
    StreamButtonsListener streamButtonsListener;
    StreamAdapter.ReplayListener replayListener;
    YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener;

    public CompleteViewHolder(final View aView, final StreamAdapter.MatchListener listener,
                              final StreamAdapter.ReplayListener replayListener,
                              final StreamButtonsListener streamButtonsListener,
                              final YourTurnViewHolder.CustomLeaderboardListener customLeaderboardListener) {
        super(aView);

        // setDetailsView comes first so that inflateDetails inflates pending_details, which holds
        // the players container used for the detail rows.
        mContext = aView.getContext();
        setDetailsView(R.layout.pending_details);
        details = inflateDetails();
        player_root = (LinearLayout) details.findViewById(R.id.players);
        this.listener = listener;
        this.streamButtonsListener = streamButtonsListener;
        this.replayListener = replayListener;
        this.customLeaderboardListener = customLeaderboardListener;
        // These views are looked up in the row view itself, not in the inflated details.
        timestamp = byId(aView, R.id.timestamp);
        winnings = byId(aView, R.id.winnings);
        winningsIcon = byId(aView, R.id.winnings_icon);

        launchPlay = byId(aView, R.id.launch_play);
        launchReplay = byId(aView, R.id.launch_replay);
        rematchText = byId(aView, R.id.rematch_text);
    }

    @Override
    public void bind(final int pos, final AdapterItem item) {
        super.bind(pos, item);
        // A recycled holder may still hold player rows from an earlier match, so they are cleared
        // before anything else is bound.
        resetDetails();

        final MatchStreamItem matchitem = (MatchStreamItem) item;
        // Everything below needs the current user to tell our player from the opponent; without
        // one, only the superclass binding applies.
        if (mUser != null) {
            final Player me = getUser(matchitem);
            final Player them = getOpponent(matchitem);

            // toggled picks whether the collapsed row or the expanded details are visible, and the
            // details are only built when expanded.
            ViewUtils.show(this.item, !matchitem.toggled);
            ViewUtils.show(expandable, matchitem.toggled);
            if (matchitem.toggled) {
                setupDetails(matchitem);
            }

            // The replay button appears only when both sides have a replay URL; otherwise it is
            // hidden so a recycled row does not keep one from an earlier bind.
            if (me != null && them != null &&
                    me.getReplayUrl() != null && them.getReplayUrl() != null) {
                Timber.d("ME REPLAY URL: "
                        + me.getReplayUrl()
                        + " \nOPPONENT REPLAY URL: "
                        + them.getReplayUrl());

                launchReplay.setVisibility(View.VISIBLE);
                launchReplay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (null != replayListener) {
                            replayListener.launchReplay(matchitem.match);
                        }
                    }
                });
            } else {
                launchReplay.setVisibility(View.GONE);
            }

            // Live events show the event name as an 18sp title, with no subtitle and no play or
            // rematch controls.
            if (matchitem.match.isLiveEvent()) {
                rematchText.setVisibility(View.GONE);
                launchPlay.setVisibility(View.GONE);

                title.setText(matchitem.match.getName());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                subtitle.setVisibility(View.GONE);
            } else {
                // Non-live rows restore the 14sp title and the views that a previous live-event
                // bind may have hidden.
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                subtitle.setVisibility(View.VISIBLE);
                rematchText.setVisibility(View.VISIBLE);
                launchPlay.setVisibility(View.VISIBLE);

                // A tie is handled like a win: both show the prize and a play button that opens
                // the tournaments list.
                if (me != null && (me.isTie() || me.isWinner())) {
                    if (me.isTie()) {
                        title.setText(R.string.skz_you_tied);
                    } else {
                        title.setText(R.string.skz_won);
                    }
                    winnings.setVisibility(View.VISIBLE);
                    winningsIcon.setVisibility(View.VISIBLE);

                    Context ctx = winnings.getContext();
                    // Prize precedence is cash, then Z, then ticketz. A cash prize of 12.5 shows
                    // as "$12.50" with the icon hidden, while a Z or ticketz prize keeps the
                    // matching icon.
                    if (me.getCashPrize() > 0.0) {
                        winnings.setText(FontManager.cashSpan(ctx, String.format("$%.2f",
                                me.getCashPrize())));
                        winningsIcon.setVisibility(View.GONE);
                    } else if (me.getZPrize() > 0) {
                        winnings.setText(FontManager.zSpan(ctx, String.valueOf(me.getZPrize())));
                        winningsIcon.setImageResource(R.drawable.ic_z_footer);
                    } else {
                        winnings.setText(FontManager.ticketzSpan(ctx,
                                String.valueOf(me.getTicketzPrize())));
                        winningsIcon.setImageResource(R.drawable.ic_ticketz_footer);
                    }

                    launchPlay.setImageResource(R.drawable.btn_stream_play);
                    // Blanking the rematch text clears a label left on this view by an earlier
                    // loss bind.
                    rematchText.setText("");
                    launchPlay.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            streamButtonsListener.showTournamentsList(matchitem.match);
                        }
                    });
                } else {
                    // Losses show no prize, and the play button becomes a rematch only when the
                    // match allows a rematch challenge.
                    title.setText(R.string.skz_loss);
                    winnings.setVisibility(View.GONE);
                    winningsIcon.setVisibility(View.GONE);

                    if (matchitem.match.canChallengeRematch()) {
                        launchPlay.setImageResource(R.drawable.btn_stream_accept);
                        rematchText.setText(R.string.skz_match_rematch);

                        launchPlay.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                listener.launchMatch(matchitem.match);
                            }
                        });
                    } else {
                        launchPlay.setImageResource(R.drawable.btn_stream_play);
                        rematchText.setText("");
                        launchPlay.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                streamButtonsListener.showTournamentsList(matchitem.match);
                            }
                        });
                    }
                }
            }

            // Relative time at minute resolution, so a match finished 3 minutes before now reads
            // like "3 minutes ago"; getFinishedAt must not be null here.
            long time = matchitem.match.getFinishedAt().getTime();
            long now = System.currentTimeMillis();
            timestamp.setText(DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS));

            // Tapping a live-event row opens its leaderboards instead of expanding it; every other
            // row gets the toggle listener, refreshed with this item.
            if (matchitem.match.isLiveEvent()) {
                root.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        customLeaderboardListener.showLeaderboards(matchitem.match);
                    }
                });
            } else {
                initializeToggleListener();
                mToggleListener.update(matchitem);
            }

            // Formats the opponent's name into the vs string; with no opponent, the subtitle keeps
            // its previous text.
            if (them != null) {
                this.setSubtitle(R.string.skz_vs, them.getName());
            }
        }
    }

    /**
     * Called on each bind and on each collapse, so player rows never pile up across binds.
     */
    public void resetDetails() {
        player_root.removeAllViews();
    }

    /**
     * Fills the expanded view with the result heading taken from the current user's own entry, one
     * inflated row per player, the match name, finish date and id, and then the entry fee once the
     * tournament request returns.
     */
    public void setupDetails(final MatchStreamItem item) {

        TextView titleWinner = byId(itemView, R.id.title_winner);
        TextView titleMatchType = byId(itemView, R.id.title_match_type);
        List<Player> players = item.match.getPlayers();
        // With no players, it returns before the heading, date, id and fee are set.
        if (players.size() == 0)
            return;
        // Rows are added in the order given by Player's own comparison.
        Collections.sort(players);
        for (Player p : players) {
            View v = LayoutInflater.from(root.getContext()).inflate(R.layout.expanded_player,
                    player_root, false);
            // Only the signed-in user's entry sets the heading, and a tie is checked before a win.
            if (p.getUserId().equals(mUser.getId())) {
                if (p.isTie()) {
                    titleWinner.setText(R.string.skz_you_tied);
                } else if (p.isWinner()) {
                    titleWinner.setText(R.string.skz_won);
                } else {
                    titleWinner.setText(R.string.skz_loss);
                }
            }
            setupPlayerView(p, v, item.match.getId());
            player_root.addView(v);
        }

        TextView date = byId(itemView, R.id.date);
        TextView idText = byId(itemView, R.id.id);
        titleMatchType.setText(item.match.getName());
        titleMatchType.setAllCaps(true);
        // The same format resource wraps both the finish date and the match id.
        date.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space),
                com.lanravo.util.DateUtils.toCurrentSystemDateFormat(mContext,item.match.getFinishedAt())));
        idText.setText(String.format(itemView.getContext().getString(R.string.skz_stream_expanded_space), item.match.getId()));

        //populate the fee
        ApiClient.getInstance(root.getContext()).api().getTournament(item.match.getTournamentId(), new LanravoCallback<Tournament>((FragmentActivity) root.getContext(), false) {
            @Override
            public void success(Tournament tournament) {
                TextView fee = byId(itemView, R.id.fee);
                Context context = itemView.getContext();
                if (tournament.isCash()) {
                    fee.setText(context.getString(R.string.skz_match_stream_pending_cash,
                            tournament.getCashFee()));
                } else {
                    fee.setText(FontManager.instance(context).changeZStringToZSymbol(context.getString(R.string.skz_match_stream_pending_z,
                            tournament.getZFee())));
                }
            }

            @Override
            public void failure(LanravoError error) {
                // A failed fee request is only logged, and the fee view is left as it was.
                Timber.d("GetTournament: %s", error);
            }
        });
    }

    /**
     * Binds one player row. Its views come from a freshly inflated layout, so hiding parts of it
     * here never needs undoing.
     */
    public void setupPlayerView(final Player p, final View v, final String matchId) {

        final AvatarImageView avatar = byId(v, R.id.avatar);
        avatar.setPlayerIdAndAvatar(p.getUserId(), p.getAvailableThumbnailUrl());

        final TextView name = byId(v, R.id.name);
        final TextView score = byId(v, R.id.score);
        final TextView ticketz = byId(v, R.id.ticketz);
        final TextView prize = byId(v, R.id.prize);
        final ImageView z_image = byId(v, R.id.view_prize_z);
        final TextView taunt_title = byId(v, R.id.title_taunt);
        final RelativeLayout taunt = (RelativeLayout) v.findViewById(R.id.title_taunt_layer);

        final LinearLayout ticketzGroup = byId(v, R.id.ticketz_group);
        final LinearLayout prizeGroup = byId(v, R.id.prize_group);

        //hide info for other racers
        if (p.getPosition() != 1) {
            // Anyone not in first place, including position 0, loses the taunt and the prize
            // group, and the ticketz group's margins are zeroed.
            taunt.setVisibility(View.GONE);
            prizeGroup.setVisibility(View.GONE);//remove prize
            LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) ticketzGroup.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            ticketzGroup.setLayoutParams(params);
        }

        // The shout-out text is set even when the taunt layer is hidden.
        if (p.getShoutout() != null) {
            taunt_title.setText(p.getShoutout());
        } else {
            taunt_title.setText(R.string.skz_no_shout_out_yet);
        }

        // A Z prize of 0 means the cash prize is shown in the cash color with the Z icon hidden;
        // otherwise the Z amount is shown as a plain integer.
        if (p.getZPrize() == 0) {
            z_image.setVisibility(View.GONE);
            prize.setText(v.getContext().getString(R.string.skz_tournament_cash_prize_double, p.getCashPrize()));
            prize.setTextColor(v.getResources().getColor(R.color.cash_stroke_color));
        } else {
            prize.setText(p.getZPrize() + "");
            prize.setTextColor(v.getResources().getColor(R.color.z_bottom));
        }

        ticketz.setText(String.valueOf(p.getTicketzPrize()));
        ticketz.setTextColor(v.getResources().getColor(R.color.ticketz_top));

        name.setText(p.getName());

        //check to see if this is a valid score
        if (p.isAborted()) {
            // An aborted player shows the aborted state whatever the started flag says.
            score.setText(v.getContext().getString(R.string.skz_state_aborted));
        } else if (p.isStarted()) {

            // A player still in a game gets the in-progress text, prefixed by the your-score label
            // for the signed-in user and by the plain score label otherwise.
            score.setText(v.getContext().getString(p.getUserId().equals(mUser.getId()) ? R.string.skz_your_score : R.string.skz_score) + v.getContext().getString(R.string.skz_match_stream_game_in_progress));

            final ApiClient apiClient = ApiClient.getInstance(mContext);
            final UserApi userApi = apiClient.user();

            //polls the match until it is completed, then refreshes the user matches
            checkDone = getCheckDone(apiClient, userApi, matchId);

            // The first check runs on a new thread. Each started player replaces checkDone, so
            // later reposts through handler use the runnable made last.
            final Thread t = new Thread(checkDone);
            t.start();
        } else {
            // Groups thousands and keeps up to two decimals, so 12345.678 becomes "12,345.68" and
            // 5.0 becomes "5".
            DecimalFormat precision = new DecimalFormat("#,##0.##");
            score.setText(v.getContext().getString(R.string.skz_score) + precision.format(p.getScore()));
        }

        // Positions 1 to 4 map to medal drawables loaded through Picasso; a position of 0 or less
        // loads no medal.
        if (p.getPosition() > 0) {
            int image = -1;
            switch (p.getPosition()) {
                case 1:
                    image = R.drawable.ic_medal_1st_place;
                    break;
                case 2:
                    image = R.drawable.ic_medal_2nd_place;
                    break;
                case 3:
                    image = R.drawable.ic_medal_3rd_place;
                    break;
                case 4:
                    image = R.drawable.ic_medal_4th_place;
                    break;
            }
            Picasso.with(v.getContext()).load(image).into((ImageView) byId(v, R.id.medal));
        }
    }

    /**
     * Builds the poll step, which requests the match for the current user. While the match is not
     * completed, the step reposts checkDone two seconds later through handler, replacing any
     * pending post. Once the match is completed, the step calls updateUserMatches with null, posts
     * a UserUpdateEvent on the bus and posts nothing further. A failed request is only logged,
     * which also ends the polling.
     */
    private Runnable getCheckDone(final ApiClient apiClient, final UserApi userApi, final String matchId) {
        return new Runnable() {
            @Override
            public void run() {
                userApi.getMatch(mUser.getId(), matchId, new retrofit.Callback<Match>() {

                    @Override
                    public void success(Match match, Response response) {
                        if (match.isCompleted()) {
                            handler.removeCallbacks(checkDone);
                            apiClient.updateUserMatches(null);
                            BusProvider.getInstance().post(new UserUpdateEvent());
                        } else {
                            handler.removeCallbacks(checkDone);
                            handler.postDelayed(checkDone, 2000);
                        }
                    }

                    @Override
                    public void failure(RetrofitError e) {
                        Timber.e(e, "Could not get match");
                    }
                });
            }
        };
    }

    /**
     * Expanding a live-event row opens its leaderboards and leaves the views as they were. Any
     * other toggle swaps the collapsed and expanded views and builds or clears the player rows.
     */
    @Override
    public void onToggle(boolean toggled,
                         final MatchStreamItem streamitem) {
        if (toggled && streamitem.match.isLiveEvent()) {
            customLeaderboardListener.showLeaderboards(streamitem.match);
        } else {
            ViewUtils.show(item, !toggled);
            ViewUtils.show(expandable, toggled);

            if (toggled) {
                setupDetails(streamitem);
            } else {
                resetDetails();
            }
        }
    }
}
