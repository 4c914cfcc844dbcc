/*
 * A Transaction travels both ways. Static factories build outgoing requests, each setting type
 * plus the fields its payment path needs. Gson fills the answers, and getBalanceItem turns one
 * into a BalanceItem for the history list. Number fields are boxed so an unset value stays null,
 * and the cash getters read null as 0. writeToParcel and the Parcel constructor share one field
 * order.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lanravo.userBalance.BalanceItem;

import java.text.ParsePosition;
import java.util.Date;

/**
 * A balance movement. The static factories build the request bodies sent to the payment server
 * (only the fields they set are sent, since Gson leaves nulls out); the server answers with the
 * transactions it created, which also carry the amounts and resulting balances.
 */
public class Transaction implements Parcelable {
    /**
     * No factory sets it, so it is filled only in answers.
     */
    @Expose private String id;
    /**
     * In a request: DEPOSIT_CREDIT_CARD, DEPOSIT_STORED_CREDIT_CARD, DEPOSIT_PAYPAL_CLIENT,
     * WITHDRAWAL or CLAIM_TICKETZ_PRIZE. In an answer also e.g. DEPOSIT or BONUS.
     */
    @Expose private String type;
    @Expose private String offerId;
    @Expose private String promoCode;
    @Expose private String cardNumber;
    /**
     * Boxed so request types without a card leave both null.
     */
    @Expose private Integer expMonth;
    @Expose private Integer expYear;
    @Expose private String cvv;
    @Expose private String zipCode;
    /**
     * Asks the server to keep the card for later deposits.
     */
    @Expose private Boolean storeCard;
    @Expose private String paypalPaymentId;
    @Expose private String ticketzPrizeId;
    /**
     * Dollars moved: the amount asked for in a withdrawal, the amount credited in an answer.
     */
    @Expose private Double cashAmount;
    @Expose private Double bonusCashAmount;
    @Expose private Double cashBalance;
    @Expose private Integer zAmount;
    @Expose private Integer zBalance;
    @Expose private Long ticketzAmount;
    @Expose private Long ticketzBalance;
    @Expose private String description;
    @Expose private String gameIconUrl;
    /**
     * UTC time in the server's format, e.g. 2017-05-01T12:00:00Z.
     */
    @Expose private String createdAt;

    public Transaction() {
    }

    /**
     * A card deposit of the offer. Month and year must be numbers, e.g. "07" and "19".
     */
    public static Transaction createCreditDeposit(String aOfferId, String aPromoCode, String aCardNumber,
                                                  String aExpMonth, String aExpYear, String aCvv,
                                                  String aZipCode, boolean aStoreCard) {
        Transaction t = new Transaction();
        t.type = "DEPOSIT_CREDIT_CARD";
        t.offerId = aOfferId;
        t.promoCode = aPromoCode;
        t.cardNumber = aCardNumber;
        // Integer.valueOf parses the text, so "07" becomes 7, and a non-numeric month throws
        // NumberFormatException before anything is sent.
        t.expMonth = Integer.valueOf(aExpMonth);
        t.expYear = Integer.valueOf(aExpYear);
        t.cvv = aCvv;
        t.zipCode = aZipCode;
        // Autoboxed, so this factory always sets storeCard, while the other factories leave it
        // null.
        t.storeCard = aStoreCard;
        return t;
    }

    /**
     * A deposit of the offer charged to the card the server has stored.
     */
    public static Transaction createCreditDepositUsingStoredInfo(String aOfferId, String aPromoCode) {
        Transaction t = new Transaction();
        // No card fields are set, only type, offer and promo code.
        t.type = "DEPOSIT_STORED_CREDIT_CARD";
        t.offerId = aOfferId;
        t.promoCode = aPromoCode;
        return t;
    }

    /**
     * A deposit of the offer already paid through the PayPal SDK, proven by its payment id.
     */
    public static Transaction createPayPalDeposit(String aOfferId, String aPromoCode, String aPaymentId) {
        Transaction t = new Transaction();
        t.type = "DEPOSIT_PAYPAL_CLIENT";
        t.offerId = aOfferId;
        t.promoCode = aPromoCode;
        t.paypalPaymentId = aPaymentId;
        return t;
    }

    /**
     * A withdrawal of aCashAmount dollars with no offer, card or PayPal fields; a null amount
     * stays null.
     */
    public static Transaction createWithdrawalTransaction(Double aCashAmount, String aPromoCode) {
        Transaction t = new Transaction();
        t.type = "WITHDRAWAL";
        t.cashAmount = aCashAmount;
        t.promoCode = aPromoCode;
        return t;
    }

