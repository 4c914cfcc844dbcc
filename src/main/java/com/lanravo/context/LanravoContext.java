package com.lanravo.context;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

/**
 * Class used to hold context specific data for a Lanravo game.
 */
public class LanravoContext {
    // current match
    private static Match currentMatch = null;

    // current tournament
    private static Tournament currentTournament = null;

    /**
     * Never assigned here, so getMediaProjection returns null unless set elsewhere in this class.
     */
    private static MediaProjection mediaProjection;

    // for checking if screen recording is required or not
    private static boolean screenRecordingRequired;

    // Match most recently set as the current match; kept after the current match is cleared
    private static Match mostRecentMatch = null;

    // Tournament most recently set as the current tournament; kept after the current match is cleared
    private static Tournament mostRecentTournament = null;

    private static int replayResultCode = 0;

    private static Intent replayResultData = null;

    private static String TAG = "LanravoContext";

    /**
     * Sets the current pair and the most-recent pair together, so the most-recent getters return
     * this match until another one is set.
     */
    public static void setCurrentMatch(Tournament tournament, Match match) {
        LanravoContext.currentTournament = tournament;
        LanravoContext.currentMatch = match;
        LanravoContext.mostRecentTournament = tournament;
        LanravoContext.mostRecentMatch = match;
    }

    /**
     * Clears only the current pair; the most-recent match and tournament stay readable afterwards.
     */
    public static void clearCurrentMatch() {
        LanravoContext.currentTournament = null;
        LanravoContext.currentMatch = null;
    }

    public static Match getCurrentMatch() {
        return currentMatch;
    }

    public static Tournament getCurrentTournament() {
        return currentTournament;
    }

    public static boolean getScreenRecordingRequired() {
        return screenRecordingRequired;
    }

    public static void setScreenRecordingRequired (boolean screenRecordingRequired) {
        LanravoContext.screenRecordingRequired = screenRecordingRequired;
    }

    public static Match getMostRecentMatch() { return mostRecentMatch; }

    public static Tournament getMostRecentTournament() { return mostRecentTournament; }

    /**
     * Stores the result code and data handed back by a screen-capture permission request, for
     * later use by replay recording.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setReplayPermissions(int resultCode, Intent resultData) {
        LanravoContext.replayResultCode = resultCode;
        LanravoContext.replayResultData = resultData;
    }

    public static int getReplayResultCode() { return LanravoContext.replayResultCode; }

    public static Intent getReplayResultData() { return LanravoContext.replayResultData; }

    public static android.media.projection.MediaProjection getMediaProjection() { return mediaProjection; }
}
