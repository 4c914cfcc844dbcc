/*
 * Shows a full-screen pre-match dialog with the current user on the left, the opponent or a
 * live-event placeholder on the right, the tournament's name, fee and prize, and a countdown
 * clock. The countdown is a runnable that re-posts itself on the clock view. Each tick subtracts
 * the real time elapsed from mTimeToStart, fades a black layer in over the last three seconds, and
 * calls startMatch once whole seconds reach zero. startMatch sends a single join, rematch or
 * accept request through UserApi. Opening the details child dialog stops the countdown, and
 * closing it restarts it. For cash tournaments on API 21 and up, onResume first asks for
 * screen-capture permission, and refusing it dismisses the dialog.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.FontManager;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.UserUtils;
import com.lanravo.widget.AvatarImageView;
import com.lanravo.widget.ClockViewGroup;
import com.lanravo.widget.FontButton;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.UUID;

import retrofit.RetrofitError;
import retrofit.LanravoError;

/**
 * Implements BackStackMonitor so the host can forward back presses to onBackPressed. It also
 * listens to its own child back stack to notice when the details dialog goes away.
 */
public class VersusFragment extends OverlayDialogFragment implements BackStackMonitor, FragmentManager.OnBackStackChangedListener {
    private static final String ARG_TOURNAMENT = ".tournament";
    private static final String ARG_MATCH = ".match";
    /**
     * Saved-state keys for the remaining countdown time and the details flag, written in
     * onSaveInstanceState and read back in onCreateView.
     */
    private static final String ICICLE_TIME_TO_START = ".timeToStart";
    private static final String ICICLE_IS_DETAILS_SHOWN = ".detailsShown";
    public static final String TAG = VersusFragment.class.getCanonicalName();

    /**
     * Request code for the screen-capture permission activity, checked in onActivityResult.
     */
    private static final int PERMISSION_CODE = 1;


    private Tournament mTournament;
    private Match mMatch;

    private ClockViewGroup mClock;
    private View mFadeView;
    private FontButton mBeginMatchButton;
    private View mDetailsButton;
    private AutoResizeTextView mHeaderTitle;
    private AutoResizeTextView mHeaderDescription;

    private VersusDetailsFragment mDetails;
    private boolean mStartingMatch;
    private boolean mDetailsShown;
    private UserApi mUserApi;
    private LanravoUserPreferences preference;
    private User mUser;
    /**
     * Created once per fragment instance, so a retry of joinMatch from the error dialog sends the
     * same transaction id again.
     */
    private String requestTransactionId = UUID.randomUUID().toString();

    /**
     * The match is optional. When it is null, joinMatch sends a plain join request for the
     * tournament instead of a rematch or accept call. The arguments are read back in onAttach.
     */
    public static VersusFragment newInstance(@NonNull Tournament aTournament, @Nullable Match aMatch) {
        VersusFragment frag = new VersusFragment();
        frag.setArguments(new Bundle());
        frag.getArguments().putParcelable(ARG_TOURNAMENT, aTournament);

        if (aMatch != null) {
            frag.getArguments().putParcelable(ARG_MATCH, aMatch);
        }

        return frag;
    }

    /**
     * Remaining milliseconds before the match starts. It is reduced on every tick, cut to 3000 by
     * the Begin button, and restored from saved state.
     */
    private long mTimeToStart = 10000L;    // ten seconds
    private static final long SECOND = 1000L;
    /**
     * Kept only in memory and not saved to the bundle; onResume reads it to decide whether to ask
     * for capture permission.
     */
    private boolean mPermissionsAcquired = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reading the arguments here makes the tournament, match and user available before
        // onCreateView runs. mMatch stays null when newInstance got no match.
        mTournament = getArguments().getParcelable(ARG_TOURNAMENT);
        mMatch = getArguments().getParcelable(ARG_MATCH);

        mUserApi = ApiClient.getInstance(activity).user();

        preference = LanravoUserPreferences.instance(activity);
        // The stored user is dereferenced without a check in onCreateView and joinMatch, so one
        // must already be saved.
        mUser = preference.getUser();
        // Registered so that onBackStackChanged runs when the details dialog is popped from the
        // child stack.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the slide-in style as the window animation of the dialog built in onCreateDialog.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimationLeft;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);

