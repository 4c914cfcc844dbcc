/*
 * A code is filled by Gson from the exposed fields, by createFromReadableMap from a React Native
 * map, or from a Parcel. writeToParcel and CREATOR share the order code, amount, isPercent,
 * cashAmount, and must stay in step.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

/**
 * A deposit promo code. amount is in dollars, or a percent of the offer when isPercent is set;
 * cashAmount is the percent of the deposit credited as promo cash.
 */
public class PromoCode implements Parcelable {
    @Expose private String code;
    /**
     * amount 10 means $10 when isPercent is false, and 10% when it is true.
     */
    @Expose private double amount;
    @Expose private boolean isPercent;
    @Expose private double cashAmount;

    public String getCode() {
        return code;
    }

    public double getAmount() {
        return amount;
    }

    public boolean isPercent() {
        return isPercent;
    }

    public double getCashAmount() {
        return cashAmount;
    }

    /**
     * Builds a promo code from a React Native map (code, amount, is_percent, cash_amount); a null
     * map yields null.
     */
    @Nullable
    public static PromoCode createFromReadableMap(@Nullable ReadableMap map) {
        if (map == null) {
            return null;
        }
        PromoCode p = new PromoCode();
        // All four keys are read with no hasKey or isNull check, unlike Player's map constructor.
        p.code = map.getString("code");
        p.amount = map.getDouble("amount");
        p.isPercent = map.getBoolean("is_percent");
        p.cashAmount = map.getDouble("cash_amount");
        return p;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeDouble(amount);
        // isPercent goes as one byte, 1 for true, and CREATOR reads any nonzero byte back as true.
        dest.writeByte((byte) (isPercent ? 1 : 0));
        dest.writeDouble(cashAmount);
    }

    public static final Creator<PromoCode> CREATOR = new Creator<PromoCode>() {
        @Override
        public PromoCode createFromParcel(Parcel in) {
            // With no Parcel constructor, CREATOR sets the fields directly, reading in
            // writeToParcel's order.
            PromoCode p = new PromoCode();
            p.code = in.readString();
            p.amount = in.readDouble();
            p.isPercent = in.readByte() != 0;
            p.cashAmount = in.readDouble();
            return p;
        }

        @Override
        public PromoCode[] newArray(int size) {
            return new PromoCode[size];
        }
    };
}
