/*
 * Builds a dialog overlay that shows one tournament's details: its description, player limit,
 * entry fee, main prize and a list of prizes by place. The factory stores the tournament in the
 * argument bundle. onCreate reads it back into a field, and onCreateView fills the inflated layout
 * from that field, so the field must be set before the view is built. Cash, custom-prize and z-fee
 * tournaments take separate branches for the fee and prize text. The close button asks the parent
 * fragment to hide this overlay.
 */
package com.lanravo.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Tournament;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.NumberUtils;
import com.lanravo.widget.FontTextView;

import java.util.Collections;

public class VersusDetailsFragment extends OverlayDialogFragment {

	/**
	 * Bundle key under which the tournament is passed as a Parcelable.
	 */
	private static final String ARG_TOURNAMENT = ".tournament";
	
	private Tournament mTournament;

	/**
	 * Passing data through arguments rather than a constructor lets the framework recreate the
	 * fragment with the same tournament.
	 */
	public static VersusDetailsFragment newInstance(Tournament aTournament) {
		VersusDetailsFragment frag = new VersusDetailsFragment();
		frag.setArguments(new Bundle());
		frag.getArguments().putParcelable(ARG_TOURNAMENT, aTournament);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onCreateView reads this field without a null check, so a missing argument fails there.
		mTournament = getArguments().getParcelable(ARG_TOURNAMENT);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Applies the upward animation style by changing the dialog window's attributes.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationUp;

	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			@Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		final View view = inflater.inflate(R.layout.fragment_versus_details,
				container, false);	
		
		// Closing is delegated to the parent fragment, which is cast to VersusFragment.
		byIdWithClick(view, R.id.btn_details_close, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((VersusFragment)getParentFragment()).hideDetails();				
			}
		});
		
		TextView desc = byId(view, R.id.skz_match_desc); 
		final SpannableStringBuilder srt = new SpannableStringBuilder(getString(R.string.skz_match_description));
		// The span covers only the label, because its length is taken before the description is
		// appended. SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at the end from becoming bold.
		srt.setSpan(new StyleSpan(Typeface.BOLD), 0, srt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		srt.append(" ").append(mTournament.getDescription());
		desc.setText(srt);
		
		TextView players = byId(view,R.id.skz_game_type);
		// Integer.MAX_VALUE marks a tournament with no player limit.
		if( mTournament.getMaxPlayers() == Integer.MAX_VALUE )
			players.setText( R.string.skz_vs_unlimited_players );
		else
			players.setText(getString(R.string.skz_vs_players, mTournament.getMaxPlayers()));
		
		final FontTextView fee = byId(view, R.id.skz_game_fee);
		final AutoResizeTextView mainPrize = byId(view, R.id.skz_vs_prize);
		// If the layout has no fee view, the fee and main prize are both left as inflated.
		if (fee != null)
		{
			// Plain cash tournaments show the cash fee and total cash prize. Custom-prize ones
			// show the cash fee and the first custom prize's name. All others show the z fee and
			// the total z prize.
			if (mTournament.isCash() && !mTournament.isCustomPrize())
			{
				// A live event with at least one ticket offer shows its entries in place of the
				// fee.
				if(mTournament.isLiveEvent() && mTournament.getLiveEvent().getTicket_offers().size() > 0)
				{
					fee.setText(" "+mTournament.getLiveEvent().getEntries());
				}
				else
				{
					fee.setText(" "+getString(R.string.skz_tournament_cash_prize_double, mTournament.getCashFee()));
				}
				if (mainPrize != null)
				{
					
					mainPrize.setText(getString(R.string.skz_tournament_cash_prize_double, mTournament.getTotalCashPrize()));
					mainPrize.setGradient(R.array.cash_gradient_colors);
				}
			} else if( mTournament.isCustomPrize() ) 
			{
				fee.setText(" "+getString(R.string.skz_tournament_cash_prize_double, mTournament.getCashFee()));				
				if (mainPrize != null)
				{
					// The list is read before it is sorted further down, so this is the first
					// prize in the list's current order.
					mainPrize.setText(mTournament.getCustomPrizes().get(0).getName());
					mainPrize.setGradient(R.array.cash_gradient_colors);
				}
			}else 
			{
				fee.setText(""+mTournament.getZFee());
				final FontTextView matchEntryFeeView = byId(view,R.id.skz_ic_match_z_entry);
				matchEntryFeeView.setVisibility(View.VISIBLE);
				matchEntryFeeView.setText("\ud83c\udd69");
				if (mainPrize != null)
				{
					final FontTextView prizeZ = byId(view, R.id.skz_vs_prize_z);
					prizeZ.setVisibility(View.VISIBLE);
					prizeZ.setText("\ud83c\udd69");
					prizeZ.setGradient(R.array.z_gradient_colors);
					mainPrize.setText(""+mTournament.getTotalZPrize());
					mainPrize.setGradient(R.array.z_gradient_colors);
				}
			}
			if (mainPrize != null)
			{
				// The width grows with the text length. Six characters give 6*60+20 = 380, while
				// ten characters give 620, which is capped to 600.
				final int requiredWidth = mainPrize.getText().toString().length() * 60 + 20;
				final ViewGroup.LayoutParams params = mainPrize.getLayoutParams();
				params.width = Math.min(requiredWidth, 600);
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				mainPrize.setLayoutParams(params);
				mainPrize.invalidate();
			}
		}
		
		final ViewGroup prizesContainer = byId(view, R.id.skz_prizes_container);
		if (mTournament.getCustomPrizes() != null && mTournament.getCustomPrizes().size()>0)
		{
			// Sorts the tournament's own list in place by the natural order of CustomPrize.
			Collections.sort(mTournament.getCustomPrizes());
			for (final Tournament.CustomPrize prize : mTournament.getCustomPrizes())
			{
				final View pv = inflater.inflate(R.layout.layout_match_prize, prizesContainer, false);
				
				final FontTextView prizePosition = byId(pv, R.id.skz_prize_position);
				prizePosition.setText(NumberUtils.ordinal(prize.getPosition()) + getString(R.string.skz_prize_place));
				
				final AutoResizeTextView prizeText = byId(pv, R.id.skz_prize_value);
				prizeText.setText(prize.getName());
				prizeText.setMaxLines(2);
				prizeText.setTextColor(getResources().getColor(R.color.skz_deposit_text));
				
				prizesContainer.addView(pv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		else
		{
			for (final Tournament.Prize prize : mTournament.getPrizes())
			{
				final View pv = inflater.inflate(R.layout.layout_match_prize, prizesContainer, false);
				
				final ImageView prizeMedal = byId(pv, R.id.skz_prize_medal);
				// The position is used as the drawable level, so the medal image can differ per
				// place.
				prizeMedal.setImageLevel(prize.getPosition());
				
				final FontTextView prizePosition = byId(pv, R.id.skz_prize_position);
				prizePosition.setText(NumberUtils.ordinal(prize.getPosition()) + getString(R.string.skz_prize_place));
				
				final AutoResizeTextView prizeText = byId(pv, R.id.skz_prize_value);
				// A positive cash prize takes precedence. Otherwise the z prize is shown with a
				// "z" prefix.
				if (prize.getCashPrize() > 0)
				{
					prizeText.setText(getString(R.string.skz_tournament_cash_prize_double, prize.getCashPrize()));
					prizeText.setGradient(R.array.cash_gradient_colors);
				}
				else {
					final FontTextView prizeLabel = byId(pv, R.id.skz_vs_prize_z);
					prizeLabel.setVisibility(View.INVISIBLE);
					prizeLabel.setText("\ud83c\udd69");
					prizeLabel.setGradient(R.array.z_gradient_colors);
					prizeText.setText("z" + prize.getZPrize());
					prizeText.setGradient(R.array.z_gradient_colors);
				}
				
				// Standard prizes get one line, while custom prize names above get two.
				prizeText.setMaxLines(1);
				
				prizesContainer.addView(pv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		
		return view;	
	}	
}
