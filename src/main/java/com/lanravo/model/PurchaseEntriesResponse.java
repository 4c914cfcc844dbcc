/*
 * Gson builds this from the server's answer, and it is passed between components as a Parcelable
 * holding that single count.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * The answer to an entry purchase: the live event entries the user now has.
 */
public class PurchaseEntriesResponse implements Parcelable {
    /**
     * A boxed Integer, so a missing count stays null rather than 0; callers must check it before
     * unboxing.
     */
    @Expose private Integer entriesRemaining;

    public Integer getEntriesRemaining() {
        return entriesRemaining;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue and readValue carry a null through the parcel, which writeInt could not.
        dest.writeValue(entriesRemaining);
    }

    public static final Creator<PurchaseEntriesResponse> CREATOR = new Creator<PurchaseEntriesResponse>() {
        @Override
        public PurchaseEntriesResponse createFromParcel(Parcel in) {
            PurchaseEntriesResponse r = new PurchaseEntriesResponse();
            r.entriesRemaining = (Integer) in.readValue(Integer.class.getClassLoader());
            return r;
        }

        @Override
        public PurchaseEntriesResponse[] newArray(int size) {
            return new PurchaseEntriesResponse[size];
        }
    };
}
