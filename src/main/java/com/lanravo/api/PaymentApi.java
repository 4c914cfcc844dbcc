/*
 * Declares the asynchronous POSTs of the payment host. Each call is scoped to a user id in the
 * path and sends a JSON body. Retrofit builds the implementation and reports through the callback.
 */
package com.lanravo.api;

import com.lanravo.model.PurchaseEntries;
import com.lanravo.model.PurchaseEntriesResponse;
import com.lanravo.model.Transaction;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit 1 declarations of the payment host: deposits, withdrawals, prize claims and entry
 * purchases.
 */
public interface PaymentApi {

    /**
     * transactionId is the caller's request id, so the server can spot a resent request. The
     * callback gets the transactions the request created.
     */
    @POST("/v1/users/{id}/transactions")
    void createNewTransaction(@Path("id") String userId,
                              @Query("transactionId") String transactionId,
                              @Body Transaction transaction,
                              Callback<Transaction[]> cb);

    /**
     * Answers with a PurchaseEntriesResponse instead of the transaction list that
     * createNewTransaction returns.
     */
    @POST("/v1/users/{id}/ticket_purchases")
    void purchaseTickets(@Path("id") String userId,
                         @Body PurchaseEntries purchaseEntries,
                         Callback<PurchaseEntriesResponse> cb);
}
