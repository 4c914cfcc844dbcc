/*
 * Binds a match stream row for a match that waits on the user, in one of two styles chosen by
 * isRematch. The normal style shows the leader's avatar and the user's formatted score, with a
 * play button. The rematch style shows the opponent's name, a rematch label and a decline button;
 * declining calls the API, and the callback either asks the listener to delete the match and
 * refresh or shows a toast. A tap on the whole row opens leaderboards, but only for live-event
 * matches.
 */
package com.lanravo.stream;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.StreamAdapter;

import java.text.DecimalFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class YourTurnViewHolder extends MatchStreamItemViewHolder {
  /**
   * Used both to launch a match and, after a successful decline, to delete it and refresh the
   * list.
   */
  StreamAdapter.MatchListener listener;
  CustomLeaderboardListener customLeaderboardListener;
  ImageButton accept;
  ImageButton reject;
  private final TextView rematchText;
  private Context mContext;

  public YourTurnViewHolder(View aView, StreamAdapter.MatchListener listener,
      CustomLeaderboardListener customLeaderboardListener) {
    super(aView);
    this.mContext = aView.getContext();
    this.listener = listener;
    this.customLeaderboardListener = customLeaderboardListener;
    accept = ViewUtils.byId(aView, R.id.accept);
    reject = ViewUtils.byId(aView, R.id.reject);
    rematchText = ViewUtils.byId(aView, R.id.rematch_text);
  }

  @Override
  public void bind(int pos, AdapterItem item) {
    super.bind(pos, item);
    final MatchStreamItem matchitem = (MatchStreamItem) item;
    Player p = getOpponent(matchitem);
    if (p != null) {
      title.setText(matchitem.match.getName());
    }
    if (!matchitem.match.isRematch()) {
      Player user = getUser(matchitem);
      title.setText(matchitem.match.getName());
      // The first player is the fallback when no player has position 1, so the players list must
      // not be empty or get(0) throws.
      Player leader = matchitem.match.getPlayers()
          .get(0);
      for (Player pl : matchitem.match.getPlayers()) {
        // The loop breaks at the first player with position 1, so if several share it, the
        // earliest in the list is used.
        if (pl.getPosition() == 1) {
          leader = pl;
          break;
        }
      }
      avatar.setPlayerIdAndAvatar(leader.getUserId(), leader.getAvatarUrl());
      // The pattern comes from a string resource. The formatted score goes into a format string
      // that is parsed with Html.fromHtml, so markup in that resource shows as styled text.
      DecimalFormat precision = new DecimalFormat(
          mContext.getString(R.string.skz_score_decimal_format));
      // Unlike p, user is not null-checked here, so getUser must return a player in this branch.
      String scoreString = precision.format(user.getScore());
      subtitle.setText(
          Html.fromHtml(String.format(mContext.getString(R.string.skz_your_turn_score_title_format),
              scoreString)));
      accept.setImageResource(R.drawable.btn_match_stream_tb_play);
      accept.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.launchMatch(matchitem.match);
        }
      });
      // Holders are recycled, so each branch sets the visibility of both the label and the decline
      // button; the rematch branch makes them visible again.
      rematchText.setVisibility(View.GONE);
      reject.setVisibility(View.GONE);
    } else {
      // REMATCH STYLING
      if (p != null) {
        title.setText(p.getName());
      }
      subtitle.setText(R.string.skz_rematch_subtitle);
      rematchText.setText(R.string.skz_match_rematch);
      rematchText.setVisibility(View.VISIBLE);
      reject.setVisibility(View.VISIBLE);
      accept.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.launchMatch(matchitem.match);
        }
      });

      reject.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Sends the base class's mUser id with the match id; the result arrives later through
          // the callback built for this match.
          ApiClient.getInstance(mContext).user()
              .declineMatch(mUser.getId(), matchitem.match.getId(), getDeclineMatchResponse(matchitem.match));
        }
      });
    }
    // This listener is installed on every bind, replacing the one from the previous item; for
    // matches that are not live events a tap does nothing.
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (matchitem.match.isLiveEvent()) {
          customLeaderboardListener.showLeaderboards(matchitem.match);
        }
      }
    });
  }

  /**
   * Each callback holds its own match, so a late response still deletes the right id even if this
   * holder has since been rebound. On failure only a toast is shown and the list is left as is.
   */
  private Callback<Response> getDeclineMatchResponse(final Match match) {
    return new Callback<Response>() {
      @Override
      public void success(Response response, Response response2) {
        listener.deleteAndRefreshMatches(match.getId());
      }

      @Override
      public void failure(RetrofitError error) {
        ViewUtils.placeholderToast(mContext,
            mContext.getString(R.string.skz_error_decline_match));
      }
    };
  }

  public interface CustomLeaderboardListener {
    void showLeaderboards(Match match);
  }
}
