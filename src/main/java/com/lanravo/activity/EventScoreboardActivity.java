/*
 * Shows a match leaderboard. onCreate loads the match named by the intent extra, fetching the
 * first 50 players. It then loads that match's tournament, and only after both calls succeed does
 * createList fill the header, the buttons and the RecyclerView. Scrolling to either edge of the
 * list fetches 50 more players, anchored on the first or last loaded player. The loadingDirection
 * field stops overlapping requests and tells the callback how to merge the new page. Every merge
 * removes duplicates, sorts and caps the list, and onDestroy cancels the end-of-tournament
 * countdown.
 */
package com.lanravo.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.event.EventScoreboardItemAdapter;
import com.lanravo.fragment.PLOWFragment;
import com.lanravo.fragment.dialog.LiveEventRuleDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.DateUtils;
import com.lanravo.util.MatchJoinController;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class EventScoreboardActivity extends LanravoActivity
{
	/**
	 * Created only once the tournament has started; kept so onDestroy can cancel it.
	 */
	private CountDownTimer liveEventCountDownTimer;
	/**
	 * Intent extra key under which the caller passes the Match parcelable.
	 */
	public static final String MATCH  = "plow_match";
	private Match mMatch;
	private Player mPlayer;
	private ArrayList<Player> mPlayers;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutMgr;
	/**
	 * Created on the main thread in onCreate, so the scroll work it posts runs there, after the
	 * current scroll callback returns.
	 */
	Handler mHandler;


	private UserApi userAPI;
	private User mUser;
	private String requestTransactionId = UUID.randomUUID().toString();
	private Tournament mTournament;
	/**
	 * LOAD_NONE means no page request is in flight. LOAD_UP and LOAD_DOWN are set before a paging
	 * request and reset in its callback. The value is also passed to sortAndRemoveExtraPlayers to
	 * choose which end of the list to trim.
	 */
	private static final int LOAD_UP = -1;
	private static final int LOAD_DOWN = 1;
	private static final int LOAD_NONE = 0;
	private int loadingDirection = LOAD_NONE;
	/**
	 * Kept as a field because the countdown's onFinish hides it. It is still null when the timer
	 * starts, since createList assigns it later.
	 */
	private Button playAgainButton;

	public EventScoreboardActivity() {
		mPlayers = new ArrayList<>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_leaderboard);

		mMatch = getIntent().getParcelableExtra(MATCH);
		mUser = LanravoUserPreferences.instance(this).getUser();

		ApiClient c = ApiClient.getInstance(this);
		userAPI = c.user();
		mLayoutMgr = new LinearLayoutManager(this);
		mLayoutMgr.setOrientation(LinearLayoutManager.VERTICAL);

		mRecyclerView = (RecyclerView) findViewById(R.id.custom_items_recycler_view);
		mRecyclerView.setLayoutManager(mLayoutMgr);
		mRecyclerView.setOnScrollListener(getScrollListener());

		mHandler = new Handler();

		// The two player-id anchor arguments are null here, while the paging requests below fill
		// one of them. Failures are only logged, so the screen stays empty.
		userAPI.getMatch(
			"application/json",
			mUser.getId(),
			mMatch.getId(),
			50,
			null,
			null,
			true,
			new Callback<Match>() {
				@Override public void success(Match aMatch, Response aResponse) {
					mMatch = aMatch;
					// The tournament is requested only after the match arrives, so mMatch holds
					// the full match when createList runs.
					ApiClient.getInstance(getApplicationContext()).api().getTournament(mMatch.getTournamentId(), getTournament());
				}

				@Override public void failure(RetrofitError error) {
					Timber.e("Error getting match: " + error);
				}
			});
	}
	@Override
	public void navigateTo(Fragment aFragment)
	{
		FragmentTransaction trans = getSupportFragmentManager()
			.beginTransaction().addToBackStack(null)
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left, R.anim.slide_in_qtr_left, R.anim.slide_out_right);
		trans.replace(R.id.contents_container, aFragment).commit();
	}


	private Callback<Tournament> getTournament()
	{
		return new Callback<Tournament>() {
			@Override
			public void success(Tournament aTour, Response aResponse) {
				createList(aTour, mMatch, mUser);

			}

			@Override
			public void failure(RetrofitError aError) {
				Timber.e("Error getting tournament: " + aError);
			}
		};
	}

	/**
	 * Runs once, after both requests succeed, and wires every view on the screen.
	 */
	private void createList(final Tournament tour, Match match, User aPlayer) {
		mPlayer     = getMyPlayer(mMatch.getPlayers());
		// loadingDirection is still LOAD_NONE here, so this first list is only deduplicated,
		// sorted and checked, never cut to 100.
		mPlayers.addAll(sortAndRemoveExtraPlayers(mUser.getId(), mMatch.getPlayers(), loadingDirection));
		mTournament = tour;
		mUser     	= aPlayer;
		TextView league = (TextView) findViewById(R.id.skz_leaderboard_league);

		TextView endsText = (TextView) findViewById(R.id.skz_leaderboard_ends);
		// Must come after mTournament is assigned above, because launchTimerEndDate reads
		// mTournament's start and end dates.
		launchTimerEndDate(endsText);
		// A running countdown replaces this static end text on each tick.
		if (tour != null && tour.getLiveEvent() != null && tour.getLiveEvent().getEnd() != null) {
			endsText.setText(getString(R.string.skz_leaderboard_ends_little) + tour.getLiveEvent().getEnd());
		}else{
			endsText.setText("");
		}
		AutoResizeTextView prize = (AutoResizeTextView) findViewById(R.id.leader_header_guaranteed);
		String mainPrize = "";
		// A custom prize at position 1 takes precedence. If custom prizes exist but none has
		// position 1, the text stays empty. Otherwise, when regular prizes exist, the Z total is
		// shown if the cash total is exactly 0.0f, and the formatted cash total if not.
		if (tour.getCustomPrizes().size() != 0) {
			for (Tournament.CustomPrize currentCustomPrize : tour.getCustomPrizes()) {
				if (currentCustomPrize.getPosition() == 1) {
					mainPrize = currentCustomPrize.getName();
					break;
				}
			}
		} else if (tour.getPrizes().size() != 0) {
			if (tour.getTotalCashPrize() == 0.0f) {
				mainPrize = getString(R.string.skz_user_balance_spinner_z) + tour.getTotalZPrize();
			} else {
				mainPrize = getString(R.string.skz_leader_winnings_cash_fmt, tour.getTotalCashPrize());
			}
		}
		prize.setText(mainPrize);
		league.setText(match.getName());

		Button 	seeMoreButton = (Button) findViewById(R.id.see_more_button);
		Button spectateButton = (Button) findViewById(R.id.spectate_button);
		seeMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				FragmentManager fm 	= getSupportFragmentManager();
				LiveEventRuleDialog liveEventRuleDialog = LiveEventRuleDialog.newInstance();
				liveEventRuleDialog.setTournament(mTournament);
				liveEventRuleDialog.show(fm, "rules");
			}
		});
		// Spectate is offered only for a live event that has a stream URL.
		if(tour.isLiveEvent()) {
			if (tour.getLiveEvent().getStream_url() == null) {
				spectateButton.setVisibility(View.GONE);
			} else {
				spectateButton.setVisibility(View.VISIBLE);
				spectateButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						Uri address = Uri.parse(tour.getLiveEvent().getStream_url());
						Intent openLink = new Intent(Intent.ACTION_VIEW, address);
						startActivity(openLink);
					}
				});
			}
		}else {
			spectateButton.setVisibility(View.GONE);
		}
		EventScoreboardItemAdapter customItemAdapter = new EventScoreboardItemAdapter(match, mPlayers, mPlayer,tour.getCustomPrizes() , tour.getPrizes(), mUser, true, this);
		mRecyclerView.setAdapter(customItemAdapter);
		Button shareButton =(Button) findViewById(R.id.share_button);
		Button nextButton =(Button) findViewById(R.id.next_button);
		playAgainButton =(Button) findViewById(R.id.play_again_button);
		// Checked only when the live event has a non-empty end date. An end strictly before now
		// hides spectate and play-again. A non-zero entry requirement with too few live entries
		// (e.g. 1 of 3) hides play-again. Otherwise play-again is shown.
		if (tour.getLiveEvent() != null && tour.getLiveEvent().getEnd() != null && tour.getLiveEvent().getEnd().length() > 0) {
			Date endDate = DateUtils.getServerDate(mTournament.getLiveEvent().getEnd());
			Date currentDate = DateUtils.getUtcDatetimeAsDate();
			if (endDate.before(currentDate) && !endDate.equals(currentDate)) {
				spectateButton.setVisibility(View.GONE);
				playAgainButton.setVisibility(View.GONE);
			}
			else if (mTournament.getEntries_required() != 0 && mTournament.isLiveEvent()
					&& mTournament.getLiveEvent().getEntries() < mTournament.getEntries_required()) {
				playAgainButton.setVisibility(View.GONE);
			}else {
				playAgainButton.setVisibility(View.VISIBLE);
			}
		}
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Sharing is a no-op for tournaments without a live event.
				if (mTournament.getLiveEvent() == null) {
					return;
				}
				String shareingText = mTournament.getLiveEvent().getShare_message();
				Intent shareIntent  = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareingText);
				try
				{
					startActivity(Intent.createChooser(shareIntent, getString(R.string.skz_share_title)));
				}
				catch (ActivityNotFoundException aEx)
				{
					Timber.e("Sharing error", aEx);
				}
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				// When launched from leagues, the screen returns CLOSE_SCOREBOARD to its caller instead
				// of simply going back.
				if(getIntent().getExtras().getString( "plow_tag", "").equalsIgnoreCase("plow_leagues") )
				{
					setResult(PLOWFragment.CLOSE_SCOREBOARD);
					finish();
				}else {

					onBackPressed();
				}

			}
		});

		playAgainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				MatchJoinController.promptForPlayAgain(EventScoreboardActivity.this, mTournament, null);
			}
		});

		//scroll to my player
		mLayoutMgr.scrollToPositionWithOffset(mPlayers.indexOf(mPlayer), 50);
	}

	/**
	 * Returns the first player whose user id matches the current user, or null if none does.
	 */
	private Player getMyPlayer(List<Player> aPlayers)
	{
		Player out = null;

		for(final Player player : aPlayers)
		{
			if(player.getUserId().equals(mUser.getId()))
			{
				out = player;
				break;
			}
		}

		return out;
	}
	/**
	 * onScrolled fires repeatedly, but the posted check runs only while loadingDirection is
	 * LOAD_NONE, so at most one page request is in flight. An upward scroll (negative distanceY)
	 * with row 0 visible pages up, anchored on the first player's id. A downward scroll with the
	 * last row visible pages down, anchored on the last player's id.
	 */
	private RecyclerView.OnScrollListener getScrollListener(){
		return new RecyclerView.OnScrollListener(){
			@Override
			public void onScrolled(final RecyclerView recyclerView, final int dx, final int distanceY) {
				mHandler.post(new Runnable(){
					@Override
					public void run()
					{
						if (loadingDirection == LOAD_NONE) {
							if (distanceY < 0 && mLayoutMgr.findFirstVisibleItemPosition() == 0) {
								//query for more players to the top of the list
								loadingDirection = LOAD_UP;
								userAPI.getMatch("application/json",
									mUser.getId(),
									mMatch.getId(),
									50,
									null,
									(mPlayers.size()>0)?mPlayers.get(0).getId(): null,
									null,
									getPlayersCallback());
							} else if (distanceY > 0 && mLayoutMgr.findLastVisibleItemPosition() == mPlayers.size() - 1) {
								//query for more players at the end of the list
								loadingDirection = LOAD_DOWN;
								userAPI.getMatch("application/json",
									mUser.getId(),
									mMatch.getId(),
									50,
									(mPlayers.size()>0)?mPlayers.get(mPlayers.size()-1).getId(): null,
									null,
									null,
									getPlayersCallback());
							}
						}
					}
				});

			}

		};
	}

	/**
	 * Both success and failure reset loadingDirection to LOAD_NONE, which re-enables paging.
	 */
	private Callback<Match> getPlayersCallback(){

		return new LanravoCallback<Match>(EventScoreboardActivity.this){

			@Override
			public void success(Match aData)
			{
				if(loadingDirection == LOAD_UP)
				{
					// The first visible player is captured before the list changes, because
					// inserting and re-sorting shift positions; it is used afterwards to restore
					// the scroll position.
					Player topPlayer = mPlayers.get(mLayoutMgr.findFirstVisibleItemPosition());

					mPlayers.addAll(0, aData.getPlayers());
					// mPlayers is replaced by a new list, so the adapter must be given the new
					// reference through setPlayers.
					mPlayers = sortAndRemoveExtraPlayers(mUser.getId(), mPlayers, loadingDirection);
					EventScoreboardItemAdapter customItemAdapter = (EventScoreboardItemAdapter) mRecyclerView.getAdapter();
					customItemAdapter.setPlayers(mPlayers);
					mRecyclerView.getAdapter().notifyDataSetChanged();
					mLayoutMgr.scrollToPositionWithOffset(mPlayers.indexOf(topPlayer), 0);
				}
				else if(loadingDirection == LOAD_DOWN)
				{
					Player topPlayer = mPlayers.get(mLayoutMgr.findFirstVisibleItemPosition());

					mPlayers.addAll(aData.getPlayers());
					mPlayers = sortAndRemoveExtraPlayers(mUser.getId(), mPlayers, loadingDirection);

					// Paging down builds a fresh adapter from the returned match and swaps it in,
					// instead of notifying the existing one as paging up does.
					EventScoreboardItemAdapter customItemAdapter = new EventScoreboardItemAdapter(aData, mPlayers, mPlayer, mTournament.getCustomPrizes() , mTournament.getPrizes(), mUser, true, EventScoreboardActivity.this);
					customItemAdapter.setPlayers(mPlayers);
					mRecyclerView.swapAdapter(customItemAdapter, true);
					mLayoutMgr.scrollToPositionWithOffset(mPlayers.indexOf(topPlayer), -60);
				}
				loadingDirection = LOAD_NONE;
			}

			@Override
			public void failure(LanravoError aError)
			{
				loadingDirection = LOAD_NONE;
			}
		};
	}

	/**
	 * A LinkedHashSet removes duplicate players by equals/hashCode, keeping the first copy. The
	 * rest are sorted by Player's natural order. Above 100 players, LOAD_UP keeps the first 100
	 * and LOAD_DOWN drops the first 50; 150 players after paging down leaves indices 50 to 149.
	 * LOAD_NONE never trims.
	 */
	private ArrayList<Player> sortAndRemoveExtraPlayers(String currentUserId, List<Player> playerList, int loadingDirection){
		Set<Player> uniquePlayers = new LinkedHashSet<>();
		uniquePlayers.addAll(playerList);
		ArrayList<Player> uniquePlayerList = new ArrayList<>();
		uniquePlayerList.addAll(uniquePlayers);
		Collections.sort(uniquePlayerList);
		if(uniquePlayerList.size() > 100) {
			if (loadingDirection == LOAD_UP) {
				uniquePlayerList = new ArrayList<>(uniquePlayerList.subList(0, 100));
			}else if(loadingDirection == LOAD_DOWN){
				uniquePlayerList =  new ArrayList<>(uniquePlayerList.subList(50, uniquePlayerList.size()));
			}
		}
		// If the current user's row is at either end and its position does not run on from its
		// neighbour (e.g. mine is 7, the next is 40), that row is removed. At most one end is
		// checked and trimmed, top first.
		if (uniquePlayerList.size() > 1) {
			//ensure the player list is correct
			Player topPlayer = uniquePlayerList.get(0);
			Player bottomPlayer = uniquePlayerList.get(uniquePlayerList.size() -1);
			if(topPlayer.getUserId().equals(currentUserId)
					&& topPlayer.getPosition() + 1 != uniquePlayerList.get(1).getPosition()){//check the top player for consistency
				uniquePlayerList.remove(0);
			}
			else if(bottomPlayer.getUserId().equals(currentUserId)
					&& bottomPlayer.getPosition() - 1 != uniquePlayerList.get(uniquePlayerList.size() - 2).getPosition()){//check the bottom player for consistency
				uniquePlayerList.remove(uniquePlayerList.size() - 1);
			}
		}
		return uniquePlayerList;
	}

	/**
	 * Calls finish() after the default back handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Cancelled so no ticks reach the views of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (liveEventCountDownTimer != null) {
			liveEventCountDownTimer.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Uses the tournament's own start and end dates. Once the tournament has started, it counts
	 * down end minus now in one-second steps; a past end gives a non-positive duration, which
	 * CountDownTimer finishes at once. Before the start, the text is hidden.
	 */
	private void launchTimerEndDate(final TextView endsDate){
		Date startDate = DateUtils.getServerDate(mTournament.getStart());
		Date endDate = DateUtils.getServerDate(mTournament.getEnd());
		Date currentDate = DateUtils.getUtcDatetimeAsDate();
		if(!startDate.after(currentDate)) {
			liveEventCountDownTimer = new CountDownTimer(endDate.getTime() - currentDate.getTime(), 1000) {

				public void onTick(long millisUntilFinished) {
					// The hours are not wrapped at 24. For example, 3,723,000 ms becomes 1 hour,
					// 62 − 60 = 2 minutes and 3723 − 3720 = 3 seconds, shown as "01:02:03".
					String tick = String.format("%02d:%02d:%02d",
							TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
							TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
							TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
					endsDate.setText(getString(R.string.skz_tournament_ends_in, tick));
				}

				public void onFinish() {
					endsDate.setText(getString(R.string.skz_no_time_left));
					endsDate.setVisibility(View.GONE);
					if (playAgainButton != null) {
						playAgainButton.setVisibility(View.GONE);
					}
				}
			};
			liveEventCountDownTimer.start();
		}else{
			endsDate.setVisibility(View.GONE);
		}
	}
}
