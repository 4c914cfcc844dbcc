/*
 * Shows a full-screen, non-cancelable overlay announcing that a leaderboard has unlocked, with its
 * prize total and a countdown to its end. The countdown is a Runnable that rewrites the daysLeft
 * text and, in most ranges, posts itself again on that view at a rate that depends on the time
 * left. It runs from onCreateView and onResume, and its pending posts are removed in onPause. The
 * next button dismisses the overlay and asks a LeaderboardFragment target to reload its home
 * leaderboard.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Leaderboard;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

import java.util.Calendar;
import java.util.Date;

public class LeaderboardsUnlockedFragment extends OverlayDialogFragment {

    private static final String ARG_LEADERBOARD = ".leaderboardParcel";
    private Leaderboard mLeaderboard;

    private TextView daysLeft;


    public static LeaderboardsUnlockedFragment newInstance(Leaderboard aLeaderboard) {
        LeaderboardsUnlockedFragment frag = new LeaderboardsUnlockedFragment();
        frag.setArguments(new Bundle());
        frag.getArguments().putParcelable(ARG_LEADERBOARD, aLeaderboard);
        // Because the dialog is not cancelable, back presses and outside taps do not close it,
        // leaving the next button's dismiss as the way shown here.
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);

        mLeaderboard = getArguments().getParcelable(ARG_LEADERBOARD);

        Timber.d("Leaderboards Unlocked: %s", mLeaderboard.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_leaderboards_unlocked, container, false);
        daysLeft = byId(view, R.id.skz_days_left);
        daysLeft.removeCallbacks(mTimeLeftUpdater);
        // run() only updates while the dialog is showing. onResume calls it again, so the
        // countdown text gets set once the dialog is visible.
        mTimeLeftUpdater.run();

        FontTextView prizeTextView = byId(view, R.id.skz_leaderboard_unlocked_prizes_title);

        AutoResizeTextView inPrizesTextView = byId(view, R.id.leaderboard_locked_title_in_prizes);
        AutoResizeTextView guaranteedTextView = byId(view, R.id.leaderboard_title_guaranteed);
        ImageView img = byId(view, R.id.skz_leaderboard_unlocked_img);
        ImageView medalImg = byId(view, R.id.skz_leaderboard_medal_img);
        FontTextView earnMedalTextView = byId(view, R.id.skz_leaderboard_earn_medal);

        // Z styling covers non-cash leaderboards and also cash ones whose total prizes are exactly
        // 0. For example, a cash board with 0 total still shows the Z bonus text, gradient and
        // medal.
        if (!mLeaderboard.isCash() || mLeaderboard.getTotalPrizes() == 0f) {
            prizeTextView.setText(getString(R.string.skz_z_bonus_format, mLeaderboard.getTotalPrizes()));
            prizeTextView.setGradient(R.array.z_gradient_colors);

            inPrizesTextView.setGradient(R.array.z_gradient_colors);
            guaranteedTextView.setGradient(R.array.z_gradient_colors);

            if(img != null) img.setImageResource(R.drawable.icon_zgames_large);
            if(medalImg != null) medalImg.setImageResource(R.drawable.skz_league_z_medal);
            if(earnMedalTextView != null) earnMedalTextView.setText(getString(R.string.skz_leaderboard_earn_one_z_medal));
        }
        else {
            if(img != null) img.setVisibility(View.GONE);
            prizeTextView.setText(getString(R.string.skz_cash_bonus_format, mLeaderboard.getTotalPrizes()));
        }




        ViewUtils.byIdWithClick(view, R.id.skz_leaderboard_unlocked_next, mNextClickListener);
        return view;
    }



    /**
     * Each calendar field is subtracted on its own rather than as one time span. With a current
     * time of 10:50 and a start of 11:10 on the same day, days is 0 and hours is 1, so it returns
     * 1 plus the singular hour string. It returns an empty string when no difference is positive.
     */
    @SuppressWarnings("unused")
    private String timeLeft(Date currentDate, Date startDate) {

        Calendar currentCalendarDate = com.lanravo.util.DateUtils.dateToCalendar(currentDate);
        Calendar startCalendarDate = com.lanravo.util.DateUtils.dateToCalendar(startDate);

        int days = startCalendarDate.get(Calendar.DAY_OF_MONTH) - currentCalendarDate.get(Calendar.DAY_OF_MONTH);
        int hours = startCalendarDate.get(Calendar.HOUR_OF_DAY) - currentCalendarDate.get(Calendar.HOUR_OF_DAY);
        int minutes = startCalendarDate.get(Calendar.MINUTE) - currentCalendarDate.get(Calendar.MINUTE);

        if (days > 0) {
            return (days == 1)
                    ? days + " " + getResources().getString(R.string.skz_day)
                    : days + " " + getResources().getString(R.string.skz_days);
        } else if (hours > 0) {
            return (hours == 1)
                    ? hours + " " + getResources().getString(R.string.skz_hour)
                    : hours + " " + getResources().getString(R.string.skz_hours);
        } else if (minutes > 0) {
            return (minutes == 1)
                    ? minutes + " " + getResources().getString(R.string.skz_minute)
                    : minutes + " " + getResources().getString(R.string.skz_minutes);
        }

        return "";
    }

    private View.OnClickListener mNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            // Any other target, including none, gets only the dismiss.
            if (getTargetFragment() instanceof LeaderboardFragment)
                ((LeaderboardFragment) getTargetFragment()).reloadHomeLeaderboard();
        }
    };

    private Runnable mTimeLeftUpdater = new Runnable() {
        @Override
        public void run() {
            // When this guard fails, nothing is posted again, so the update chain stops until the
            // next onResume.
            if (daysLeft != null && getSelf().getDialog() != null && getSelf().getDialog().isShowing()) {
                long endTime = mLeaderboard.getEndsAt().getTime();
                long timeLeft = endTime - System.currentTimeMillis();

                // This relative span from now is the fallback text for the branches below that do
                // not replace it.
                String ends = DateUtils
                        .getRelativeTimeSpanString(endTime)
                        .toString();

                // Less than a minute after the end, it shows the ended-now string and polls every
                // 333 ms. Between one minute and one hour after, it keeps the relative text and
                // polls every ten seconds (60000 / 6). More than an hour after, it posts nothing
                // more.
                if (timeLeft < 0) {
                    if (-timeLeft < DateUtils.MINUTE_IN_MILLIS) {
                        ends = getString(R.string.skz_leaderboard_ended_now);
                        daysLeft.postDelayed(this, 333L);
                    } else if (-timeLeft < DateUtils.HOUR_IN_MILLIS) {
                        daysLeft.postDelayed(this, DateUtils.MINUTE_IN_MILLIS / 6L);
                    }
                } else if (timeLeft < DateUtils.MINUTE_IN_MILLIS) {
                    // Under one second left, it shows the ending string. Otherwise it shows a span
                    // with one-second resolution.
                    if (timeLeft < 1000L)
                        ends = getString(R.string.skz_leaderboard_ending);
                    else
                        ends = DateUtils
                                .getRelativeTimeSpanString(endTime, System.currentTimeMillis(), 1000L)
                                .toString();

                    // Loop every 100 millis within the last minute.
                    daysLeft.postDelayed(this, 100L);
                } else if (timeLeft < DateUtils.HOUR_IN_MILLIS) {
                    // Loop every six seconds between one minute and an hour away.
                    daysLeft.postDelayed(this, DateUtils.MINUTE_IN_MILLIS / 10L);
                } else if (timeLeft < DateUtils.DAY_IN_MILLIS) {
                    // Despite its name, this holds the leftover milliseconds past whole hours.
                    // With 2 h 25 min left it is 25 minutes in milliseconds, which is over a
                    // minute, so a span of that length measured from time 0 at minute resolution
                    // is appended after a comma.
                    long minutes = (timeLeft % DateUtils.HOUR_IN_MILLIS);
                    if (minutes > DateUtils.MINUTE_IN_MILLIS)
                        ends += ", " + chopPreposition(DateUtils
                                .getRelativeTimeSpanString(minutes, 0L, DateUtils.MINUTE_IN_MILLIS)
                                .toString());

                    // Loop every thirty seconds between an hour and a day away.
                    daysLeft.postDelayed(this, DateUtils.MINUTE_IN_MILLIS / 2L);
                } else {
                    // This holds the leftover milliseconds past whole days. With 1 day 5 h left,
                    // timeLeft - hours is exactly one day, so the one-day string is used, and 5 h
                    // is appended after a comma. This branch posts nothing, so the text stays
                    // fixed until the next onResume.
                    long hours = (timeLeft % DateUtils.DAY_IN_MILLIS);
                    if (timeLeft - hours == DateUtils.DAY_IN_MILLIS)
                        ends = getString(R.string.skz_leaderboard_ends_1_day);
                    if (hours > DateUtils.HOUR_IN_MILLIS)
                        ends += ", " + chopPreposition(DateUtils
                                .getRelativeTimeSpanString(hours, 0L, DateUtils.HOUR_IN_MILLIS)
                                .toString());
                }

                // The combined text is also stripped of the leading preposition, not only the
                // appended parts.
                ends = chopPreposition(ends);

                daysLeft.setText(ends);

                long now = System.currentTimeMillis();
                Timber.v("Now: %s", new Date(now).toGMTString());

            }
        }

        // If the text starts with the preposition string, it drops that string plus one more
        // character. A two-character preposition makes this substring(3).
        private String chopPreposition(String aRelativeTimeString) {
            String preposition = getString(R.string.skz_leaderboard_ends_preposition);
            return aRelativeTimeString.startsWith(preposition)
                    ? aRelativeTimeString.substring(preposition.length() + 1)
                    : aRelativeTimeString;
        }
    };

    /**
     * This gives the anonymous Runnable a way to reach the outer fragment's dialog.
     */
    private LeaderboardsUnlockedFragment getSelf() {
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This restarts the update chain each time the fragment resumes. onPause cancels the
        // chain, so only one chain is pending at a time across pause and resume.
        mTimeLeftUpdater.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (daysLeft != null) {
            // The Runnable only ever posts itself to daysLeft, so removing its callbacks there
            // clears every queued update while the fragment is paused.
            daysLeft.removeCallbacks(mTimeLeftUpdater);
        }
    }
}