    /**
     * Spends Ticketz on the prize.
     */
    public static Transaction createClaimTicketzPrize(TicketzPrize aPrize) {
        Transaction t = new Transaction();
        t.type = "CLAIM_TICKETZ_PRIZE";
        // Only the prize id is set; aPrize must be non-null, since its getter is called here.
        t.ticketzPrizeId = aPrize.getId();
        return t;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getPromoCode() {
        return promoCode;
    }

    /**
     * Null unless a new card was entered.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getZipCode() {
        return zipCode;
    }

    public double getCashAmount() {
        // An answer without cashAmount reads as 0.0 instead of failing to unbox.
        return cashAmount != null ? cashAmount : 0;
    }

    public double getBonusCashAmount() {
        return bonusCashAmount != null ? bonusCashAmount : 0;
    }

    public double getCashBalance() {
        return cashBalance != null ? cashBalance : 0;
    }

    /**
     * The balance history row: a Ticketz row when the transaction moved Ticketz, else a Z row
     * when it moved Z, else a cash row.
     */
    public BalanceItem getBalanceItem() {
        // createdAt is parsed from position 0 with the shared Match.PARSER, and all three row
        // kinds use that date.
        Date date = Match.PARSER.parse(createdAt, new ParsePosition(0));
        // Ticketz is checked first, so a transaction with both ticketzAmount and zAmount shows as
        // a Ticketz row, and a missing balance prints as "0". For example, ticketzAmount 50 with a
        // null ticketzBalance gives amount "50" and balance "0".
        if (ticketzAmount != null) {
            return new BalanceItem(gameIconUrl, description, date, String.valueOf(ticketzAmount),
                    String.valueOf(ticketzBalance != null ? ticketzBalance : 0), true, true, "TicketZ");
        } else if (zAmount != null) {
            return new BalanceItem(gameIconUrl, description, date, String.valueOf(zAmount),
                    String.valueOf(zBalance != null ? zBalance : 0), true, false, "Z");
        }
        // Cash is the fallback when neither Ticketz nor Z moved, formatted to two decimals;
        // cashAmount 5 and cashBalance 12.5 show as "$5.00" and "$12.50".
        return new BalanceItem(gameIconUrl, description, date, String.format("$%.2f", getCashAmount()),
                String.format("$%.2f", getCashBalance()), false, false, "Cash");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Request and answer fields alike are all written, in the order the Parcel constructor
        // reads them.
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(offerId);
        dest.writeString(promoCode);
        dest.writeString(cardNumber);
        // Boxed fields use writeValue so that a null survives the round trip.
        dest.writeValue(expMonth);
        dest.writeValue(expYear);
        dest.writeString(cvv);
        dest.writeString(zipCode);
        dest.writeValue(storeCard);
        dest.writeString(paypalPaymentId);
        dest.writeString(ticketzPrizeId);
        dest.writeValue(cashAmount);
        dest.writeValue(bonusCashAmount);
        dest.writeValue(cashBalance);
        dest.writeValue(zAmount);
        dest.writeValue(zBalance);
        dest.writeValue(ticketzAmount);
        dest.writeValue(ticketzBalance);
        dest.writeString(description);
        dest.writeString(gameIconUrl);
        dest.writeString(createdAt);
    }

    /**
     * Reads in the order writeToParcel writes; writeValue keeps nulls.
     */
    protected Transaction(Parcel in) {
        // Each readValue cast must match the boxed type that was written; for example,
        // ticketzAmount comes back as a Long, not an Integer.
        ClassLoader loader = Transaction.class.getClassLoader();
        id = in.readString();
        type = in.readString();
        offerId = in.readString();
        promoCode = in.readString();
        cardNumber = in.readString();
        expMonth = (Integer) in.readValue(loader);
        expYear = (Integer) in.readValue(loader);
        cvv = in.readString();
        zipCode = in.readString();
        storeCard = (Boolean) in.readValue(loader);
        paypalPaymentId = in.readString();
        ticketzPrizeId = in.readString();
        cashAmount = (Double) in.readValue(loader);
        bonusCashAmount = (Double) in.readValue(loader);
        cashBalance = (Double) in.readValue(loader);
        zAmount = (Integer) in.readValue(loader);
        zBalance = (Integer) in.readValue(loader);
        ticketzAmount = (Long) in.readValue(loader);
        ticketzBalance = (Long) in.readValue(loader);
        description = in.readString();
        gameIconUrl = in.readString();
        createdAt = in.readString();
    }

    /**
     * Android uses this to rebuild a Transaction from a Parcel, for example one passed in a
     * Bundle.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