        final View view = inflater.inflate(R.layout.fragment_versus, container, false);

        final ViewGroup playerFrameLeft = byId(view, R.id.skz_vs_player_left);
        final View playerLeft = inflater.inflate(R.layout.layout_vs_player, playerFrameLeft, false);
        // The left slot always shows the current user. RIGHT gravity pushes the user's card toward
        // the centre, and the "you" tag is then made visible.
        setupPlayer(playerLeft, mUser.getUsername(), mUser.getId(), mUser.getAvatarUrl(), mUser.getFlagUrl(),
                Gravity.RIGHT);
        byId(playerLeft, R.id.skz_vs_avatar_you_tag).setVisibility(View.VISIBLE);
        playerFrameLeft.addView(playerLeft);

        final ViewGroup playerFrameRight = byId(view, R.id.skz_vs_player_right);
        final View playerRight = inflater.inflate(R.layout.layout_vs_player, playerFrameRight, false);

        // Live events show a generic "everyone" card on the right. Otherwise the opponent comes
        // from the match, and with no match the right card keeps its layout defaults.
        if (mTournament.isLiveEvent()) {
            setupEventPlayers(playerRight);
        } else {
            if (mMatch != null) {
                // Each player whose id differs from the user's is written into the same right-hand
                // card, so if several are found the last one stays on screen.
                for (Player player : mMatch.getPlayers()) {
                    if (!player.getUserId().equals(mUser.getId())) {
                        // This assumes that the only player who isn't us is the opponent.
                        setupPlayer(playerRight, player.getName(), player.getUserId(), player.getAvatarUrl(), player.getFlagUrl(),
                                Gravity.LEFT);
                    }
                }
            }
        }

        playerFrameRight.addView(playerRight);

        mClock = byId(view, R.id.skz_clock_frame);
        mFadeView = byId(view, R.id.skz_vs_black_fade_layer);

        mDetailsButton = byId(view, R.id.skz_btn_match_rules);
        mDetailsButton.setOnClickListener(mMatchDetailsClickListener);

        mBeginMatchButton = byId(view, R.id.skz_btn_begin_match);
        mBeginMatchButton.setOnClickListener(mBeginMatchClickListener);

        mHeaderTitle = byId(view, R.id.skz_vs_match_title);
        mHeaderTitle.setText(mTournament.getName());

        mHeaderDescription = byId(view, R.id.skz_vs_match_description);
        if (mTournament.isLiveEvent()) {
            mHeaderDescription.setText(mTournament.getDescription());
            mHeaderTitle.setTextColor(Color.GREEN);
            mHeaderTitle.setGradient(R.array.versus_title_live);
        } else {
            resizeHeader();
            mHeaderTitle.setGradient(R.array.versus_title);
        }

        final TextView players = byId(view, R.id.skz_game_type);
        // Integer.MAX_VALUE is treated as the marker for a tournament with no player limit.
        if (mTournament.getMaxPlayers() == Integer.MAX_VALUE) {
            players.setText(R.string.skz_vs_unlimited_players);
        } else {
            players.setText(getString(R.string.skz_vs_players, mTournament.getMaxPlayers()));
        }

