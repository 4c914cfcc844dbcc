/*
 * Feeds a RecyclerView leaderboard for one match, where each row shows a player's place, name,
 * score, avatar, flag and prize. The constructor keeps a sorted copy of the players.
 * onBindViewHolder fills an EventScoreboardViewHolder and also stores on it the viewer's own
 * player and, for other rows, that row's player, which the holder's tap dialog later uses to start
 * a replay. How a prize is shown depends on whether custom prizes exist and whether the match is
 * completed.
 */
package com.lanravo.event;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventScoreboardItemAdapter extends RecyclerView.Adapter<EventScoreboardViewHolder> {
    private User currentUser;
    private List<Player> players;
    private List<Tournament.CustomPrize> customPrizes;
    private List<Tournament.Prize> prizes;
    private boolean isShowArrow;
    private Activity activity;
    private Match match;
    private Player myPlayer;

    /**
     * Copies players into a new list and sorts it by Player's natural ordering, so the caller's
     * list is left untouched. myPlayer and currentUser must be non-null because every bind reads
     * their ids.
     */
    public EventScoreboardItemAdapter(Match match, final List<Player> players, Player myPlayer, final List<Tournament.CustomPrize> customPrizes, final List<Tournament.Prize> prizes, final User currentUser, final boolean isShowArrow, final Activity activity) {
        this.match = match;
        this.players = new ArrayList<Player>();
        this.players.addAll(players);
        Collections.sort(this.players);
        this.customPrizes = customPrizes;
        this.prizes = prizes;
        this.currentUser = currentUser;
        this.isShowArrow = isShowArrow;
        this.activity = activity;
        this.myPlayer = myPlayer;
    }

    @Override
    public int getItemCount() {
        return this.players.size();
    }

    @Override
    public EventScoreboardViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        // Every row uses the same layout whatever the view type; the match and activity go to the
        // holder for its tap dialog.
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.leaderboard_item_single, viewGroup, false);
        return new EventScoreboardViewHolder(v, match, activity);
    }

    @Override
    public void onBindViewHolder(final EventScoreboardViewHolder eventScoreboardViewHolder, final int i) {
        if (players == null || players.size() == 0) {
            System.out.println();
        }
        final Player player = this.players.get(i);
        // Reset first because holders are recycled. The viewer's own row keeps a null replay
        // player, which makes the holder fetch the match from the API and take its first player
        // instead.
        eventScoreboardViewHolder.holderReplayPlayer = null;
        eventScoreboardViewHolder.holderMyPlayer = this.myPlayer;

        if (!player.getId().equals(myPlayer.getId())) {
            eventScoreboardViewHolder.holderReplayPlayer = player;
        }

        // Custom prizes take precedence: with 3 custom prizes and 5 cash prizes, only positions 1
        // to 3 count as prize places.
        final int prizesCount = customPrizes.size() > 0 ? customPrizes.size() : prizes.size();

        if (player.getPosition() <= prizesCount) {

            // Cash amounts show only for a completed match with no custom prizes. Position is
            // 1-based, so place 2 reads prizes.get(1), and a cash prize of 12.5 prints as $12.50;
            // other prize places show the star icon instead.
            if (match.isCompleted() && customPrizes.size() == 0) {
                eventScoreboardViewHolder.prizeText.setVisibility(View.VISIBLE);
                eventScoreboardViewHolder.prizeText.setText(String.format("$%.2f", prizes.get(player.getPosition() - 1).getCashPrize()));
                ((FontTextView) eventScoreboardViewHolder.prizeText).setGradient(R.array.cash_gradient_colors);
                eventScoreboardViewHolder.zLogo.setVisibility(View.GONE);
            } else {
                eventScoreboardViewHolder.prizeText.setVisibility(View.GONE);
                eventScoreboardViewHolder.zLogo.setBackgroundResource(R.drawable.star_custom);
                eventScoreboardViewHolder.zLogo.setVisibility(View.VISIBLE);
            }


        } else {
            // Places beyond the prize count show the no-prize text and hide the icon.
            eventScoreboardViewHolder.prizeText.setVisibility(View.VISIBLE);
            eventScoreboardViewHolder.prizeText.setText(eventScoreboardViewHolder.prizeText.getContext().getString(R.string.skz_leaderboard_not_prize));
            eventScoreboardViewHolder.zLogo.setVisibility(View.GONE);
        }

        eventScoreboardViewHolder.divider.setVisibility(View.VISIBLE);

        eventScoreboardViewHolder.placeText.setText(String.valueOf(player.getPosition()));
        eventScoreboardViewHolder.nameText.setText(String.valueOf(player.getName()));
        eventScoreboardViewHolder.scoreText.setText(eventScoreboardViewHolder.scoreText.getContext().getString(R.string.skz_leader_winnings_z_fmt, player.getScore()));
        eventScoreboardViewHolder.avatarUri = player.getAvatarUrl();
        eventScoreboardViewHolder.flagUri = player.getFlagUrl();

        Picasso.with(eventScoreboardViewHolder.avatarImage.getContext()).load(player.getAvatarUrl()).into(eventScoreboardViewHolder.avatarImage);
        Picasso.with(eventScoreboardViewHolder.customFlagImage.getContext()).load(player.getFlagUrl()).error(R.drawable.ic_flag_unknown).into(eventScoreboardViewHolder.customFlagImage);
        // Places 1 to 3 replace the number with a medal image; any other place shows its number
        // over the blue badge.
        if (player.getPosition() == 1) {
            eventScoreboardViewHolder.placeBadge.setImageResource(R.drawable.ic_medal_1st_place);
            eventScoreboardViewHolder.placeText.setVisibility(View.GONE);
        } else if (player.getPosition() == 2) {
            eventScoreboardViewHolder.placeBadge.setImageResource(R.drawable.ic_medal_2nd_place);
            eventScoreboardViewHolder.placeText.setVisibility(View.GONE);
        } else if (player.getPosition() == 3) {
            eventScoreboardViewHolder.placeBadge.setImageResource(R.drawable.ic_medal_3rd_place);
            eventScoreboardViewHolder.placeText.setVisibility(View.GONE);
        } else {
            eventScoreboardViewHolder.placeBadge.setImageResource(R.drawable.skz_leader_blue);
            eventScoreboardViewHolder.placeText.setVisibility(View.VISIBLE);
        }

        // User ids compare case-insensitively. The viewer's row gets the highlight background and,
        // below third place, a white badge with stroke-coloured text. Other rows reset the
        // background and text colour, which recycled holders need.
        if (player.getUserId().equalsIgnoreCase(this.currentUser.getId())) {
            if (player.getPosition() > 3) {
                eventScoreboardViewHolder.placeBadge.setImageResource(R.drawable.skz_leader_white);
                eventScoreboardViewHolder.placeText.setTextColor((eventScoreboardViewHolder.placeText.getResources().getColor(R.color.z_prize_stroke_color)));
            }
            eventScoreboardViewHolder.itemLayout.setBackgroundResource(R.drawable.bg_rankings_highlight_custom);
        } else {
            eventScoreboardViewHolder.itemLayout.setBackgroundResource(R.color.leaderboard_item_bg);
            eventScoreboardViewHolder.placeText.setTextColor(Color.WHITE);
        }

        // arrowLayout starts hidden in the holder constructor and is only ever switched to visible
        // here.
        if (this.isShowArrow) {
            eventScoreboardViewHolder.arrowLayout.setVisibility(View.VISIBLE);
        }

        eventScoreboardViewHolder.greenLight.setVisibility(player.isStarted() ? View.VISIBLE : View.GONE);

        // Set last, so the prize text is black whichever branch above ran.
        eventScoreboardViewHolder.prizeText.setTextColor(Color.BLACK);

    }

    /**
     * Replaces the contents without re-sorting, so rows follow the order given. The caller must
     * notify the adapter for the list to redraw.
     */
    public void setPlayers(List<Player> players) {
        this.players.clear();
        this.players.addAll(players);
    }
}
