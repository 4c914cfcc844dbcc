/*
 * Holds the views of one leaderboard row and opens a player detail dialog when the row, its arrow
 * button or its avatar is tapped. The adapter writes the package-private fields during binding,
 * and the dialog reads them back. Name and score are copied from the row's text views, images are
 * reloaded from the stored URIs, and the replay button picks its two players from holderMyPlayer
 * and holderReplayPlayer. A replay opens HomeActivity with the players and the match as extras.
 */
package com.lanravo.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.DateUtils;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventScoreboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    ImageView divider;
    TextView zLogo;
    TextView placeText;
    TextView prizeText;
    ImageView avatarImage;
    TextView nameText;
    TextView scoreText;
    ImageView flagImage;
    ImageView customFlagImage;
    ImageView placeBadge;
    ImageView greenLight;
    ImageButton arrowButton;
    RelativeLayout medalLayout;
    RelativeLayout arrowLayout;
    LinearLayout itemLayout;
    /**
     * Match shared by all rows; its start time, player list and id feed the dialog and the replay
     * request.
     */
    private Match match;
    /**
     * Player shown in this row when it is not the viewer's own; null on the viewer's row.
     */
    Player holderReplayPlayer;
    Player holderMyPlayer;
    private Activity activity;
    /**
     * URIs of the bound row's images; null until the first bind, in which case the dialog skips
     * loading them.
     */
    String avatarUri;
    String flagUri;
    private AlertDialog alert;

    public EventScoreboardViewHolder(final View itemView, final Match match, final Activity activity) {
        super(itemView);
        this.match = match;
        this.activity = activity;
        this.divider = (ImageView) itemView.findViewById(R.id.leaderboard_divider);
        this.zLogo = (TextView) itemView.findViewById(R.id.skz_leader_z_win_icon);
        this.placeText = (TextView) itemView.findViewById(R.id.skz_leader_rank_text);
        this.prizeText = (TextView) itemView.findViewById(R.id.skz_leader_winnings);
        this.avatarImage = (ImageView) itemView.findViewById(R.id.skz_leader_avatar);
        this.nameText = (TextView) itemView.findViewById(R.id.skz_leader_name);
        this.scoreText = (TextView) itemView.findViewById(R.id.event_score_label);
        this.flagImage = (ImageView) itemView.findViewById(R.id.skz_leader_flag);
        this.customFlagImage = (ImageView) itemView.findViewById(R.id.leader_custom_flag);
        this.placeBadge = (ImageView) itemView.findViewById(R.id.skz_leader_rank_badge);
        this.greenLight = (ImageView) itemView.findViewById(R.id.green_light);
        this.arrowButton = (ImageButton) itemView.findViewById(R.id.arrow_image_button);
        this.medalLayout = (RelativeLayout) itemView.findViewById(R.id.medal_layer);
        this.arrowLayout = (RelativeLayout) itemView.findViewById(R.id.arrow_layout);
        this.itemLayout = (LinearLayout) itemView.findViewById(R.id.item_background);

        // Starting visibilities. The adapter changes some of these on each bind, but flagImage and
        // medalLayout stay hidden.
        this.zLogo.setVisibility(View.GONE);
        this.flagImage.setVisibility(View.GONE);
        this.medalLayout.setVisibility(View.GONE);
        this.arrowLayout.setVisibility(View.GONE);

        this.customFlagImage.setVisibility(View.VISIBLE);
        this.scoreText.setVisibility(View.VISIBLE);

        // itemClickListener is a field initializer, so it is already set when the constructor body
        // runs. All three targets share it, and this class's own onClick is never attached here.
        itemView.setOnClickListener(itemClickListener);
        this.arrowButton.setOnClickListener(itemClickListener);
        this.avatarImage.setOnClickListener(itemClickListener);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // Each tap builds a fresh dialog and replaces the previous one in alert.
            alert = new AlertDialog.Builder(v.getContext()).create();

            LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(v.getContext().LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.leader_modal_view, null);

            alert.setView(view);

            Drawable modalMedalDrawable = v.getContext().getResources().getDrawable(R.drawable.leaderboard_medal_color);

            ImageView avatar = ViewUtils.byId(view, R.id.modal_view_avatar);
            TextView username = ViewUtils.byId(view, R.id.modal_view_username);
            ImageView flag = ViewUtils.byId(view, R.id.modal_view_flag);
            ImageView medal = ViewUtils.byId(view, R.id.modal_view_medal_logo);
            TextView medalCountTitle = ViewUtils.byId(view, R.id.modal_view_medal_count);
            TextView matchInfo = ViewUtils.byId(view, R.id.modal_view_match_info);

            if (avatarUri != null) {
                Picasso.with(avatar.getContext()).load(avatarUri).into(avatar);
            }

            if (flagUri != null) {
                Picasso.with(flag.getContext()).load(flagUri).error(R.drawable.ic_flag_unknown).into(flag);
            }

            medal.setImageDrawable(modalMedalDrawable);
            // Name and score come from the row's text views, so they show whatever the last bind
            // wrote.
            username.setText(nameText.getText());
            medalCountTitle.setText(String.valueOf(scoreText.getText()));
            // The start time is the system-format date followed by a 24-hour time, where kk counts
            // hours 1 to 24, for example the date then " 14:05".
            String currentDateTimeString = DateUtils.toCurrentSystemDateFormat(username.getContext(), match.getStartedAt()) + DateFormat.format(" kk:mm", match.getStartedAt()).toString();
            matchInfo.setText(currentDateTimeString);

            final ImageButton imgButton = ViewUtils.byId(view, R.id.replayButton);

            // No replay button when the match has at most one player, or when this row shows the
            // viewer's name and the viewer is the match's first player.
            if (match.getPlayers().size() <= 1 || (username.getText().equals(holderMyPlayer.getName()) && holderMyPlayer.equals(match.getPlayers().get(0)))) {
                imgButton.setVisibility(View.GONE);
            } else {
                imgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            // On the viewer's own row, the match is fetched again for the viewer's
                            // user id, and the opponent is the first player of the response. The
                            // callback's match parameter shadows the field.
                            if (holderReplayPlayer == null) {
                                ApiClient.getInstance(v.getContext()).user().getMatch("application/json", holderMyPlayer.getUserId(), match.getId(), 1, "0", null, null, new Callback<Match>() {
                                    @Override
                                    public void success(Match match, Response response) {
                                        // The button hides only when both replay URLs are null;
                                        // one available replay is enough to open the replay.
                                        if (holderMyPlayer.getReplayUrl() == null && match.getPlayers().get(0).getReplayUrl() == null) {
                                            imgButton.setVisibility(View.GONE);
                                        } else {
                                            showReplay(holderMyPlayer, match.getPlayers().get(0));
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // A failed request hides the button and reports no error.
                                        imgButton.setVisibility(View.GONE);
                                    }
                                });
                            } else if (holderMyPlayer.getReplayUrl() == null && holderReplayPlayer.getReplayUrl() == null) {
                                // Other rows pair the viewer with this row's player, under the
                                // same both-null rule.
                                imgButton.setVisibility(View.GONE);
                            } else {
                                showReplay(holderMyPlayer, holderReplayPlayer);
                            }
                        }
                    }
                });
            }

            alert.show();
        }

        // Viewer first, opponent second; this is the order of the list sent to HomeActivity.
        private void showReplay(Player playerOne, Player playerTwo) {
            ArrayList<Player> playersForReplay = new ArrayList<Player>();
            playersForReplay.add(playerOne);
            playersForReplay.add(playerTwo);

            showReplay(playersForReplay);
        }

        private void showReplay(ArrayList<Player> playersForReplay) {
            // The players, type code 322 and match travel to HomeActivity as extras under the
            // plow_ keys. putParcelableArrayListExtra requires Player to be Parcelable.
            final Intent plow = new Intent(activity, HomeActivity.class);
            plow.putParcelableArrayListExtra("plow_players", playersForReplay);
            plow.putExtra("plow_type", 322);
            plow.putExtra("plow_match", match);

            activity.startActivity(plow);
        }
    };

    /**
     * Only logs; the constructor wires itemClickListener, not this method, to the row's views.
     */
    @Override
    public void onClick(View v) {
        Timber.d("Custom Item Clicked");
    }
}
