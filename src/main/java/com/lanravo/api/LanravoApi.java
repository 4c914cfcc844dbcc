/*
 * Declares the GET calls for game-wide data, and Retrofit builds their implementation from the
 * annotations. Each void method with a Callback runs asynchronously and reports success or failure
 * through that callback. An array type means the server answers with a JSON list, and a plain type
 * means one object.
 */
package com.lanravo.api;

import com.lanravo.model.Leaderboard;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.TicketzPrize;
import com.lanravo.model.TicketzTierStatus;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit 1 declarations of the game-wide data: tournaments, leaderboards, settings, ads,
 * support and Ticketz. The user is the one of the bearer token.
 */
public interface LanravoApi {

    /**
     * The long fills {id}; for example, 42 requests /v1/tournaments/42.
     */
    @GET("/v1/tournaments/{id}")
    void getTournament(@Path("id") long id, Callback<Tournament> cb);

    @GET("/v1/tournament_categories")
    void getTournamentCategories(Callback<TournamentCategory[]> cb);

    /**
     * Lists the leaderboards themselves; their players are fetched page by page through
     * getLeaderboard.
     */
    @GET("/v1/leaderboards")
    void getLeaderboards(Callback<Leaderboard[]> cb);

    /**
     * Pages through the players of a leaderboard. Null query values are left out of the URL.
     */
    @GET("/v1/leaderboards/{id}/players")
    void getLeaderboard(@Path("id") String id,
                        @Query("limit") Integer limit,
                        @Query("starting_after") String startingAfter,
                        @Query("ending_before") String endingBefore,
                        @Query("centered") Boolean centered,
                        Callback<Leaderboard.Player[]> cb);

    @GET("/v1/settings")
    void getSettings(Callback<SettingCell[]> cb);

    @GET("/v1/mopub_ad_units")
    void getMoPubUnits(Callback<MoPubAdUnits[]> cb);

    /**
     * Answers with one object rather than a list, unlike settings and ad units.
     */
    @GET("/v1/replay_settings")
    void getReplaySettings(Callback<ReplaySettings> cb);

    /**
     * One SupportInfo object holds the subjects.
     */
    @GET("/v1/support_ticket_subjects")
    void getSupportTicketSubjects(Callback<SupportInfo> cb);

    @GET("/v1/ticketz_prizes")
    void getTicketzPrizes(Callback<TicketzPrize[]> cb);

    /**
     * No user id is sent, so the status is that of the token's user.
     */
    @GET("/v1/ticketz_tier_status")
    void getTicketzTierStatus(Callback<TicketzTierStatus> cb);
}
