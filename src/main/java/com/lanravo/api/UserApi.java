/*
 * Declares the Retrofit REST endpoints for a user's matches, scores, push tokens, shoutouts,
 * profile, transactions, withdrawals, trophies and support tickets, plus the request-body classes
 * some of them send. Methods that take a Callback run asynchronously and report through it, while
 * those that return a value block until the response arrives. Most paths carry a user id as a path
 * segment; /v1/user, /v1/password_resets and /v1/transaction_categories do not. The body classes
 * use snake_case field names such as match_code and previous_match_id.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.model.Device;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.Shoutout;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.SupportTicketComment;
import com.lanravo.model.Tournament;
import com.lanravo.model.Transaction;
import com.lanravo.model.TransactionCategory;
import com.lanravo.model.Trophy;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.model.UserProfile;
import com.lanravo.model.WithdrawalRequest;
import com.lanravo.push.PushToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface UserApi {

    @POST("/v1/users/{id}/matches")
    void joinMatch(@Path("id") final String id,
                   @Query("transactionId") final String transactionId,
                   @Body final JoinMatch m, Callback<Match> cb);

    @GET("/v1/users/{id}/matches/{match_id}")
    void getMatch(@Path("id") final String id, @Path("match_id") final String matchId, Callback<Match> cb);

    /**
     * Same path as the overload above, with paging queries and a Content-Type header taken from
     * the argument added. Null Integer, Boolean or String paging arguments are omitted, so
     * all-null paging gives the plain URL.
     */
    @GET("/v1/users/{id}/matches/{match_id}")
    void getMatch(@Header("Content-Type") final String ignored,
                  @Path("id") final String id,
                  @Path("match_id") final String matchId,
                  @Query("limit") final Integer limit,
                  @Query("starting_after") final String startingAfter,
                  @Query("ending_before") final String endingBefore,
                  @Query("centered") final Boolean centered,
                  Callback<Match> cb);

    @GET("/v1/users/{id}/matches")
    void getMatches(@Path("id") final String id, Callback<Match[]> cb);

    /**
     * Posts to the same endpoint as joinMatch but without transactionId, using a Rematch body that
     * adds is_rematch and previous_match_id to the JoinMatch fields.
     */
    @POST("/v1/users/{id}/matches")
    void createRematch(@Path("id") final String id, @Body final Rematch rematch, Callback<Match> cb);

    @POST("/v1/users/{id}/matches/{match}/players/{player}/heartbeats")
    void createHeartbeatScore(@Path("id") final String id,
                              @Path("match") final String match,
                              @Path("player") final String player,
                              @Body final HeartbeatScore score,
                              Callback<Heartbeat> cb);

    /**
     * The reply is decoded into a raw HashMap rather than a model class.
     */
    @PATCH("/v1/users/{id}/matches/{match}/players/{player}")
    void updateScore(@Path("id") String id,
                     @Path("match") String match,
                     @Path("player") String player,
                     @Query("transactionId") String transactionId,
                     @Body MatchPatch matchPatch,
                     Callback<HashMap> cb);

    /**
     * Send checkin info for the user.
     */
    @POST("/v1/users/{user_id}/checkin")
    void userCheckin(@Path("user_id") String uid, @Body DummyRequest foo, Callback<Response> cb);

    /**
     * Synchronous: blocks the calling thread until the reply arrives, then returns the PushToken
     * decoded from it.
     */
    @POST("/v1/users/{id}/notification_tokens")
    PushToken registerPushToken(@Path("id") String id, @Body PushToken newToken);

    @DELETE("/v1/users/{user_id}/notification_tokens/{token_id}")
    void deletePushToken(@Path("user_id") String uid,
                         @Path("token_id") String tokenId,
                         Callback<Response> cb);

    /**
     * Joining an existing match sends only the caller's device details, through AcceptRematch.
     */
    @POST("/v1/users/{id}/matches/{match}/players")
    void acceptMatch(@Path("id") String userId,
                     @Path("match") String matchId,
                     @Body AcceptRematch accept,
                     Callback<Match> cb);

    @GET("/v1/users/{id}/shoutouts")
    public void getShoutouts(@Path("id") String userId, Callback<Shoutout[]> cb);

    /**
     * Sends exactly the same request as updateUserShoutout: the same verb, path and body type.
     */
    @PATCH("/v1/users/{userId}/shoutouts/{shoutoutId}")
    public void purchaseShoutout(@Path("userId") String userId,
                                 @Path("shoutoutId") String shoutoutId,
                                 @Body Shoutout shoutout, Callback<Shoutout> cb);

    @PATCH("/v1/users/{userId}/shoutouts/{shoutoutId}")
    public void updateUserShoutout(@Path("userId") String userId,
                                   @Path("shoutoutId") String shoutoutId,
                                   @Body Shoutout shoutout, Callback<Shoutout> cb);

    @PATCH("/v1/users/{id}")
    public void updateUser(@Path("id") String aId, @Body UserPatch aUser, Callback<com.lanravo.model.User> cb);

    /**
     * /v1/user names no id, unlike /v1/users/{id} below; each path is offered both as a blocking
     * call and with a Callback.
     */
    @GET("/v1/user")
    public void getUser(Callback<com.lanravo.model.User> cb);

    @GET("/v1/user")
    public com.lanravo.model.User getUser();

    @GET("/v1/users/{id}")
    public com.lanravo.model.User getUser(@Path("id") String aId);

    @GET("/v1/users/{id}")
    public void getUser(@Path("id") String aId, Callback<com.lanravo.model.User> cb);

    @GET("/v1/users/{id}/personal")
    public void getUserPersonalInfo(@Path("id") String aId, Callback<UserPersonalInfo> cb);

    @PATCH("/v1/users/{id}/personal")
    public void updateUserPersonalInfo(@Path("id") String aId, @Body UserPersonalInfo aInfo,
                                       Callback<UserPersonalInfo> cb);

    @GET("/v1/users/{id}/profile")
    public void getUserProfile(@Path("id") String aId, Callback<UserProfile> cb);

    /**
     * Uploaded as a multipart part named avatar; the reply is decoded as a User.
     */
    @Multipart
    @POST("/v1/users/{id}/avatar")
    void setAvatar(@Path("id") String id, @Part("avatar") TypedFile image, Callback<com.lanravo.model.User> cb);

    /**
     * Needs no payload of its own; DummyRequest supplies a fixed body for the POST.
     */
    @POST("/v1/users/{id}/email/verification_tokens")
    void sendEmailVerification(@Path("id") String aId, @Body DummyRequest d, Callback<Response> cb);

    @GET("/v1/users/{id}/friend_invitation")
    public void getFriendInvitation(@Path("id") String userId, Callback<FriendInvitation> cb);

    /**
     * Posts a Transaction as the request body when creating the token.
     */
    @POST("/v1/users/{id}/incentives/download_tokens")
    public void createDownloadIncentiveToken(@Path("id") String userId, @Body Transaction emptyTransaction, Callback<Response> cb);

    /**
     * limit is a primitive int, so it is always sent; startingAfter and category are omitted when
     * null.
     */
    @GET("/v1/users/{id}/transactions")
    void getTransactions(@Path("id") String userId, @Query("limit") int limit, @Query("starting_after") String startingAfter, @Query("category") String category, Callback<Transaction[]> cb);

    @GET("/v1/transaction_categories")
    public void getTransactionCategories(Callback<ArrayList<TransactionCategory>> cb);

    @GET("/v1/users/{user_id}/withdrawal_requests")
    public void getWithdrawalRequests(@Path("user_id") String aId, Callback<WithdrawalRequest[]> cb);

    @DELETE("/v1/users/{user_id}/withdrawal_requests/{id}")
    public void cancelWithdrawalRequest(@Path("user_id") String aUserId, @Path("id") String aId, Callback<Response> cb);

    @GET("/v1/users/{id}/trophies")
    public void getTrophies(@Path("id") String aId, Callback<Trophy[]> cb);

    @PATCH("/v1/users/{userId}/trophies/{trophyId}")
    public void claimTrophy(@Path("userId") String userId,
                            @Path("trophyId") String trophyId,
                            @Body Trophy shoutout, Callback<Trophy> cb);

    /**
     * Identifies the account only through ResetData.email_or_username, so the path carries no user
     * id segment.
     */
    @POST("/v1/password_resets")
    public void resetPassword(@Body ResetData data, Callback<Response> cb);

    @DELETE("/v1/users/{userId}/matches/{matchId}")
    public void declineMatch(@Path("userId") String userId,
                             @Path("matchId") String matchId,
                             Callback<Response> cb);

    @GET("/v1/users/{id}/support_tickets")
    public void getSupportTickets(@Path("id") String userId, Callback<SupportTicket[]> cb);

    @POST("/v1/users/{id}/support_tickets")
    public void sendSupportTicket(@Path("id") String id, @Body SupportTicket supportTicket, Callback<SupportTicket> cb);

    /**
     * Comments are decoded into SupportTicket[], the same type as the ticket list.
     */
    @GET("/v1/users/{userId}/support_tickets/{ticketId}/comments")
    public void getSupportTicketComments(@Path("userId") String userId, @Path("ticketId") String ticketId, Callback<SupportTicket[]> cb);

    @POST("/v1/users/{userId}/support_tickets/{ticketId}/comments")
    public void addSupportTicketComment(@Path("userId") String userId, @Path("ticketId") String ticketId, @Body SupportTicketComment supportTicketComment, Callback<SupportTicket> cb);

    /**
     * Placeholder object to be used as a dummy request body.
     */
    static class DummyRequest { public final String bar = "kat"; }

    /**
     * Because it is declared inside an interface, this and the other body classes are implicitly
     * public and static, so code can build them without a UserApi instance.
     */
    class JoinMatch {
        public final String tournament;
        public final Device device;
        public final String match_code;
        /**
         * Reads the tournament id and the device details for ctx, so m must be non-null.
         */
        public JoinMatch(Context ctx, Tournament m) {
            this.tournament = m.getId();
            this.device = Device.getDevice(ctx);
            // match_code stays null when the tournament has no live event.
            this.match_code = m.getLiveEvent() == null ? null : m.getLiveEvent().getMatch_code_entered();
        }
    }

    /**
     * is_rematch is always true, and previousMatch must be non-null because its id is read.
     */
    class Rematch extends JoinMatch {

        public final boolean is_rematch;
        public final String previous_match_id;
        public Rematch(Context ctx, Tournament t, Match previousMatch) {
            super(ctx, t);
            this.is_rematch = true;
            this.previous_match_id = previousMatch.getId();
        }
    }

    /**
     * Mutable body whose fields callers set before sending; BigDecimal keeps the score free of
     * floating-point rounding.
     */
    class HeartbeatScore {
        public BigDecimal score;
        public String reportedAt;
    }

    class AcceptRematch {
        public final Device device;
        public AcceptRematch(Context ctx) {
            this.device = Device.getDevice(ctx);
        }
    }

    /**
     * Carries a score and a state string for updateScore; the values of state are not checked
     * here.
     */
    class MatchPatch {
        public BigDecimal score;
        public String state;
    }

    /**
     * Used only by resetPassword.
     */
    class ResetData {
        public String email_or_username;
    }

    /**
     * email_opt_in is a boxed Boolean, so it can be left null like the strings.
     */
    class UserPatch {
        public String avatar_url;
        public String username;
        public Boolean email_opt_in;
        public String old_password;
        public String password;
        public String email;
    }

}
