/*
 * Shows a congratulations overlay for the player's finishing place on a leaderboard. newInstance
 * stores the leaderboard as a Parcelable argument, and onCreate reads it back. onCreateView then
 * shows a medal image for places one to nine, or the place as text for higher places, and shows
 * prize winnings only for the top three. Tapping the next button dismisses this overlay and opens
 * the winners dialog with the same leaderboard and target fragment.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.LeaderboardWinnersDialog;
import com.lanravo.model.Leaderboard;
import com.lanravo.widget.FontTextView;

public class LeaderboardCongratsFragment extends OverlayDialogFragment implements View.OnClickListener {

   private static final String ARG_LEADERBOARD = ".leaderboard";

   /**
    * Keeping the leaderboard in the arguments bundle, not only in a field, lets it be restored
    * when the system recreates the fragment.
    */
   public static LeaderboardCongratsFragment newInstance(Leaderboard aLeaderboard) {
      LeaderboardCongratsFragment frag = new LeaderboardCongratsFragment();
      frag.setArguments(new Bundle());
      frag.getArguments().putParcelable(ARG_LEADERBOARD, aLeaderboard);
      return frag;
   }

   private Leaderboard mLeaderboard;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // mLeaderboard must be set here because onCreateView, which runs after onCreate, reads it
      // without a null check.
      mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_leaderboard_congrats, container, false);

      Leaderboard.Player player = mLeaderboard.getPlayer();
      int rank = player.getPlace();

      ImageView medal = byId(view, R.id.skz_leaderboard_congrats_medal);
      FontTextView rankText = byId(view, R.id.skz_leaderboard_congrats_rank);
      // Places 1 to 9 pick a medal drawable. A place of 0 or below also lands here, matches no
      // case and leaves res at 0, so the layout's own image is left as is.
      if (rank < 10) {
         int res = 0;
         switch (rank) {
            case 1:
               res = R.drawable.ic_medal_1st_place_lrg;
               break;
            case 2:
               res = R.drawable.ic_medal_2nd_place_lrg;
               break;
            case 3:
               res = R.drawable.ic_medal_3rd_place_lrg;
               break;
            case 4:
               res = R.drawable.ic_medal_4th_place_lrg;
               break;
            case 5:
               res = R.drawable.ic_medal_5th_place_lrg;
               break;
            case 6:
               res = R.drawable.ic_medal_6th_place_lrg;
               break;
            case 7:
               res = R.drawable.ic_medal_7th_place_lrg;
               break;
            case 8:
               res = R.drawable.ic_medal_8th_place_lrg;
               break;
            case 9:
               res = R.drawable.ic_medal_9th_place_lrg;
               break;
         }
         if (res > 0) medal.setImageResource(res);
      } else {

         String rankString = Integer.toString(rank);
         // The two spans start at the length of the bare number and run to the end. For place 42
         // they start at index 2, so every character after the first two of the upper-cased place
         // string is raised and drawn at a quarter size. Places of 100 or more show only the bare
         // number.
         if (rank < 100) {
            String place = Leaderboard.getPlaceString(getActivity(), rank).toUpperCase();
            SpannableStringBuilder bldr = new SpannableStringBuilder(place);
            bldr.setSpan(new SuperscriptSpan(), rankString.length(), bldr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bldr.setSpan(new RelativeSizeSpan(0.25f), rankString.length(), bldr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            rankText.setText(bldr);
         } else
            rankText.setText(rankString);
      }

      FontTextView winnings = byId(view, R.id.skz_leaderboard_congrats_winnings);
      // Prizes are shown only for the top three, indexed by place minus one; a place with no entry
      // in the prize list hides the winnings.
      if (rank >= 1 && rank <= 3 && rank <= mLeaderboard.getPrizes().size()) {
         // This equals rank - 1 because rank came from the same player, so place 2 reads prize
         // index 1.
         int prizeIndex = mLeaderboard.getPlayer().getPlace() - 1;
         Leaderboard.Prize prize = mLeaderboard.getPrizes().get(prizeIndex);
         // Z leaderboards use the Z format and gradient. Cash ones use the cash format and hide
         // the Z-specific winnings view instead.
         if (mLeaderboard.isZ()) {
            winnings.setText(getString(R.string.skz_leader_winnings_z_fmt, prize.getAmount()));
            winnings.setGradient(R.array.z_gradient_colors);
         } else {
            winnings.setText(getString(R.string.skz_leader_winnings_cash_fmt, prize.getAmount()));
            byId(view, R.id.skz_leaderboard_congrats_winnings_z).setVisibility(View.GONE);
         }
      } else
         byId(view, R.id.skz_leaderboard_congrats_winnings_frame).setVisibility(View.GONE);

      byIdWithClick(view, R.id.skz_leaderboard_congrats_next, this);

      return view;
   }


   @Override
   public void onClick(View v) {
      // The overlay is dismissed first. The winners dialog then gets this fragment's target
      // fragment, with request code 0, so the chain keeps the same target.
      dismiss();
      LeaderboardWinnersDialog winners = LeaderboardWinnersDialog.newInstance(mLeaderboard);
      winners.setTargetFragment(getTargetFragment(), 0);
      winners.show(getFragmentManager(), "winners");
   }
}
