/*
 * Match stream groups that can be put in a Parcel, written as their ordinal and read back by
 * indexing values().
 */
package com.lanravo.stream;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The groups of the match stream.
 */
public enum MatchType implements Parcelable {
    YOUR_TURN,
    COMPLETED,
    PENDING;

    public static final Parcelable.Creator<MatchType> CREATOR = new Parcelable.Creator<MatchType>() {
        @Override
        public MatchType createFromParcel(Parcel in) {
            // Reading depends on the order of the constants: reordering or inserting constants
            // changes what an earlier written parcel decodes to, and an out-of-range int throws.
            return values()[in.readInt()];
        }

        @Override
        public MatchType[] newArray(int size) {
            return new MatchType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
