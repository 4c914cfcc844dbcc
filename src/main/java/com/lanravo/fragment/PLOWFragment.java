/*
 * Shows the result screen for one finished, pending or cancelled match that is passed in as a
 * Parcelable argument. onCreate resolves the signed-in user, that user's player and a cached or
 * freshly fetched friend invitation for sharing. onCreateView then reuses the most recent
 * tournament from LanravoContext, or fetches the match's tournament, before setupPlayAgain and
 * setupUI fill in the result header, player rows, replay and share buttons and entry fee. While
 * any player row shows a player still playing, a background HandlerThread polls the match every 2
 * seconds and swaps in a fresh instance once it is completed. onPause stops that polling and the
 * live-event countdown, and the host activity must implement onChangeFragmentsListener.
 */
package com.lanravo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.EventScoreboardActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.util.DateUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.FontManager;
import com.lanravo.util.MatchJoinController;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.UserUtils;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * The fragment responsible for displaying all of the information of the player
 * on case the player wins, loses or was tied in a match.
 *
 * @see com.lanravo.fragment
 */
@SuppressWarnings("deprecation")
public class PLOWFragment extends Fragment {

	/**
	 * A random transaction id generated for this fragment.
	 */
	private String requestTransactionId = UUID.randomUUID().toString();
	/**
	 * The current match played.
	 */
	private Match mMatch;
	/**
	 * The player of the current user.
	 */
	private Player mMyPlayer;
	/**
	 * The player of the current user.
	 */
	private Player mUserAsPlayer;
	/**
	 * The user object.
	 */
	private User mUser;
	/**
	 * The users profile
	 */
	private UserProfile mUserProfile;
	/**
	 * A preference object.
	 */
	private LanravoUserPreferences mPrefs;
	/**
	 * The preference object used to persist data during the running process of the application.
	 */
	private LanravoPreferences prefGlobal;
	/**
	 * The title for a completed match.
	 */
	private FontTextView mTitle;
	/**
	 * The description for a completed match.
	 */
	private FontTextView mDescription;
	/**
	 * The winnings for a completed match.
	 */
	private FontTextView mWinnings;
	/**
	 * The prizes group for a completed match.
	 */
	private LinearLayout mPrizesGroup;
	/**
	 * The ticketz prize text view for a completed match.
	 */
	private FontTextView ticketzPrize;
	/**
	 * The PLOW group of the fragment.
	 */
	private ViewGroup plowGroup;
	/**
	 * The winnings group of the fragment.
	 */
	private LinearLayout winningsGroup;
	/**
	 * The ticketz group of the fragment.
	 */
	private LinearLayout ticketzGroup;
	/**
	 * The prizes divider of the fragment.
	 */
	private ImageView prizesDivider;
	/**
	 * The winnings icon.
	 */
	private ImageView winningsIcon;
	/**
	 * The api of the user.
	 */
	private UserApi userAPI;
	/**
	 * The winner group of the fragment.
	 */
	private LinearLayout winnerGroup;
	/**
	 * The root view of the fragment.
	 */
	private View mRootView;
	/**
	 * The replay button of the fragment.
	 */
	private Button replayButton;
	/**
	 * The share button of the fragment.
	 */
	private Button shareButton;
	/**
	 * The list of players that participated in a match.
	 */
	private LinearLayout mPlayerList;
	/**
	 * The information match id text view.
	 */
	private FontTextView infoMatchId;
	/**
	 * The information match title text view.
	 */
	private FontTextView infoMatchTitle;
	/**
	 * The information match date text view.
	 */
	private FontTextView infoMatchDate;
	/**
	 * The information entry fee text view.
	 */
	private FontTextView infoEntryFee;
	/**
	 * The information entry fee cost text view.
	 */
	private FontTextView infoEntryFeeCost;
	/**
	 * The handler of the fragment.
	 */
	private Handler handler = new Handler();
	/**
	 * The background handler of the fragment.
	 */
	private Handler mBackgroundHandler = null;
	/**
	 * The task that polls the match until it is completed.
	 */
	private Runnable checkDone;
	/**
	 * The current tournament of the fragment.
	 */
	private Tournament mCurrentTournament;
	/**
	 * The play again button of the fragment.
	 */
	private Button mPlayAgain;
	/**
	 * The next button of the fragment.
	 */
	private Button mNext;
	/**
	 * The event name text view of the fragment.
	 */
	private FontTextView mEventName;
	/**
	 * The place image of the fragment.
	 */
	private ImageView mPlace;
	/**
	 * The remaining time of the event.
	 */
	private FontTextView mEventRemainingTime;
	/**
	 * The count down timer of the event.
	 */
	private CountDownTimer mLiveEventCountDownTimer;
	/**
	 * The live event entries.
	 */
	private TextView liveEventEntries;
	/**
	 * The friend invitation used for sharing.
	 */
	private FriendInvitation friendInvitation;
	/**
	 * The PLOW fragment tag for match.
	 */
	public final static String PLOW_TAG = "plow_tag";
	/**
	 * The PLOW fragment value for leagues.
	 */
	public final static String PLOW_VALUE = "plow_leagues";