        final TextView fee = byId(view, R.id.skz_game_fee);
        final AutoResizeTextView prize = byId(view, R.id.skz_vs_prize);
        // Three cases: a cash prize that is not custom, a custom prize, and otherwise Z currency.
        // The prize text sets the colour gradient that follows.
        if (mTournament.isCash() && !mTournament.isCustomPrize()) {
            // The fee shows the entry count only for a live event that has at least one ticket
            // offer; any other cash tournament shows the cash fee.
            if (mTournament.isLiveEvent() && mTournament.getLiveEvent() != null && mTournament.getLiveEvent().getTicket_offers().size() > 0) {
                fee.setText(getString(R.string.skz_vs_fee_entry_fmt, mTournament.getLiveEvent().getEntries()));
            } else {
                fee.setText(getString(R.string.skz_vs_fee_cash_fmt, mTournament.getCashFee()));
            }
            prize.setText(getString(R.string.skz_tournament_cash_prize_double, mTournament.getTotalCashPrize()));
            prize.setGradient(R.array.cash_gradient_colors);
        } else if (mTournament.isCustomPrize()) {
            fee.setText(getString(R.string.skz_vs_fee_cash_fmt, mTournament.getCashFee()));
            // Needs the custom-prize list to hold at least one element, which is cast to
            // CustomPrize; only the first prize's name is shown.
            prize.setText(((Tournament.CustomPrize) mTournament.getCustomPrizes().get(0)).getName());
            prize.setGradient(R.array.cash_gradient_colors);
        } else {
            fee.setText(FontManager.instance(getActivity())
                    .changeZStringToZSymbol(getString(R.string.skz_vs_fee_z_fmt, mTournament.getZFee())));
            byId(view, R.id.skz_vs_prize_z).setVisibility(View.VISIBLE);
            prize.setText("" + mTournament.getTotalZPrize());
            prize.setGradient(R.array.z_gradient_colors);
        }
        // Rough width in pixels of 60 per character plus 20, capped at 600. For example, a
        // 9-character prize text gives 9*60+20 = 560, while 10 or more characters hit the 600 cap.
        int requiredWidth = prize.getText().toString().length() * 60 + 20;
        ViewGroup.LayoutParams params = prize.getLayoutParams();
        params.width = Math.min(requiredWidth, 600);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        prize.setLayoutParams(params);
        prize.invalidate();

