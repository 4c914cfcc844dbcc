/*
 * Binds a list of finished matches into rows that show, for the signed-in user, a win or loss
 * title, how long ago the match finished, the opponent's name and avatar, and the prize won. Each
 * bind reads the user from LanravoUserPreferences, finds that user's Player in the match, and asks
 * getOpponent for someone else to show. The holder finds its five row views once at inflation.
 */
package com.lanravo.welcomeBack;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WelcomeBackItemAdapter extends RecyclerView.Adapter<WelcomeBackItemAdapter.MatchItemViewHolder> {

    /**
     * The caller's list is kept as is, so changes the caller makes to it appear on later binds
     * once the adapter is notified.
     */
    List<Match> items;

    public WelcomeBackItemAdapter(List<Match> matches) {
        super();
        items = matches;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MatchItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.welcome_back_match_item, viewGroup, false);
        return new MatchItemViewHolder(v);

    }

    @Override
    public void onBindViewHolder(MatchItemViewHolder holder, int i) {

        // The user is read again on every bind and used to find this user's own Player in the
        // match.
        User me = LanravoUserPreferences.instance(holder.avatar.getContext()).getUser();

        Player iAm = items.get(i).getPlayerByUser(me);
        // When the user is not among the match's players, nothing on the row is set.
        if(iAm!=null) {
            Player opponent = getOpponent(items.get(i), iAm);
            // With no other player in the match, the user's own name and avatar fill the opponent
            // slot.
            if(opponent==null){
                opponent = iAm;
            }
            // Only position 1 counts as a win and is drawn in the cash colour. Every other
            // position gets the loss title in opaque black (0xFF000000).
            if(iAm.getPosition() == 1){

                holder.winOrLoseTitle.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_welcome_back_w_title));
                holder.winOrLoseTitle.setTextColor(holder.winOrLoseTitle.getResources().getColor(R.color.cash_bottom));
            } else {

                holder.winOrLoseTitle.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_welcome_back_l_title));
                holder.winOrLoseTitle.setTextColor(0xFF000000);
            }
            long time = items.get(i).getFinishedAt().getTime();
            long now = System.currentTimeMillis();

            // Minute resolution: a match that finished 90 seconds ago reads as one minute ago, not
            // in seconds.
            holder.timestamp.setText((DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS)));

            // show the opponent, not the current user
            holder.username.setText(opponent.getName());

            // Cash 0 and Z 0 give the zero label. Cash 0 with Z 5 gives the Z prize format with 5,
            // in the Z colour. Nonzero cash with Z 0 gives the cash format in the cash colour.
            if(iAm.getCashPrize() == 0 && iAm.getZPrize() == 0){
                // no prize of either kind
                holder.cashCount.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_welcome_back_zero));
                holder.cashCount.setTextColor(0xFF000000);
            } else if(iAm.getCashPrize() == 0){
                //if the cash is 0 then we're dealing with zebucks
                holder.cashCount.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_tournament_z_prize, iAm.getZPrize()));
                holder.cashCount.setTextColor(holder.cashCount.getResources().getColor(R.color.z_bottom));
            } else if(iAm.getZPrize() == 0){
                holder.cashCount.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_tournament_cash_prize_double, iAm.getCashPrize()));
                holder.cashCount.setTextColor(holder.cashCount.getResources().getColor(R.color.cash_bottom));

            } else {
                // both cash and z prizes set: fall back to the zero label
                holder.cashCount.setText(holder.winOrLoseTitle.getResources().getString(R.string.skz_welcome_back_zero));
                holder.cashCount.setTextColor(0xFF000000);
            }


            // show the opponent's avatar, not the current user's
            Picasso.with(holder.avatar.getContext()).load(opponent.getAvatarUrl()).into(holder.avatar);

        }


    }
    /**
     * Walks the players in order and returns the first whose id differs from me's id. Returns null
     * when me is null or every player has me's id.
     */
    public Player getOpponent(Match matchitem, Player me){
        //return any player from the match that is not me
        if(me != null) {

            for (Player p : matchitem.getPlayers()) {
                if (!p.getId().equals(me.getId())) {
                    return p;
                }
            }
        }
        //because we clearly didn't find any players that weren't me
        return null;
    }
    /**
     * Finds the five row views once when the holder is created, so each bind only sets their
     * contents.
     */
    public static class MatchItemViewHolder extends RecyclerView.ViewHolder {


        TextView winOrLoseTitle;
        ImageView avatar;
        TextView username;
        TextView timestamp;
        TextView cashCount;

        MatchItemViewHolder(View itemView) {
            super(itemView);

            winOrLoseTitle = (TextView) itemView.findViewById(R.id.match_item_win_or_lose_text_view);
            avatar = (ImageView) itemView.findViewById(R.id.match_item_user_avatar);
            username = (TextView) itemView.findViewById(R.id.match_item_username);
            timestamp = (TextView) itemView.findViewById(R.id.match_item_time);
            cashCount = (TextView) itemView.findViewById(R.id.match_item_cash);
        }
    }
}
