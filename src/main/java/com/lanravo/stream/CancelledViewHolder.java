/*
 * Shows a cancelled match in the match stream. bind sets fixed cancelled titles and a fixed
 * avatar, and an expandable details panel is filled only when the row is toggled open. Opening the
 * panel reads the match's players, name, finish date and id. It then requests the match's
 * tournament and fills in the prize and fee, in cash or Z form, once the reply arrives.
 */
package com.lanravo.stream;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.util.DateUtils;
import com.lanravo.util.FontManager;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.AvatarImageView;

import java.util.List;

import retrofit.LanravoError;

public class CancelledViewHolder extends MatchStreamItemViewHolder
        implements MatchStreamItemViewHolder.ToggleListener.Callback {
    View details;

    public CancelledViewHolder(View aView) {
        super(aView);
        // mContext is set here because setupDetails later formats the finish date with it.
        mContext = aView.getContext();
        setDetailsView(R.layout.stream_cancelled_expandable_frame);
        details = inflateDetails();
    }

    @Override
    public void bind(int pos, AdapterItem item) {
        super.bind(pos, item);
        title.setText(R.string.skz_cancelled);
        // A null item keeps the plain cancelled title; a rematch swaps in the declined text
        // instead.
        if (item != null && ((MatchStreamItem) item).match.isRematch()) {
            title.setText(R.string.skz_match_stream_rematch_declined);
        }
        subtitle.setText(R.string.skz_cancelled_subtitle);
        // The flag drawable goes on the left side, with no drawables on the other three.
        subtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flag, 0, 0, 0);
    }

    @Override
    public void setAvatar(MatchStreamItem item) {
        // Every cancelled row shows the same image, whatever its players.
        avatar.setImageResource(R.drawable.avatar_cancelled);
    }

    public void setupDetails(final MatchStreamItem item) {
        TextView titleMatchType = ViewUtils.byId(itemView, R.id.title_match_type);
        final TextView prize = ViewUtils.byId(itemView, R.id.prize);
        final ImageView z_image = ViewUtils.byId(itemView, R.id.view_prize_z);
        List<Player> players = item.match.getPlayers();
        // With no players nothing is filled in and no tournament request is made.
        if (players.size() != 0) {
            for (Player p : players) {
                AvatarImageView avatar = ViewUtils.byId(itemView,
                        R.id.skz_cancelled_match_detail_avatar);
                avatar.setPlayerIdAndAvatar(p.getUserId(), p.getAvailableThumbnailUrl());
            }
            TextView date = ViewUtils.byId(itemView, R.id.date),
                     id = ViewUtils.byId(itemView, R.id.id);
            titleMatchType.setText(abbreviateTitle(item.match.getName()));
            titleMatchType.setAllCaps(true);
            date.setText(String.format(itemView.getContext().getString(R.string
                    .skz_stream_expanded_space),
                    DateUtils.toCurrentSystemDateFormat(mContext, item.match.getFinishedAt())));
            id.setText(String.format(itemView.getContext().getString(R.string
                    .skz_stream_expanded_space), item.match.getId()));
            // The request is asynchronous, so the prize and fee views keep their previous content
            // until success runs; the context must be a FragmentActivity or the cast throws
            // ClassCastException.
            ApiClient.getInstance(root.getContext()).api().getTournament(
                    item.match.getTournamentId(),
                    new LanravoCallback<Tournament>((FragmentActivity) root.getContext(), false) {
                        @Override
                        public void success(Tournament tournament) {
                            // Unlike prize and z_image, fee is used without a null check, so
                            // R.id.fee must be found in the row.
                            final TextView fee = ViewUtils.byId(itemView, R.id.fee);
                            // A cash tournament hides the Z image and shows the fee in dollars,
                            // e.g. a fee of 2.5 formats as "$2.50"; otherwise the Z image is shown
                            // with the Z fee.
                            if (tournament.isCash()) {
                                if (z_image != null) z_image.setVisibility(View.GONE);
                                if (prize != null)
                                    prize.setText(FontManager.cashSpan(itemView.getContext(),
                                            String.format("$%.2f", tournament.getCashFee())));
                                fee.setText(itemView.getContext().getString(R.string
                                        .skz_match_stream_pending_cash, tournament.getCashFee()));
                            } else {
                                if (z_image != null) z_image.setVisibility(View.VISIBLE);
                                if (prize != null)
                                    prize.setText(FontManager.zSpan(itemView.getContext(),
                                            String.valueOf(tournament.getZFee())));
                                fee.setText(FontManager.instance(itemView.getContext())
                                        .changeZStringToZSymbol(itemView.getContext()
                                                .getString(R.string.skz_match_stream_pending_z,
                                                        tournament.getZFee())));
                            }
                        }

                        @Override
                        public void failure(LanravoError error) {
                            // A failure is only logged at debug level; the views are left as they
                            // were.
                            Timber.d("GetTournament: %s", error);
                        }
                    });
        }
    }

    @Override
    public void onToggle(boolean toggled, MatchStreamItem streamitem) {
        // Collapsed shows item and hides expandable; expanded does the reverse.
        ViewUtils.show(item, !toggled);
        ViewUtils.show(expandable, toggled);
        if (toggled) {
            // Details are rebuilt on every expand, each time with a new tournament request.
            setupDetails(streamitem);
        }
    }
}