        // Restored only after the views are built. The countdown reads mTimeToStart when onResume
        // starts it.
        if (savedInstanceState != null) {
            mTimeToStart = savedInstanceState.getLong(ICICLE_TIME_TO_START);
            mDetailsShown = savedInstanceState.getBoolean(ICICLE_IS_DETAILS_SHOWN);
        }
        return view;
    }

    /**
     * Hides the description and lets the title fill the header. The dp values become pixels with
     * +0.5 rounding: at density 2.0, 15dp becomes (int)30.5 = 30 px of padding and 4dp becomes 8
     * px of margin.
     */
    private void resizeHeader() {
        mHeaderDescription.setVisibility(View.GONE);

        final int paddingLeftAndRight = 15;
        final int marginTopAndBottom = 4;
        final float scale = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        final int marginDP = (int) (marginTopAndBottom * scale + 0.5f);
        layoutParams.setMargins(0, marginDP, 0, marginDP);
        final int dp = (int) (paddingLeftAndRight * scale + 0.5f);

        mHeaderTitle.setLayoutParams(layoutParams);
        mHeaderTitle.setPadding(dp, 0, dp, 0);
    }

    /**
     * Replaces the opponent card with the live-event icon and "everyone" text, and hides the flag
     * because there is no single opponent.
     */
    private void setupEventPlayers(View aPlayerView) {
        byId(aPlayerView, R.id.avatar_frame).setBackgroundColor(Color.TRANSPARENT);
        final AvatarImageView avatar = byId(aPlayerView, R.id.skz_vs_avatar);
        avatar.setImageResource(R.drawable.liveevent_vs_icon);
        final TextView name = byId(aPlayerView, R.id.skz_vs_player_name);
        name.setText(R.string.skz_event_player_everyone);
        final ImageView flag = byId(aPlayerView, R.id.skz_vs_player_flag);
        flag.setVisibility(View.GONE);
    }

    /**
     * The cast needs the view to have been inflated against a container that yields FrameLayout
     * params, which the two player frames supply. A null avatar or flag URL leaves that view at
     * its layout default. A flag that fails to load falls back to the unknown-flag drawable.
     */
    private void setupPlayer(View aPlayerView, String aName, String aPlayerId, String aAvatarUrl, String aFlagUrl, int aGravity) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) aPlayerView.getLayoutParams();
        params.gravity = aGravity;
        aPlayerView.setLayoutParams(params);

        final TextView name = byId(aPlayerView, R.id.skz_vs_player_name);
        name.setText(aName);

        if (aAvatarUrl != null) {
            final AvatarImageView avatar = byId(aPlayerView, R.id.skz_vs_avatar);
            avatar.setPlayerIdAndAvatar(aPlayerId, aAvatarUrl);
        }

        if (aFlagUrl != null) {
            final ImageView flag = byId(aPlayerView, R.id.skz_vs_player_flag);

            Picasso.with(flag.getContext())
                    .load(aFlagUrl)
                    .error(R.drawable.ic_flag_unknown)
                    .into(flag);
        }
    }

    /**
     * Returns true only when it consumed the press by closing the details; false leaves the back
     * press to the host.
     */
    @Override
    public boolean onBackPressed() {
        Timber.d("Back Pressed..");
        boolean toReturn = false;
        if (mDetailsShown) {
            hideDetails();
            toReturn = true;
        }
        return toReturn;
    }

    @Override
    public void onBackStackChanged() {
        // If the child stack emptied while the flag is still set, for example when the details
        // dialog closed itself, this brings the state back in line and restarts the countdown.
        boolean isNestedShowing = getChildFragmentManager().getBackStackEntryCount() > 0;
        if (!isNestedShowing && mDetailsShown) {
            hideDetails();
        }
    }

    /**
     * The flag is cleared before the asynchronous pop. When onBackStackChanged then runs, it sees
     * false and does not call hideDetails again. The isAdded guard avoids touching the child
     * manager after detach.
     */
    public void hideDetails() {
        if (isAdded()) {
            mDetailsShown = false;
            startCountdown();

            getChildFragmentManager().popBackStack();
        }
    }

    /**
     * Clicks within 1000 ms of the last accepted one are ignored. The details fragment is created
     * once and reused. The countdown is stopped before showing it so time does not run out while
     * the rules are read.
     */
    private View.OnClickListener mMatchDetailsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Date date = new Date();
            long currentTime = date.getTime();
            if (currentTime - lastClickTime < 1000) {
                return;
            }
            lastClickTime = currentTime;
            if (!mDetailsShown) {
                if (mDetails == null) {
                    mDetails = VersusDetailsFragment.newInstance(mTournament);
                }

                stopCountdown();

                mDetailsShown = true;

                mDetails.setFullscreen(true);

                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                // Putting the dialog on the child back stack lets back or popBackStack remove it,
                // which fires onBackStackChanged.
                fragmentTransaction.addToBackStack("details");
                mDetails.show(fragmentTransaction, "details");
            }

        }
    };

    /**
     * With details open, this button closes them, which resumes the countdown. Otherwise it cuts
     * the remaining time to 3 s and removes its own listener so this works once. For example, at
     * 7.4 s left the next tick sees about 2900 ms, which is 2 whole seconds, so the clock jumps
     * from 7 to 2 through setNumber.
     */
    private View.OnClickListener mBeginMatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDetailsShown) {
                hideDetails();
            } else if (mTimeToStart > 3000L) {
                mTimeToStart = 3000L;
                mBeginMatchButton.setOnClickListener(null);
                mBeginMatchButton.setBackgroundResource(R.drawable.btn_bg_orange_med);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Asks for screen capture only on API 21 and up, for cash tournaments, when it was not yet
        // granted in this instance and no replay result data is stored. Otherwise the countdown
        // starts, unless the details dialog is open.
        if (Build.VERSION.SDK_INT >= 21 && mTournament.isCash() && !mPermissionsAcquired && LanravoContext.getReplayResultData() == null) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                    getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(permissionIntent, PERMISSION_CODE);
        } else if (!mDetailsShown) {
            startCountdown();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A granted result is handed to LanravoContext for replay use before the countdown starts.
        // A refusal closes the versus dialog if it is still attached.
        if (requestCode == PERMISSION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                LanravoContext.setReplayPermissions(resultCode, data);
                mPermissionsAcquired = true;
                startCountdown();
            } else if (isAdded()) {
                dismiss();
            }
        }
    }

    /**
     * Resetting mLastTick first makes the first tick's delta measure only from now, not from the
     * pause. restart clears the kill flag set by stopCountdown.
     */
    public void startCountdown() {
        mLastTick = SystemClock.elapsedRealtime();
        mCountdown.restart();
        mClock.post(mCountdown);
    }

    /**
     * Removes any pending tick and marks the runnable killed, so a tick already running will not
     * call startMatch.
     */
    public void stopCountdown() {
        mClock.removeCallbacks(mCountdown);
        mCountdown.kill();
    }

    /**
     * While details are shown, a dismiss only closes the details and the versus dialog stays up.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mDetailsShown) {
            hideDetails();
        } else {
            super.onDismiss(dialog);
        }
    }

    /**
     * Stops the clock so no time elapses in the background. onResume starts it again from the
     * saved remaining time.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopCountdown();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(ICICLE_TIME_TO_START, mTimeToStart);
        outState.putBoolean(ICICLE_IS_DETAILS_SHOWN, mDetailsShown);
    }

    /**
     * mStartingMatch makes sure only one request is sent from the countdown. Both button listeners
     * are removed so neither can act while the request is in flight.
     */
    public void startMatch() {
        if (!mStartingMatch) {
            mStartingMatch = true;

            mDetailsButton.setOnClickListener(null);
            mBeginMatchButton.setOnClickListener(null);

            joinMatch();
        }
    }

    /**
     * Monotonic time of the last tick from elapsedRealtime, so changes to the wall clock do not
     * affect the countdown.
     */
    private long mLastTick;
    private KillableRunnable mCountdown = new KillableRunnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            long delta = now - mLastTick;
            mTimeToStart -= delta;

            // update clock
            long ms = mTimeToStart / SECOND;
            // Whole seconds are truncated, so 2999 ms shows 2. The clock only moves down: a
            // one-step change uses decrement and a larger jump uses setNumber.
            int newValue = (int) ms;
            int curValue = mClock.getCurrentValue();
            if (newValue < curValue) {
                if (curValue - newValue == 1) {
                    mClock.decrement();
                } else {
                    mClock.setNumber(newValue);
                }
            }

            long delay = 100L;
            // Under 3 s the alpha is 0.9*(1 - t/3000); at 1500 ms that gives 0.45. Ticks then come
            // every 33 ms for a smooth fade instead of every 100 ms.
            if (mTimeToStart < 3000L) {
                float fadeProgress = (float) mTimeToStart / 3000f;
                float fadeFraction = 0.9f * (1f - fadeProgress);
                mFadeView.setAlpha(fadeFraction);

                delay = 33L;
            }

            // Ticks continue while at least one whole second remains. Once under 1000 ms, for
            // example at 950 ms with the fade at about 0.62, the match starts unless the runnable
            // was killed.
            if (newValue > 0.f) {
                mLastTick = SystemClock.elapsedRealtime();
                mClock.postDelayed(this, delay);
            } else if (!isKilled()) {
                startMatch();
            }

        }
    };

    /**
     * Holds only a cancel flag. The empty run is overridden by the countdown, and kill is final so
     * subclasses cannot skip setting the flag.
     */
    private abstract class KillableRunnable implements Runnable {

        private boolean isKilled = false;

        @Override
        public void run() {
        }

        public void restart() {
            isKilled = false;
        }

        public final void kill() {
            isKilled = true;
        }

        public boolean isKilled() {
            return isKilled;
        }
    }

    /**
     * Milliseconds of the last accepted details click. It starts at 0, so the first click always
     * passes the 1000 ms debounce.
     */
    private long lastClickTime = 0;

    /**
     * Chooses the request. With no match it joins. A rematch in the COMPLETED category creates a
     * new rematch, and any other rematch is accepted. A live-event match joins, and any other
     * match creates a rematch. Replay settings are only logged.
     */
    private void joinMatch() {
        ReplaySettings replaySettings = LanravoPreferences.instance(getActivity()).getReplaySetting();
        if (replaySettings != null) {
            Timber.d(replaySettings.toString());
        } else {
            Timber.d("Can't get replay settings");
        }
        if (mMatch != null) {
            if (mMatch.isRematch()) {
                if ((mMatch.getCategory()).equals("COMPLETED")) {
                    UserApi.Rematch rematch = new UserApi.Rematch(getActivity(), mTournament, mMatch);
                    mUserApi.createRematch(mUser.getId(), rematch, mJoinMatchCallback());
                } else {
                    UserApi.AcceptRematch rematch = new UserApi.AcceptRematch(getActivity());
                    mUserApi.acceptMatch(mUser.getId(), mMatch.getId(), rematch, mJoinMatchCallback());
                }
            } else if (mMatch.isLiveEvent()) {
                UserApi.JoinMatch join = new UserApi.JoinMatch(getActivity(), mTournament);
                mUserApi.joinMatch(mUser.getId(), requestTransactionId, join, mJoinMatchCallback());
            } else {
                UserApi.Rematch rematch = new UserApi.Rematch(getActivity(), mTournament, mMatch);
                mUserApi.createRematch(mUser.getId(), rematch, mJoinMatchCallback());
            }
        } else {
            UserApi.JoinMatch join = new UserApi.JoinMatch(getActivity(), mTournament);
            mUserApi.joinMatch(mUser.getId(), requestTransactionId, join, mJoinMatchCallback());
        }
    }

    /**
     * Captures the activity and fragment manager when called, so the callbacks can still use them
     * later. Both callbacks do nothing once the fragment is no longer added.
     */
    private LanravoCallback<Match> mJoinMatchCallback() {
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<Match>(activity.getApplicationContext(), fragmentManager, false, true) {
            @Override
            public void success(Match match) {
                if (isAdded()) {
                    // Stores the match before launching the game. A launch failure is logged and
                    // shown as a toast, and the user data is refreshed in either case.
                    LanravoContext.setCurrentMatch(mTournament, match);
                    try {
                        GameUtils.startGame(activity);
                    } catch (Exception e) {
                        Timber.e(e, getString(R.string.skz_vs_fail_join_match));
                        placeholderToast(getString(R.string.skz_vs_fail_join_match));
                    } finally {
                        // always update the user
                        UserUtils.updateUser(activity);
                    }
                }
            }

            @Override
            public void failure(LanravoError error) {
                if (isAdded()) {
                    // Network failures show a timeout-type dialog with the listener passed in.
                    // Other failures show a generic dialog whose listener is set statically. In
                    // both, positive retries joinMatch, and negative returns to the Play tab or
                    // starts HomeActivity, finishing the welcome screen if that was the host.
                    if (error.getKind() == RetrofitError.Kind.NETWORK) {
                        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                            @Override
                            public void onDialogPositiveClick(DialogFragment dialog) {
                                joinMatch();
                            }

                            @Override
                            public void onDialogNegativeClick(DialogFragment dialog) {
                                if (getActivity() instanceof HomeActivity) {
                                    HomeActivity.getHomeActivity().navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
                                } else {
                                    Intent intent = new Intent(activity, HomeActivity.class);
                                    startActivity(intent);
                                    if (activity instanceof WelcomeActivity) {
                                        activity.finish();
                                    }
                                }
                            }
                        };

                        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.TIMEOUT_ON_JOIN_MATCH, listener);

                        dialog.show(getFragmentManager());
                    } else {
                        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {

                            @Override
                            public void onDialogPositiveClick(DialogFragment dialog) {
                                joinMatch();
                            }

                            @Override
                            public void onDialogNegativeClick(DialogFragment dialog) {
                                if (getActivity() instanceof HomeActivity) {
                                    // For non-network failures, the home back stack is also popped
                                    // before switching to the Play tab.
                                    HomeActivity.getHomeActivity().getSupportFragmentManager().popBackStack();
                                    HomeActivity.getHomeActivity().navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
                                } else {
                                    Intent intent = new Intent(activity, HomeActivity.class);
                                    startActivity(intent);
                                    if (activity instanceof WelcomeActivity) {
                                        activity.finish();
                                    }
                                }
                            }
                        };

                        final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error);
                        GeneralAlertDialog.setListener(listener);

                        dialog.show(getFragmentManager());
                    }
                }
            }

        };
    }

    @Override
    public Dialog onCreateDialog(@NonNull Bundle savedInstanceState) {
        // Back on the dialog closes this screen only while more than 3 s remain; in the last three
        // seconds it is ignored so the start cannot be interrupted.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (mTimeToStart > 3000L) {
                    getFragmentManager().popBackStackImmediate();
                }
            }
        };
    }

}
