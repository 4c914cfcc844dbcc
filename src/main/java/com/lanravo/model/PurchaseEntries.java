/*
 * Each static factory fills only the fields its payment path needs and leaves the rest null, 0 or
 * false. The offer id is the one field all three paths set. The getters expose the offer and card
 * details, while cvv and the flags have none.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * Request body buying live event entries with a ticket offer, paid by a new card, by the card
 * the server has stored or by PayPal.
 */
public class PurchaseEntries {
    @Expose private int live_event_ticket_offer;
    @Expose private String card_number;
    @Expose private String cvv;
    @Expose private String exp_month;
    @Expose private String exp_year;
    @Expose private String zip;
    @Expose private boolean store_card;
    @Expose private boolean use_stored_card;
    @Expose private String paypal_payment_id;

    /**
     * Pays the offer with the stored card.
     */
    public static PurchaseEntries createCreditDepositUsingStoredInfo(int aOfferId) {
        PurchaseEntries p = new PurchaseEntries();
        p.live_event_ticket_offer = aOfferId;
        // The card fields stay null and store_card false; only the offer and the stored-card flag
        // are set.
        p.use_stored_card = true;
        return p;
    }

    /**
     * Pays the offer with the PayPal payment of the given id.
     */
    public static PurchaseEntries createPayPalPurchaseEntries(int aOfferId, String aPaymentId) {
        PurchaseEntries p = new PurchaseEntries();
        p.live_event_ticket_offer = aOfferId;
        // use_stored_card stays false and every card field stays null.
        p.paypal_payment_id = aPaymentId;
        return p;
    }

    /**
     * Pays the offer with a card. aExp is the expiry as MMYY, e.g. "0719" for July 2019.
     */
    public static PurchaseEntries createPurchaseEntries(int aOfferId, String aCardNumber, String aCvv,
                                                        String aExp, String aZip, boolean aStoreCard,
                                                        boolean aUseStoredCard) {
        PurchaseEntries p = new PurchaseEntries();
        p.live_event_ticket_offer = aOfferId;
        p.card_number = aCardNumber;
        p.cvv = aCvv;
        // Splits after at most two characters, so a four-character MMYY string gives a
        // two-character month and a two-character year. A shorter string goes wholly to the month
        // and leaves no year digits, and Math.min keeps substring in range.
        int split = Math.min(2, aExp.length());
        p.exp_month = aExp.substring(0, split);
        p.exp_year = aExp.substring(split);
        p.zip = aZip;
        p.store_card = aStoreCard;
        // The caller's aUseStoredCard is passed through here, while
        // createCreditDepositUsingStoredInfo always sets it true.
        p.use_stored_card = aUseStoredCard;
        return p;
    }

    public int getLive_event_ticket_offer() {
        return live_event_ticket_offer;
    }

    /**
     * Null when paying with the stored card.
     */
    public String getCard_number() {
        return card_number;
    }

    public String getExp_month() {
        return exp_month;
    }

    public String getExp_year() {
        return exp_year;
    }

    public String getZip() {
        return zip;
    }
}