	/**
	 * Stores the match under the "match" key that onCreate reads back, so the fragment must be
	 * created through this factory for getArguments to be non-null.
	 */
	public static PLOWFragment newInstance(Match next) {
		PLOWFragment frag = new PLOWFragment();
		Bundle args = new Bundle();
		args.putParcelable("match", next);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Called from the tournament fetch callback in onCreateView; a value set before onCreateView
	 * runs is overwritten there by the LanravoContext lookup.
	 */
	public void setCurrentTournament(Tournament currentTournament) {
		mCurrentTournament = currentTournament;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity is kept as the listener that the replay button calls; a host that does
		// not implement the interface fails here with a ClassCastException.
		try {
			changeFragmentsListener = (onChangeFragmentsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The match must be present, since the very next steps read its players through
		// getPlayerByUser.
		mMatch = getArguments().getParcelable("match");
		mPrefs = LanravoUserPreferences.instance(getActivity());
		prefGlobal = LanravoPreferences.instance(getActivity());
		mUser = mPrefs.getUser();
		// mMyPlayer comes from Match.getPlayerByUser, while mUserAsPlayer is found separately by
		// this class's own getPlayerByUser loop in setupUI; the screen reads both.
		mMyPlayer = mMatch.getPlayerByUser(mUser);
		ApiClient apiClient = ApiClient.getInstance(getActivity());
		userAPI = apiClient.user();

		// The invitation is cached in LanravoPreferences, so only the first result screen without
		// a cached copy shows a modal progress dialog and makes the request; the callback
		// dismisses that dialog on both success and failure.
		if (prefGlobal.getFriendInvitation() == null) {
			ProgressModalDialog.show(getFragmentManager());
			userAPI.getFriendInvitation(mUser.getId(), getFriendInviteCallback());
		} else {
			friendInvitation = prefGlobal.getFriendInvitation();
		}
	}

	private void setupInfoAboutMatch() {
		Date dateFrom;
		// A finished match shows its finish time; an unfinished one shows the current UTC time
		// instead.
		if (mMatch.getFinishedAt() != null) {
			dateFrom = mMatch.getFinishedAt();
		} else {
			dateFrom = DateUtils.getUtcDatetimeAsDate();
		}

		// The format strings are HTML, so Html.fromHtml renders their markup after the value is
		// substituted in.
		infoMatchDate.setText(Html.fromHtml(String.format(getString(R.string.skz_plow_info_date_format), DateUtils.toCurrentSystemDateFormat(getActivity(), dateFrom))));
		infoMatchId.setText(Html.fromHtml(String.format(getString(R.string.skz_plow_info_id_format), mMatch.getId())));
		infoMatchTitle.setText(Html.fromHtml(String.format(getString(R.string.skz_plow_info_id_title_format), mMatch.getName())));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		super.onCreateView(inflater, container, savedState);
		// Inflated with no parent; the fragment manager attaches the returned root view.
		mRootView = inflater.inflate(R.layout.fragment_plow, null);
		mTitle = ViewUtils.byId(mRootView, R.id.header);
		mPlayerList = ViewUtils.byId(mRootView, R.id.player_group);

		// Info
		infoMatchDate = ViewUtils.byId(mRootView, R.id.info_date);
		infoMatchId = ViewUtils.byId(mRootView, R.id.info_id);
		infoMatchTitle = ViewUtils.byId(mRootView, R.id.info_title);

		// Buttons
		mPlayAgain = ViewUtils.byId(mRootView, R.id.plow_btn_play_again);
		mNext = ViewUtils.byId(mRootView, R.id.plow_btn_next);
		shareButton = ViewUtils.byId(mRootView, R.id.shareReplayButton);

		// Entry Fee
		infoEntryFee = ViewUtils.byId(mRootView, R.id.info_entry_fee);
		infoEntryFeeCost = ViewUtils.byId(mRootView, R.id.info_entry_fee_cost);

		mPlayAgain.setOnClickListener(playAgainListener);
		mNext.setOnClickListener(mNextListener);

		plowGroup = ViewUtils.byId(mRootView, R.id.plow_group);

		// The cached tournament is reused only when its id matches this match's tournament id;
		// otherwise it is fetched, and the play-again state and result UI are set up only when
		// that fetch succeeds, while a failure is just logged.
		mCurrentTournament = LanravoContext.getMostRecentTournament();

		if (mCurrentTournament != null && mCurrentTournament.getId().equals(mMatch.getTournamentId())) {
			setupPlayAgain();
			setupUI();
		} else {
			// We need to retrieve the tournament and update the UI
			ApiClient.getInstance(getActivity()).api().getTournament(mMatch.getTournamentId(), new LanravoCallback<Tournament>(getActivity()) {
				@Override
				public void success(Tournament tournament) {
					setCurrentTournament(tournament);
					setupPlayAgain();
					setupUI();
				}

				@Override
				public void failure(LanravoError error) {
					Timber.e("Get Tournament error", error);
				}
			});
		}

		// Runs right away whichever branch was taken, because it reads only match data and needs
		// no tournament.
		setupInfoAboutMatch();
		return mRootView;
	}

	private void setupPlayAgain() {
		// Check to determine if play again button should be available
		int maxNumber = prefGlobal.getMaxPlayAgainNumber(mCurrentTournament.isZ());
		int currentNumber = prefGlobal.getPlayAgainNumber(mCurrentTournament.isZ());

		// The button is hidden once the count reaches the maximum, for a rematch that can no
		// longer be challenged, or for a live event whose entries leave less than one more
		// required entry after this one; for example with 5 entries and 3 required, 5 - 3 = 2 is
		// below 3 and the button hides, while 6 entries gives 3 and keeps it.
		if (currentNumber < maxNumber) {
			mNext.setOnClickListener(mNextListener);
			mPlayAgain.setText(R.string.skz_play_again);
			if (!mMatch.canChallengeRematch()
					&& mMatch.isRematch()) {
				mPlayAgain.setVisibility(View.GONE);
			} else if (mCurrentTournament.getEntries_required() != 0
					&& mCurrentTournament.isLiveEvent()
					&& (mCurrentTournament.getLiveEvent().getEntries() - mCurrentTournament.getEntries_required()) < mCurrentTournament.getEntries_required()) {
				mPlayAgain.setVisibility(View.GONE);
			}
		} else {
			mPlayAgain.setVisibility(View.GONE);
		}
	}

	private void vibrate() {
		// device vibrate
		DeviceUtils deviceUlils = new DeviceUtils(getActivity().getApplicationContext());
		deviceUlils.vibrateThreeTimes();
	}

	private void getPlayerByUser() {
		// Keeps the last player whose user id matches; with no match mUserAsPlayer keeps its
		// previous value.
		for (Player player : mMatch.getPlayers()) {
			if (player.getUserId().equals(mUser.getId())) {
				mUserAsPlayer = player;
			}
		}
	}

	/**
	 * Gets the opponent of the current user and returns its data if found
	 *
	 * @return The player if found, null otherwise.
	 */
	public Player getOpponent() {
		// Returns the first player not owned by the current user, so in a match with more than two
		// players only that first one counts; it is null when there is no user or every player
		// belongs to the user.
		if (mUser != null) {
			for (Player player : mMatch.getPlayers()) {
				if (!player.getUserId().equals(mUser.getId())) {
					return player;
				}
			}
		}

		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A timer exists only once the live-event UI has started one; onPause cancels it, so a new
		// timer is made here that recomputes the remaining time from the current clock.
		if (mLiveEventCountDownTimer != null) {
			mLiveEventCountDownTimer.cancel();
			startNewCountDownTimer();
		}
	}

	/**
	 * Implemented by the host activity; showReplays is called when the replay button is tapped.
	 */
	public interface onChangeFragmentsListener {
		void showReplays();
	}

	onChangeFragmentsListener changeFragmentsListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		UserApi userApi = ApiClient.getInstance(getActivity()).user();
		// The profile is fetched each time the activity is created and stored by
		// getUserProfileCallback into mUserProfile.
		userApi.getUserProfile(mUser.getId(), getUserProfileCallback());
	}

	/**
	 * Result codes that child activities return to close screens; CLOSE_SCOREBOARD is also the
	 * request code used to open the event scoreboard.
	 */
	public static final int CLOSE_SCOREBOARD = 3812;
	public static final int CLOSE_PLOW = 3813;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes finish the host activity, and CLOSE_SCOREBOARD also opens HomeActivity; any
		// other result goes to the default handling.
		if (resultCode == CLOSE_SCOREBOARD || resultCode == CLOSE_PLOW) {
			getActivity().finish();
			if (resultCode == CLOSE_SCOREBOARD) {
				startActivity(new Intent(getActivity().getApplicationContext(), HomeActivity.class));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * On success the profile is kept in mUserProfile; a failure is only logged.
	 */
	private Callback<UserProfile> getUserProfileCallback() {
		return new LanravoCallback<UserProfile>(getActivity()) {
			@Override
			public void success(UserProfile userProfile) {
				mUserProfile = userProfile;
			}

			@Override
			public void failure(LanravoError error) {
				Timber.e("Get User Profile error", error);
			}
		};
	}


	/**
	 * True only for a "COMPLETED" match whose players all share the first player's position;
	 * positions 1 and 1 give true, 1 and 2 give false, an empty list gives false and a single
	 * player counts as tied with itself.
	 */
	public boolean isTied() {
		boolean tied = false;

		if ("COMPLETED".equals(mMatch.getCategory())) {
			List<Player> players = mMatch.getPlayers();
			int personalPosition;

			if (players.size() == 0) {
				return false;
			} else {
				/**
				 * Get the position of the first player to use as a base
				 */
				personalPosition = players.get(0).getPosition();
			}

			for (Player player : players) {
				if (player.getPosition() != personalPosition) {
					return false;
				}
			}
			tied = true;
		}

		return tied;
	}

	/**
	 * Sorts the match's own player list in place and appends rows to mPlayerList: a single row for
	 * the user's player in a live event, otherwise one row per player plus an optional searching
	 * row, and finally the share and replay row; an empty player list adds nothing at all.
	 */
	public void setupPlayers() {
		List<Player> players = mMatch.getPlayers();

		int count = players.size();

		if (count != 0) {
			sortPlaysByPosition(players);

			View view;
			int layout;

			if (mCurrentTournament.isLiveEvent()) {
				layout = R.layout.plow_player_live_event;
				view = LayoutInflater.from(getActivity()).inflate(layout, mPlayerList, false);
				// Uses mUserAsPlayer, so getPlayerByUser must already have run, as setupUI
				// ensures.
				setupLiveEventView(mUserAsPlayer, view);
				mPlayerList.addView(view);
			} else {
				for (Player player : players) {
					layout = R.layout.plow_player;
					view = LayoutInflater.from(getActivity()).inflate(layout, mPlayerList, false);
					// The current user's row gets the highlight background so it stands out among
					// the sorted rows.
					if (player.getUserId().equals(mUser.getId())) {
						ViewUtils.byId(view, R.id.background).setBackgroundResource(R.drawable.inner_content_highlight);
					}
					setupPlayerView(player, view);
					mPlayerList.addView(view);
				}
				/**
				 * Display searching
				 */
				if (players.size() < mCurrentTournament.getMaxPlayers()) {
					layout = R.layout.plow_player_searching;
					view = LayoutInflater.from(getActivity()).inflate(layout, mPlayerList, false);
					mPlayerList.addView(view);
				}
			}

			// Create Share Replay Buttons
			layout = R.layout.plow_share_replay;
			view = LayoutInflater.from(getActivity()).inflate(layout, mPlayerList, false);
			// These buttons come from the newly appended row, so shareButton now points here
			// instead of the view found in onCreateView, and setupUI wires these instances.
			shareButton = ViewUtils.byId(view, R.id.shareReplayButton);
			replayButton = ViewUtils.byId(view, R.id.watchReplayButton);
			mPlayerList.addView(view);
		}
	}

	public void setupLiveEventView(Player player, View view) {
		// Hide winnings group
		if (winningsGroup != null) {
			winningsGroup.setVisibility(View.GONE);
		}

		// Load avatar
		Picasso.with(view.getContext())
				.load(player.getAvailableThumbnailUrl())
				.into((ImageView) ViewUtils.byId(view, R.id.skz_plow_live_avatar));

		TextView name = ViewUtils.byId(view, R.id.skz_plow_live_name);
		TextView yourScore = ViewUtils.byId(view, R.id.skz_plow_live_your_score);
		TextView bestScore = ViewUtils.byId(view, R.id.skz_plow_live_best_score);

		// Load flag
		Picasso.with(view.getContext())
				.load(player.getFlagUrl())
				.error(R.drawable.ic_flag_unknown)
				.into((ImageView) ViewUtils.byId(view, R.id.skz_plow_live_flag));

		// Load entries count
		View liveEventEntriesFrame = ViewUtils.byId(view, R.id.skz_plow_live_entries_frame);
		liveEventEntries = ViewUtils.byId(view, R.id.skz_plow_live_entries_count);
		// The entries counter is shown only when the live event has at least one ticket offer;
		// otherwise liveEventEntries is set to null so that setupUI skips its later update.
		if (mCurrentTournament != null
				&& mCurrentTournament.getLiveEvent() != null
				&& mCurrentTournament.getLiveEvent().getTicket_offers() != null
				&& mCurrentTournament.getLiveEvent().getTicket_offers().size() > 0) {
			liveEventEntriesFrame.setVisibility(View.VISIBLE);
			// This raw count is replaced moments later in setupUI by entries minus entries
			// required, so 7 entries with 2 required end up showing 5.
			liveEventEntries.setText(String.valueOf(mCurrentTournament.getLiveEvent().getEntries()));
		} else {
			liveEventEntriesFrame.setVisibility(View.GONE);
			liveEventEntries = null;
		}

		// The name
		name.setText(player.getName());

		// The score
		DecimalFormat precision = new DecimalFormat(getString(R.string.skz_score_decimal_format));
		yourScore.setText(precision.format(player.getScore()));
		bestScore.setText(precision.format(player.getBestScore()));

		// Check for aborted state
		if (player.getState().equals(getString(R.string.skz_state_aborted))) {
			yourScore.setText(getString(R.string.skz_state_aborted));
		}
	}

	/**
	 * Status text is chosen in order: aborted, then still playing, which also starts polling, then
	 * challenged for a pending rematch player, and last the medal for a completed match when the
	 * position is above 0.
	 */
	public void setupPlayerView(Player player, View view) {
		// Load avatar
		Picasso.with(view.getContext())
				.load(player.getAvatarUrl())
				.into((ImageView) ViewUtils.byId(view, R.id.avatar));

		// Load flag
		Picasso.with(view.getContext())
				.load(player.getFlagUrl())
				.error(R.drawable.ic_flag_unknown)
				.into((ImageView) ViewUtils.byId(view, R.id.skz_plow_player_flag));

		TextView name = ViewUtils.byId(view, R.id.name);
		TextView score = ViewUtils.byId(view, R.id.score);
		View tauntBar = ViewUtils.byId(view, R.id.skz_plow_taunt_bar);
		// The name
		name.setText(player.getName());

		// The score
		DecimalFormat precision = new DecimalFormat("#,##0.##");
		score.setText(precision.format(player.getScore()));

		// Check for aborted state
		if (player.isAborted()) {
			score.setText(getString(R.string.skz_state_aborted));
			// Check for playing state
		} else if (player.isStarted()) {
			score.setText(getString(R.string.skz_match_stream_playing_now));

			UserApi userApi = ApiClient.getInstance(view.getContext()).user();
			// Each playing player creates a new runnable that replaces checkDone, so the delayed
			// reposts always use the latest one.
			checkDone = getCheckDone(userApi, mMatch.getId());
			// The background thread is created lazily once and shared by all rows; onPause quits
			// its looper and clears the handler, and the next playing row makes a new one.
			if (mBackgroundHandler == null) {
				HandlerThread t = new HandlerThread("PLOW");
				t.start();
				mBackgroundHandler = new Handler(t.getLooper());
			}
			mBackgroundHandler.post(checkDone);
		} else if (player.isPending() && mMatch.isRematch()) {
			score.setText(getString(R.string.skz_state_challenged));
		} else if (mMatch.isCompleted()) {
			// Check if there was a winner
			if (player.getPosition() > 0) {
				/**
				 * Match result is not viewed yet so mark it.
				 */
				MatchManager mManager = new MatchManager(HomeActivity.getHomeActivity());
				mManager.markAsSeen(Arrays.asList(mMatch));
				// Positions 1 to 4 map to medal drawables; any higher position leaves the value at
				// -1.
				int image = -1;
				switch (player.getPosition()) {
					case 1:
						image = R.drawable.ic_medal_1st_place_avatar;
						// Only the first-place player's taunt bar can appear, and only when the
						// shoutout is non-empty.
						if (player.getShoutout() != null) {
							if (player.getShoutout().length() > 0) {
								TextView taunt = ViewUtils.byId(view, R.id.skz_plow_taunt_text);
								taunt.setText(player.getShoutout());
								tauntBar.setVisibility(View.VISIBLE);
							}
						}

						break;
					case 2:
						image = R.drawable.ic_medal_2nd_place_avatar;
						break;
					case 3:
						image = R.drawable.ic_medal_3rd_place_avatar;
						break;
					case 4:
						image = R.drawable.ic_medal_4th_place_avatar;
						break;
				}
				Picasso.with(view.getContext())
						.load(image)
						.into((ImageView) ViewUtils.byId(view, R.id.medal));
			}
		}
	}

	/**
	 * Each run fetches the match; when it is completed, this fragment is popped and a new instance
	 * built from the fresh match is pushed, otherwise checkDone is reposted after 2000 ms. A
	 * failed request is only logged and nothing is reposted, so polling stops there.
	 */
	private Runnable getCheckDone(final UserApi userApi, final String matchId) {
		return new Runnable() {
			@Override
			public void run() {
				userApi.getMatch(mUser.getId(), matchId, new Callback<Match>() {
					@Override
					public void success(final Match match, Response response) {
						// The result is applied on the UI thread and only while the fragment is
						// still attached to an activity.
						if (match.isCompleted()) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Popping first and then replacing keeps a single result
										// screen on the back stack while the refreshed one is
										// shown.
										getFragmentManager().popBackStack();
										setFragment(PLOWFragment.newInstance(match));
									}
								});
							}
						} else if (mBackgroundHandler != null) {
							// Polling stops once the background handler was released in onPause
							mBackgroundHandler.postDelayed(checkDone, 2000);
						}
					}

					@Override
					public void failure(RetrofitError e) {
						Timber.e(e, "Could not get match");
					}
				});
			}
		};
	}

	/**
	 * Requires the host layout to have R.id.contents_container; the transaction is added to the
	 * back stack under "plow".
	 */
	private void setFragment(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(R.id.contents_container, fragment).addToBackStack("plow").commit();
	}

	/**
	 * This method sets the user interface for a live event.
	 */
	private void setupLiveEventUI() {

		// The live-event layout is appended into plowGroup, so the lookups through mRootView below
		// find views inside it.
		View matchResult = LayoutInflater.from(getActivity()).inflate(R.layout.plow_match_result_live_event, plowGroup, false);
		plowGroup.addView(matchResult);

		mEventName = ViewUtils.byId(mRootView, R.id.event_name);
		mEventRemainingTime = ViewUtils.byId(mRootView, R.id.remaining_time);
		mPlace = ViewUtils.byId(mRootView, R.id.place_icon);

		// isLiveEvent was checked by the caller, and this code reads getLiveEvent directly,
		// relying on it being set.
		mEventName.setText(mCurrentTournament.getLiveEvent().getName());

		// Start the count down timer
		startNewCountDownTimer();
	}

	/**
	 * Starts count down timer for live events
	 */
	private void startNewCountDownTimer() {
		Timber.d("Start new Count Down Timer");
		// The duration is the event end minus now; for example 90,061,000 ms left is 1 day, 1
		// hour, 1 minute and 1 second and shows as "01:01:01:01", updated every 1000 ms.
		long nowMillis = new Date().getTime();
		long endMillis = mCurrentTournament.getLiveEvent().getEndDate().getTime();
		mLiveEventCountDownTimer = new CountDownTimer(endMillis - nowMillis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Each field subtracts the whole part of the next larger unit, which keeps hours
				// within 0 to 23 and minutes and seconds within 0 to 59.
				String timeStr = String.format("%02d:%02d:%02d:%02d",
						TimeUnit.MILLISECONDS.toDays(millisUntilFinished),
						TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)),
						TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
						TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
				);

				mEventRemainingTime.setText(timeStr);
			}

			@Override
			public void onFinish() {
				// getString needs an attached fragment, so the final text is set only while an
				// activity is present.
				if (getActivity() != null) {
					mEventRemainingTime.setText(getString(R.string.skz_no_time_left));
				}
			}
		};

		mLiveEventCountDownTimer.start();
	}

	/**
	 * This method sets the user interface of the match
	 */
	private void setupMatchResultUI() {
		// Check for a tie or winner

		View matchResult = LayoutInflater.from(getActivity()).inflate(R.layout.plow_match_result, plowGroup, false);
		plowGroup.addView(matchResult);

		winningsGroup = ViewUtils.byId(mRootView, R.id.winnings_group);
		winnerGroup = ViewUtils.byId(mRootView, R.id.winner_group);
		ticketzGroup = ViewUtils.byId(mRootView, R.id.ticketzGroup);
		ticketzPrize = ViewUtils.byId(mRootView, R.id.ticketz_prize);
		prizesDivider = ViewUtils.byId(mRootView, R.id.prizes_divider);
		mPrizesGroup = ViewUtils.byId(mRootView, R.id.prizes_group);
		mPlace = ViewUtils.byId(mRootView, R.id.place_icon);
		mDescription = ViewUtils.byId(mRootView, R.id.winnings_description);
		mWinnings = ViewUtils.byId(mRootView, R.id.winnings);
		winningsIcon = ViewUtils.byId(mRootView, R.id.winnings_icon);
		// PENDING hides the ticketz row and divider and shows the potential first prize, CANCELED
		// hides the winner group and header and shows the cancelled text, and every other category
		// shows the placed or tied text and the actual winnings.
		switch (mMatch.getCategory()) {
			case "PENDING":
				ticketzGroup.setVisibility(View.GONE);
				prizesDivider.setVisibility(View.GONE);
				setupUIPotentialWinnings();
				break;
			case "CANCELED":
				winnerGroup.setVisibility(View.GONE);
				mTitle.setVisibility(View.GONE);
				mDescription.setText(R.string.skz_you_cancelled);
				break;
			default:
				// The tie here comes from the user's own player flag isTie, not from isTied, which
				// compares all players' positions.
				if (!mUserAsPlayer.isTie()) {
					mDescription.setVisibility(View.INVISIBLE);
					mTitle.setText(R.string.skz_you_placed);
				} else {
					mTitle.setVisibility(View.GONE);
					mDescription.setText(R.string.skz_you_tied);
				}

				setupWinnings();
				break;
		}
	}

	/**
	 * This method initializes the user interface for the specific tournament being played.
	 * It takes into account if it is a live event or a normal tournament.
	 */
	private void setupUI() {
		// Must come first, because the result layouts, setupWinnings and setupPlayers all read
		// mUserAsPlayer.
		getPlayerByUser();

		// Check if this is a live event PLOW screen or a regular PLOW screen
		if (mCurrentTournament.isLiveEvent()) {
			setupLiveEventUI();
		} else {
			setupMatchResultUI();
		}

		// mPlace is bound by whichever result layout was just added, so this has to follow that
		// setup.
		mPlace.setImageResource(getImageForMatch());
		setupPlayers();

		Player opponentPlayer = getOpponent();
		/**
		 * Replay buttons.
		 */
		if (!(opponentPlayer == null)) {
			Timber.d("MY REPLAY URL = " + mMyPlayer.getReplayUrl() + "\nOPPONENT REPLAY URL = " + opponentPlayer.getReplayUrl());
			if (mMyPlayer.getReplayUrl() != null && opponentPlayer.getReplayUrl() != null) {
				replayButton.setVisibility(View.VISIBLE);
				replayButton.setOnClickListener(replayListener);
				shareButton.setVisibility(View.VISIBLE);
				shareButton.setOnClickListener(shareListener);
			} else {
				replayButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.VISIBLE);
				shareButton.setOnClickListener(shareListener);
			}
		} else {
			replayButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
		}


		// Shows the entries left after those this tournament requires, only when
		// setupLiveEventView kept the counter view.
		if (mCurrentTournament != null && mCurrentTournament.getLiveEvent() != null) {
			if (liveEventEntries != null) {
				liveEventEntries.setText(String.valueOf(mCurrentTournament.getLiveEvent().getEntries() - mCurrentTournament.getEntries_required()));
			}
		}

		setupTournamentFee();
	}

	/**
	 * This method resizes the winner group for non portrait screen devices.
	 */
	private void reSizeWinnerGrop() {
		// Only in landscape does the winner group fill its parent and center its content.
		if (!ViewUtils.isPortrait(getActivity())) {
			// Change the winner group resize
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			winnerGroup.setLayoutParams(layoutParams);
			winnerGroup.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Sets up the UI for the potential winnings the user could get.
	 */
	private void setupUIPotentialWinnings() {
		// resize the winner group
		reSizeWinnerGrop();

		// Potential winnings are the prize at index 0 of the tournament's prize list, shown as
		// formatted cash or as a Z amount with its icon; the Z path also requests an ad.
		if (mCurrentTournament.isCash()) {
			winningsIcon.setVisibility(View.GONE);
			mWinnings.setText(getString(R.string.skz_tournament_cash_prize_double, mCurrentTournament.getPrizes().get(0).getCashPrize()));
			mWinnings.setGradient(R.array.cash_gradient_colors);
			mWinnings.setStrokeColor(R.color.cash_stroke_color);
		} else {
			winningsIcon.setVisibility(View.VISIBLE);
			mWinnings.setText(String.valueOf(mCurrentTournament.getPrizes().get(0).getZPrize()));
			mWinnings.setGradient(R.array.z_gradient_colors);
			mWinnings.setStrokeColor(R.color.z_top);

			//When fragment is Z, the user can see Mopub ad.
			displayAd();
		}
	}

	/**
	 * This method initializes the advertisement on the screen.
	 */
	private void displayAd() {
		// On the very first launch this only clears the flag, so the first ad-eligible result
		// screen shows no ad and later ones request an interstitial keyed by the match id.
		if (!LanravoUserPreferences.instance(getActivity()).isFirstLaunch()) {
			AdProviderMoPub.displayAd(getActivity(), mMatch.getId(), AdProviderMoPub.INTERSTITIAL, new MopubEventsDelegate());
		} else {
			LanravoUserPreferences.instance(getActivity()).setFirstLaunch(false);
		}
	}

	/**
	 * This method sets the user interface for the tournament entry fee.
	 */
	private void setupTournamentFee() {
		// The fee label is HTML; cash tournaments format the cash fee, and others format the Z fee
		// and then pass it through FontManager to replace the Z text with its symbol.
		infoEntryFee.setText(Html.fromHtml(getString(R.string.skz_plow_fee)));
		if (mCurrentTournament.isCash()) {
			infoEntryFeeCost.setText(getString(R.string.skz_plow_fee_cash_fmt, mCurrentTournament.getCashFee()));
		} else {
			infoEntryFeeCost.setText(FontManager.instance(getActivity()).changeZStringToZSymbol(getString(R.string.skz_plow_fee_z_fmt, mCurrentTournament.getZFee())));
		}
	}

	/**
	 * This method sets the user interface for when the user won or lost.
	 */
	@SuppressLint("ResourceAsColor")
	public void setupWinnings() {
		boolean showTicketz = false;
		if (mMyPlayer.getTicketzPrize() > 0) {
			showTicketz = true;
		}

		// For Z and cash tournaments a win or tie shows the prize and ticketz and vibrates, while
		// a loss hides the winner group and divider but still shows the ticketz; only the Z branch
		// requests an ad, and any other kind shows just the ticketz prize of mMyPlayer in the
		// winnings text.
		if (mCurrentTournament.isZ()) {
			if (mUserAsPlayer.isWinner() || mUserAsPlayer.isTie()) {
				winningsIcon.setVisibility(View.VISIBLE);
				mWinnings.setText(String.valueOf(mUserAsPlayer.getZPrize()));
				mWinnings.setGradient(R.array.z_gradient_colors);
				mWinnings.setStrokeColor(R.color.z_top);
				ticketzPrize.setText(String.valueOf(mUserAsPlayer.getTicketzPrize()));
				vibrate();
			} else {
				winnerGroup.setVisibility(View.GONE);
				prizesDivider.setVisibility(View.GONE);
				ticketzPrize.setText(String.valueOf(mUserAsPlayer.getTicketzPrize()));
			}

			//When fragment is Z, the user can see Mopub ad.
			displayAd();
		} else if (mCurrentTournament.isCash()) {
			if (mUserAsPlayer.isWinner() || mUserAsPlayer.isTie()) {
				winningsIcon.setVisibility(View.GONE);
				mWinnings.setText(getString(R.string.skz_tournament_cash_prize_double, mUserAsPlayer.getCashPrize()));
				mWinnings.setGradient(R.array.cash_gradient_colors);
				mWinnings.setStrokeColor(R.color.cash_stroke_color);
				ticketzPrize.setText(String.valueOf(mUserAsPlayer.getTicketzPrize()));
				vibrate();
			} else {
				winnerGroup.setVisibility(View.GONE);
				prizesDivider.setVisibility(View.GONE);
				ticketzPrize.setText(String.valueOf(mUserAsPlayer.getTicketzPrize()));
			}
		} else {
			mWinnings.setText(String.valueOf(mMyPlayer.getTicketzPrize()));
		}
	}

	/**
	 * Decides which image to display based on if there was a tie, win, loss or if there was an error.
	 *
	 * @return the image type.
	 */
	public int getImageForMatch() {
		int image;
		// A missing category is treated the same as "PENDING".
		if (mMatch.getCategory() == null) {
			image = R.drawable.ic_medal_pending_lrg;
		} else {
			switch (mMatch.getCategory()) {
				case "PENDING":
					image = R.drawable.ic_medal_pending_lrg;
					break;
				case "CANCELED":
					image = R.drawable.ic_medal_cancelled_lrg;
					break;
				default:
					/*
					 * Check for tie
					 */
					if (isTied()) {
						image = R.drawable.ic_medal_tied_lrg;


					}
					/*
					 * Check for the me player's place
					 */
					else {
						// Positions 1 to 4 get their own large medal; any other value, such as 0
						// or 5, falls back to the pending image.
						switch (mMyPlayer.getPosition()) {
							case 1:
								image = R.drawable.ic_medal_1st_place_lrg;
								break;
							case 2:
								image = R.drawable.ic_medal_2nd_place_lrg;
								break;
							case 3:
								image = R.drawable.ic_medal_3rd_place_lrg;
								break;
							case 4:
								image = R.drawable.ic_medal_4th_place_lrg;
								break;
							default:
								image = R.drawable.ic_medal_pending_lrg;
								break;
						}
					}
					break;
			}
		}
		return image;
	}

	/**
	 * The play again button method.
	 */
	private View.OnClickListener playAgainListener = new View.OnClickListener() {
		/**
		 * Prompts the user to play the current tournament again.
		 */
		@Override
		public void onClick(View v) {
			if (getActivity() != null) {
				// The host must be a LanravoActivity; the prompt handles replaying
				// mCurrentTournament.
				MatchJoinController.promptForPlayAgain((LanravoActivity) getActivity(), mCurrentTournament, null);
			}
		}

	};

	/**
	 * Next button click action.
	 */
	private View.OnClickListener mNextListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			/**
			 * If it's live event.
			 */
			if (mCurrentTournament != null && mCurrentTournament.isLiveEvent()) {
				final Intent customLeaderboardActivity = new Intent(getActivity().getApplicationContext(), EventScoreboardActivity.class);
				customLeaderboardActivity.putExtra("plow_match", mMatch);
				customLeaderboardActivity.putExtra(PLOW_TAG, PLOW_VALUE);
				startActivityForResult(customLeaderboardActivity, CLOSE_SCOREBOARD);
			} else if (getActivity() != null) {
				getActivity().finish();
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				getActivity().startActivity(intent);
			}
		}
	};
	/**
	 * The replay button action.
	 */
	private View.OnClickListener replayListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (getActivity() != null) {
				// Replays are shown by the host activity through the interface checked in
				// onAttach.
				changeFragmentsListener.showReplays();
			}
		}
	};
	/**
	 * The share button action.
	 */
	private View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getActivity() != null) {
				// A live-event share message takes precedence and is sent through a plain text
				// chooser; otherwise the friend invitation drives a custom chooser, and with
				// neither available the tap does nothing.
				String sharingText = null;

				/**
				 * If is a tournament  with rewards (live event)
				 */
				if (mCurrentTournament.getLiveEvent() != null
						&& mCurrentTournament.getLiveEvent().getShare_message() != null) {

					sharingText = mCurrentTournament.getLiveEvent().getShare_message();

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);

					try {
						startActivity(Intent.createChooser(shareIntent, getString(R.string.skz_share_title)));
					} catch (ActivityNotFoundException ex) {
						Timber.e("Sharing error", ex);
					}

				} else if (friendInvitation != null) {

					sharingText = friendInvitation.getImessage();

					final Intent emailIntent = new Intent();
					emailIntent.setAction(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(friendInvitation.getEmailBody()));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, friendInvitation.getEmailSubject());

					emailIntent.setType("message/rfc822");

					// Every activity that accepts text/plain ACTION_SEND gets its own tailored
					// intent, wrapped as a LabeledIntent with that app's label and icon.
					PackageManager pm = getActivity().getPackageManager();
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");


					// The chooser is built around the email intent, and the per-app intents are
					// added to it below as initial intents.
					Intent openInChooser = Intent.createChooser(emailIntent, getString(R.string.skz_share_title));

					List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
					List<LabeledIntent> intentList = new ArrayList<>();
					Intent targetIntent = new Intent();
					for (int i = 0; i < resInfo.size(); i++) {
						ResolveInfo ri = resInfo.get(i);
						String packageName = ri.activityInfo.packageName;
						// Targets are picked by package-name substring: "android.email" gets a
						// copy of the email intent, the twitter, facebook, mms and "android.gm"
						// packages get a text intent with per-app content, and any other app gets
						// the HTML email body as plain text.
						if (packageName.contains("android.email")) {
							emailIntent.setPackage(packageName);
							targetIntent = new Intent(emailIntent);
							targetIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
						} else if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
							targetIntent = new Intent();
							targetIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));

							targetIntent.setAction(Intent.ACTION_SEND);
							targetIntent.setType("text/plain");

							// Twitter gets the invitation's twitter text, facebook gets the
							// imessage text, "android.gm" gets the email body and subject as
							// rfc822, and an mms target gets no text extra at all.
							if (packageName.contains("twitter")) {
								targetIntent.putExtra(Intent.EXTRA_TEXT, friendInvitation.getTwitter());
							} else if (packageName.contains("facebook")) {
								targetIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
							} else if (packageName.contains("android.gm")) {
								targetIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(friendInvitation.getEmailBody()));
								targetIntent.putExtra(Intent.EXTRA_SUBJECT, friendInvitation.getEmailSubject());
								targetIntent.setType("message/rfc822");
							}
						} else {
							targetIntent = new Intent();
							targetIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
							targetIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(friendInvitation.getEmailBody()));
							targetIntent.setType("text/plain");

						}
						intentList.add(new LabeledIntent(targetIntent, packageName, ri.loadLabel(pm), ri.icon));
					}

					LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

					// Passing the array as initial intents lists these tailored targets in the
					// chooser alongside the email intent's own matches.
					openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

					try {
						startActivity(openInChooser);
					} catch (ActivityNotFoundException ex) {
						Timber.e("Sharing error", ex);
					}
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the ad provider's resources when the fragment is destroyed.
		AdProviderMoPub.onDestroy();
	}

	/**
	 * Shows the interstitial as soon as it is loaded and ready, clears the ready flag once it is
	 * shown, and on a click releases the ad and finishes the host activity; a failure is only
	 * logged.
	 */
	class MopubEventsDelegate implements MoPubInterstitial.InterstitialAdListener {
		@Override
		public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
			AdProviderMoPub.readyToDisplayAds = true;
			if (moPubInterstitial.isReady()) {
				AdProviderMoPub.mInterstitial.show();
			}
		}

		@Override
		public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
			Timber.d("Mopub failed to load %s", moPubErrorCode.toString());
		}

		@Override
		public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
			AdProviderMoPub.readyToDisplayAds = false;
		}

		@Override
		public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
			AdProviderMoPub.onDestroy();
			getActivity().finish();
		}

		@Override
		public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
		}
	}

	/**
	 * Friend Invitation Request.
	 */
	private LanravoCallback<FriendInvitation> getFriendInviteCallback() {
		// Both outcomes dismiss the modal opened in onCreate; success keeps and persists the
		// invitation, while failure falls back to the cached copy and hides the share button when
		// there is none.
		return new LanravoCallback<FriendInvitation>(getActivity()) {
			@Override
			public void success(FriendInvitation friendInvite) {
                /**
                 * Dismiss the progress bar.
                 */
				ProgressModalDialog.dismiss(getFragmentManager());
				friendInvitation = friendInvite;
				if (mPrefs != null) {
					prefGlobal.saveFriendInvitation(friendInvite);
				}
			}

			@Override
			public void failure(LanravoError error) {
                /**
                 * Dismiss the progress bar.
                 */
				ProgressModalDialog.dismiss(getFragmentManager());
				Timber.e("Get Friend Invite Error", error);
				if (mPrefs != null) {
					friendInvitation = prefGlobal.getFriendInvitation();
				}
				if (friendInvitation == null) {
					shareButton.setVisibility(View.GONE);
				}

			}
		};
	}

	/**
	 * Sort the players according to the position
	 *
	 * @param players
	 */
	public void sortPlaysByPosition(List<Player> players) {
		// Unfinished players are given Integer.MAX_VALUE so they sort last, and among equal
		// positions the current user moves first; for example finished A at 2, finished B at 1 and
		// unfinished C sort to B, A, C. The comparator never returns 0.
		Collections.sort(players, new Comparator<Player>() {
			@Override
			public int compare(Player p1, Player p2) {
				int pos1 = p1.getPosition();
				if (!p1.isFinished()) pos1 = Integer.MAX_VALUE;
				int pos2 = p2.getPosition();
				if (!p2.isFinished()) pos2 = Integer.MAX_VALUE;
				if (pos1 == pos2) {
					if (p1.getUserId().equals(mUser.getId())) pos1 = 0;
					if (p2.getUserId().equals(mUser.getId())) pos2 = 0;
				}

				return pos1 < pos2 ? -1 : 1;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer is cancelled here and rebuilt in onResume with a fresh remaining time.
		if (mLiveEventCountDownTimer != null) {
			mLiveEventCountDownTimer.cancel();
		}

		if (mBackgroundHandler != null) {
			// Quitting the looper drops any pending delayed poll, and nulling the handler stops a
			// poll already in flight from reposting, because getCheckDone checks it before posting
			// again.
			mBackgroundHandler.getLooper().quit();
			mBackgroundHandler = null;
		}

		FragmentActivity activity = getActivity();
		// A silent user refresh runs only while the fragment is still attached to its activity.
		if (activity != null && isAdded()) {
			UserUtils.silentUpdateUser(activity);
		}
	}
}
