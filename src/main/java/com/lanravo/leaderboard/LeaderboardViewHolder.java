/*
 * Renders one leaderboard row. The abstract LeaderboardViewHolder sets the order an adapter
 * drives: init runs during construction, prepForHome or prepForCustom adjusts the layout, and bind
 * runs for each item. It also caches three row colours in static fields that every holder shares.
 * The inner LeaderboardPlayerHolder does the real work: bindPlayer fills in rank, flag, name,
 * prize and medal count, and keeps the player's id, update date, image URIs and medal count. A tap
 * on the row or its arrow then builds a dialog from that kept state, and a tap on the dialog opens
 * the player's profile.
 */
package com.lanravo.leaderboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.DateUtils;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.List;

import static com.lanravo.util.ViewUtils.byId;

public abstract class LeaderboardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Static cache shared by all holders; -1 marks it as not yet filled, so resources are read
     * only by the first holder built.
     */
    protected static int sItemBgColor = -1;
    protected static int sTextColorDark = -1;
    protected static int sTextColorUserRank = -1;

    public LeaderboardViewHolder(View itemView) {
        super(itemView);
        // init runs before the cache below is filled on the very first construction, so an init
        // implementation must not read these colours.
        init();
        if (sItemBgColor == -1) { // cache these
            final Resources res = itemView.getResources();
            sItemBgColor = res.getColor(R.color.leaderboard_item_bg);
            sTextColorDark = res.getColor(R.color.leaderboard_dark);
            sTextColorUserRank = res.getColor(R.color.leaderboard_user_rank);
        }
    }

    public abstract void init();

    public abstract void bind(LeaderboardAdapterItem aItem, String aUserId,
                              @StringRes int aWinnerFmt, List<Leaderboard.Prize> prizes);

    public abstract void prepForHome();

    public abstract void prepForCustom();

    /**
     * Non-static inner class, so it needs an enclosing LeaderboardViewHolder; it wraps the same
     * itemView as that outer holder and takes its row styling from the outer class's static
     * colours.
     */
    public class LeaderboardPlayerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Threshold above which the medal count is shown in shortened thousands form.
         */
        private final int kilo = 1000;
        protected View mRank;
        private ImageView mRankBadge;
        private FontTextView mRankText;
        private AvatarImageView mAvatar;
        private TextView mName;
        private ViewGroup mPrizeGroup;
        private FontTextView mWinnings, mWinningsZ;
        private ImageView flagImage;
        private ImageView medalLogo;
        private TextView titleMedalCount;
        private RelativeLayout medalLayout, arrowLayout;
        private TextView eventScoreLabel;
        private ImageButton arrowButton;
        private boolean isShow = false;
        private ImageView customFlagImage;
        private Drawable medalDrawable;
        private int medalCount;
        private String formattedMedalCount;
        private String postfix;
        private Uri flagUri;
        private Uri avatarUri;

        private @ArrayRes int mWinningsColors;
        private boolean mTypeZ;

        private AlertDialog alert;
        private String playerId;
        private String updatedDate;

        /**
         * The leaderboard type is fixed per holder: "Z" selects the Z gradient and Z medal art,
         * and any other value, including null, selects cash styling.
         */
        public LeaderboardPlayerHolder(View itemView, String aLeaderboardType) {
            super(itemView);
            mRank = byId(itemView, R.id.skz_leader_rank);
            mRankBadge = byId(itemView, R.id.skz_leader_rank_badge);
            mRankText = byId(itemView, R.id.skz_leader_rank_text);
            mAvatar = byId(itemView, R.id.skz_leader_avatar);
            mName = byId(itemView, R.id.skz_leader_name);
            mPrizeGroup = byId(itemView, R.id.skz_leaderboard_single_item_prize_group);
            mWinnings = byId(itemView, R.id.skz_leader_winnings);
            mWinningsZ = byId(itemView, R.id.skz_leader_z_win_icon);
            mWinningsZ.setText("\ud83c\udd69");
            flagImage = byId(itemView, R.id.skz_leader_flag);
            titleMedalCount = byId(itemView, R.id.skz_leader_medal_count);
            medalLogo = byId(itemView, R.id.skz_leader_medal_logo);
            arrowLayout = byId(itemView, R.id.arrow_layout);
            arrowButton = byId(itemView, R.id.arrow_image_button);
            customFlagImage = byId(itemView, R.id.leader_custom_flag);
            medalLayout = byId(itemView, R.id.medal_layer);
            eventScoreLabel = byId(itemView, R.id.event_score_label);

            mTypeZ = "Z".equals(aLeaderboardType);
            if (mTypeZ) {
                mWinningsColors = R.array.z_gradient_colors;
            } else {
                mWinningsColors = R.array.cash_gradient_colors;
            }
            // Instance field initializers run before the rest of this constructor body, so
            // triggerPopupListener is already assigned here.
            itemView.setOnClickListener(triggerPopupListener);
        }

        /**
         * Only setBackground below needs API 16. Each call restyles every view it touches, so a
         * recycled holder does not keep the previous player's colours. It also stores the player's
         * id, date and URIs for the popup.
         */
        @TargetApi(16)
        public void bindPlayer(final Leaderboard.Player aPlayer, boolean isUser,
                               @StringRes int aWinFmt, List<Leaderboard.Prize> prizes) {
            ImageView flagCustom = byId(itemView, R.id.leader_custom_flag);
            mWinningsZ.setVisibility(View.VISIBLE);

            if (aPlayer.getFlagUrl() != null) {
                flagUri = Uri.parse(aPlayer.getFlagUrl());
                Picasso.with(flagImage.getContext()).load(flagUri)
                        .error(R.drawable.ic_flag_unknown).into(flagImage);
                Picasso.with(flagCustom.getContext()).load(flagUri)
                        .error(R.drawable.ic_flag_unknown).into(flagCustom);
            }
            if (aPlayer.getPictureUrl() != null) {
                avatarUri = Uri.parse(aPlayer.getPictureUrl());
            }
            medalDrawable = medalLogo.getContext().getResources().
                    getDrawable(R.drawable.leaderboard_medal_color);
            // Places are 1-based while prizes are 0-based: with three prizes, place 2 reads
            // prizes[1], and place 5 fails the bound check and keeps prize 0, meaning "no prize".
            float prize = 0;
            if (aPlayer.getPlace() - 1 < prizes.size()) {
                prize = prizes.get(aPlayer.getPlace() - 1).getAmount();
            }

            // Z leaderboards always show the prize row; the user's own row gets gradient 0 on the
            // Z icon instead of the coloured gradient.
            if (mTypeZ) {
                medalDrawable = medalLogo.getContext().getResources().
                        getDrawable(R.drawable.leaderboard_medal_z);

                if (isUser) {
                    mWinningsZ.setGradient(0);
                } else {
                    mWinningsZ.setGradient(mWinningsColors);
                }

                if (prize != 0) {
                    mWinnings.setText(mWinnings.getResources().
                            getString(R.string.skz_tournament_z, prize));
                } else {
                    mWinnings.setText(mWinnings.getResources().
                            getString(R.string.skz_leaderboard_not_prize));
                    mWinningsZ.setVisibility(View.GONE);
                }
            } else {

                // Cash leaderboards with an empty prize list hide the whole prize group. Otherwise
                // amounts above 1 use the float-to-int string and amounts up to 1 use the caller's
                // aWinFmt format.
                if (prizes.size() == 0) {
                    mPrizeGroup.setVisibility(View.GONE);
                } else {
                    mWinningsZ.setVisibility(View.GONE);
                    if (prize != 0) {
                        if (prize > 1) {
                            mWinnings.setText(mWinnings.getResources().
                                    getString(R.string.skz_tournament_cash_prize_float_to_int, prize));
                        } else {
                            mWinnings.setText(mWinnings.getResources().
                                    getString(aWinFmt, prize));
                        }
                    } else {
                        mWinnings.setText(mWinnings.getResources().
                                getString(R.string.skz_leaderboard_not_prize));
                    }
                }
            }

            // aPlayer.getWinnings() feeds both this label and, truncated to int, the medal count
            // further down.
            eventScoreLabel.setText(itemView.getContext().
                    getString(R.string.skz_leaderboard_prize_z_fmt, aPlayer.getWinnings()));

            // Placeholder rows keep the gradient and medal colour but do not change background or
            // name colour. The user's row gets the highlight background, white text and the white
            // medal, which overrides the Z medal chosen above.
            if (aPlayer instanceof PlaceholderPlayer) {
                if (!mTypeZ) {
                    mWinningsZ.setVisibility(View.GONE);
                }
                mWinnings.setGradient(mWinningsColors);
                titleMedalCount.setTextColor(titleMedalCount.getResources().
                        getColor(R.color.z_bottom));
            } else if (isUser) {
                itemView.setBackgroundResource(R.drawable.bg_rankings_highlight);
                mName.setTextColor(Color.WHITE);
                titleMedalCount.setTextColor(Color.WHITE);
                eventScoreLabel.setTextColor(Color.WHITE);
                mWinnings.setGradient(0);
                medalDrawable = medalLogo.getContext().getResources().
                        getDrawable(R.drawable.leaderboard_medal_white);
            } else {
                itemView.setBackgroundColor(sItemBgColor);
                mName.setTextColor(sTextColorDark);
                mWinnings.setGradient(mWinningsColors);
                titleMedalCount.setTextColor(titleMedalCount.getResources().
                        getColor(R.color.z_bottom));
            }

            medalLogo.setImageDrawable(medalDrawable);

            // The rank is only drawn when the rank view is visible. Places 1–3 pick a badge image
            // level equal to the place, places 4–99 show the number on a circle, and 100 or more
            // show plain text with no background.
            if (mRank.getVisibility() == View.VISIBLE) {
                if (aPlayer.getPlace() < 4) {
                    mRankBadge.setImageLevel(aPlayer.getPlace());
                    mRankBadge.setVisibility(View.VISIBLE);
                    mRankText.setVisibility(View.GONE);
                    mRankText.setText("");
                    // Clearing text and background stops a recycled holder from showing a previous
                    // player's number behind the badge.
                    mRankText.setBackground(null);
                } else if (aPlayer.getPlace() < 100) {
                    mRankBadge.setVisibility(View.GONE);
                    mRankText.setText(String.valueOf(aPlayer.getPlace()));
                    mRankText.setTextColor(isUser ? sTextColorUserRank : Color.WHITE);
                    mRankText.setBackgroundResource(isUser
                            ? R.drawable.leaderboard_user_rank
                            : R.drawable.score_bg_stream_circle);
                } else {
                    mRankBadge.setVisibility(View.GONE);
                    mRankText.setText(String.valueOf(aPlayer.getPlace()));
                    mRankText.setTextColor(isUser ? LeaderboardViewHolder.sTextColorUserRank
                            : mRankText.getResources().getColor(R.color.leaderboard_dark));
                    mRankText.setBackground(null);
                }
                // The user's rank text has no shadow; other rows get a small translucent black
                // drop shadow.
                if (isUser) {
                    mRankText.setShadowLayer(0, 0, 0, 0);
                } else {
                    mRankText.setShadowLayer(2, 0, 1, 0x99000000);
                }
                mRankText.setVisibility(View.VISIBLE);
            }
            // Example: winnings of 1234.7 give medalCount 1234, which reaches kilo and sets
            // formattedMedalCount to "1.2k" and isShow to true.
            medalCount = (int) aPlayer.getWinnings();
            formattedMedalCount = String.valueOf(medalCount);
            postfix = "";
            if (medalCount >= kilo) {
                formattedMedalCount = formatMedalCount(medalCount);
                postfix = "k";
                isShow = true;
            }
            // showMedalTitle reads isShow, so it must run after the block above; each call shows
            // one form and flips isShow.
            showMedalTitle();
            mName.setText(aPlayer.getName());
            mAvatar.setPlayerIdAndAvatar(aPlayer.getUserId(), aPlayer.getPictureUrl());
            // Row and arrow share one listener, so both open the same popup.
            arrowButton.setOnClickListener(triggerPopupListener);
            playerId = aPlayer.getUserId();
            updatedDate = aPlayer.getUpdatedDate();
        }

        /**
         * Divides by 1000 and keeps one digit after the point without rounding: 1234 becomes
         * "1.234" then "1.2k", and 12399 becomes "12.399" then "12.3k".
         */
        public String formatMedalCount(int medalCount) {
            String formattedString = String.valueOf(medalCount / (float) kilo);
            formattedString = formattedString.substring(0, formattedString.indexOf(".") + 2);
            return formattedString + "k";
        }

        public void showMedalTitle() {
            if (isShow) {
                titleMedalCount.setText(formattedMedalCount);
                isShow = false;
            } else {
                titleMedalCount.setText(String.valueOf(medalCount));
                isShow = true;
            }
        }

        /**
         * The popup opens only when a non-empty player id is stored and the shown name is not
         * "OPEN" in any letter case; every value in it comes from the last bindPlayer call.
         */
        private View.OnClickListener triggerPopupListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (!playerId.equals("") &&
                        !(mName.getText().toString().equalsIgnoreCase("OPEN"))) {
                    alert = new AlertDialog.Builder(v.getContext()).create();
                    LayoutInflater inflater =
                            (LayoutInflater) v.getContext().getSystemService
                                    (Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.leader_modal_view, null);
                    // Clicks on the dialog body go to this holder's onClick, which dismisses the
                    // dialog and opens the profile.
                    layout.setOnClickListener(getSelf());
                    alert.setView(layout);

                    Drawable modalMedalDrawable = medalLogo.getContext().getResources().
                            getDrawable(R.drawable.leaderboard_medal_color);
                    if (mTypeZ) {
                        modalMedalDrawable =
                                medalLogo.getContext().getResources().
                                        getDrawable(R.drawable.leaderboard_medal_z);
                    }

                    ImageView avatar = byId(layout, R.id.modal_view_avatar);
                    TextView username = byId(layout, R.id.modal_view_username);
                    ImageView flag = byId(layout, R.id.modal_view_flag);
                    ImageView medal = byId(layout, R.id.modal_view_medal_logo);
                    TextView medalCountTitle =
                            byId(layout, R.id.modal_view_medal_count);
                    TextView matchInfo = byId(layout, R.id.modal_view_match_info);
                    ImageButton replayButton = byId(layout, R.id.replayButton);
                    // Not every leader_modal_view variant may contain the replay button, hence the
                    // null check.
                    if (replayButton != null) {
                        replayButton.setVisibility(View.GONE);
                    }
                    if (flagUri != null) {
                        Picasso.with(flag.getContext()).load(flagUri)
                                .into(flag);
                    }
                    if (avatarUri != null) {
                        Picasso.with(avatar.getContext()).load(avatarUri).into(avatar);
                    }
                    medal.setImageDrawable(modalMedalDrawable);
                    username.setText(mName.getText());
                    medalCountTitle.setText(String.valueOf(medalCount));
                    matchInfo.setText(DateUtils.toCurrentSystemDateAndTimeFormat
                            (matchInfo.getContext(), updatedDate, ", "));
                    alert.show();
                }
            }
        };

        /**
         * Shrinks the row for the home screen: sets width and rank and avatar sizes from dimension
         * resources, uses smaller text sizes, and hides the arrow while keeping its space.
         */
        public void prepForHome() {
            final Resources res = itemView.getResources();
            itemView.setMinimumWidth(res.getDimensionPixelSize(R.dimen.skz_leader_home_width));

            int dimen = res.getDimensionPixelSize(R.dimen.skz_leader_home_player_badge);
            mRank.getLayoutParams().width = dimen;
            mRank.getLayoutParams().height = dimen;
            mRankText.setTextSize(18);

            dimen = res.getDimensionPixelSize(R.dimen.skz_leader_home_player_avatar);
            mAvatar.getLayoutParams().width = dimen;
            mAvatar.getLayoutParams().height = dimen;

            mName.setTextSize(12);
            mWinnings.setTextSize(24);
            arrowLayout.setVisibility(View.INVISIBLE);
        }

        /**
         * Custom leaderboards swap the regular flag for the custom flag and show the event score
         * label in place of the medal block and winnings text.
         */
        public void prepForCustom() {
            customFlagImage.setVisibility(View.VISIBLE);
            flagImage.setVisibility(View.GONE);
            medalLayout.setVisibility(View.GONE);
            eventScoreLabel.setVisibility(View.VISIBLE);
            mWinnings.setVisibility(View.GONE);
            mWinningsZ.setVisibility(View.VISIBLE);
        }

        private LeaderboardPlayerHolder getSelf() {
            return this;
        }

        /**
         * Reached from the popup layout click. It assumes alert was created by
         * triggerPopupListener and that the view's context is a HomeActivity.
         */
        @Override
        public void onClick(View v) {
            alert.dismiss();
            if (playerId != null && !playerId.equalsIgnoreCase("")) {
                ((HomeActivity) v.getContext()).navigateTo(ProfileFragment.newInstance(playerId));
            }
        }
    }
}
