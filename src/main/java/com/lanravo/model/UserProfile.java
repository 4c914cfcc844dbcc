/*
 * Holds another user's public profile as read from JSON, exposed read-only through getters. Trophy
 * counts, win totals and two letter-coded match histories feed the profile screens. The PvP
 * history is the only field that depends on who asked for the profile.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * The public profile of any user, as shown on the profile and trophy screens.
 */
public class UserProfile {
    @Expose private String id;
    @Expose private String username;
    @Expose private String avatarUrl;
    @Expose private String flagUrl;
    /**
     * UTC time in the server's format, e.g. 2017-05-01T12:00:00Z.
     */
    @Expose private String joinedDate;
    @Expose private String shoutout;
    @Expose private LeaderboardInfo leaderboardInfo;
    /**
     * Read together with trophiesTotal as a ratio, e.g. 12 earned of 40.
     */
    @Expose private int trophiesEarned;
    @Expose private int trophiesTotal;
    /**
     * Picture URLs of the trophies on show.
     */
    @Expose private String[] trophyCase;
    @Expose private int wins;
    @Expose private int winStreak;
    /**
     * One letter per match: w (win), l (loss), d (draw), or n for an empty slot.
     */
    @Expose private String recentMatchHistory;
    /**
     * Like recentMatchHistory, for the matches against the requesting user only; may be null.
     */
    @Expose private String pvpMatchHistory;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getJoinedDate() {
        return joinedDate;
    }

    public String getShoutout() {
        return shoutout;
    }

    public LeaderboardInfo getLeaderboardInfo() {
        return leaderboardInfo;
    }

    public int getTrophiesEarned() {
        return trophiesEarned;
    }

    public int getTrophiesTotal() {
        return trophiesTotal;
    }

    /**
     * Returns the array itself, not a copy, so changing its elements changes this profile.
     */
    public String[] getTrophyCase() {
        return trophyCase;
    }

    public int getWins() {
        return wins;
    }

    public int getWinStreak() {
        return winStreak;
    }

    /**
     * For example "wwln" reads as win, win, loss, then an empty slot.
     */
    public String getRecentMatchHistory() {
        return recentMatchHistory;
    }

    public String getPvpMatchHistory() {
        return pvpMatchHistory;
    }
}
