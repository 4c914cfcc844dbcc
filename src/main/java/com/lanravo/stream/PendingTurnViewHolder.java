/*
 * Binds a pending-turn match row on top of the base holder. PENDING matches show an awaiting title
 * with the user's own score. Any other category shows a your-turn title with an opponent's score.
 * The caller supplies a MatchListener at construction.
 */
package com.lanravo.stream;

import android.view.View;
import android.widget.ImageButton;

import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;

public class PendingTurnViewHolder extends MatchStreamItemViewHolder {
    public static interface MatchListener {
        void launchMatch(Match match);
    }

    MatchListener listener;
    ImageButton accept;

    public PendingTurnViewHolder(View aView, MatchListener listener) {
        super(aView);
        this.listener = listener;
        accept = ViewUtils.byId(aView, R.id.accept);
    }

    @Override
    public void bind(int pos, AdapterItem item) {
        super.bind(pos, item);
        final MatchStreamItem matchitem = (MatchStreamItem)item;
        // Without a signed-in user, the title, subtitle and accept button stay as the base bind
        // and the layout left them.
        if (mUser != null) {
            if ("PENDING".equals(matchitem.match.getCategory())) {
                title.setText(R.string.skz_awaiting);
                // Uses the name-based lookup, which may also delete duplicate player entries from
                // the local database.
                setSubtitle(R.string.skz_your_score, getUser(matchitem).getScore());
            } else {
                title.setText(R.string.skz_your_turn);
                // Shows the score of the first player whose user id is not the current user's. The
                // break keeps later opponents from overwriting it.
                for (Player p : matchitem.match.getPlayers()) {
                    if (!p.getUserId().equals(mUser.getId())) {
                        setSubtitle(R.string.skz_their_score, p.getScore());
                        break;
                    }
                }
            }
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }
}
