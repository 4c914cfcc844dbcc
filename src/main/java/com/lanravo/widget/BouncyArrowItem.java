/*
 * Adapter item carrying one highlight string that can be written to and rebuilt from a Parcel.
 */
package com.lanravo.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class BouncyArrowItem implements AdapterItem {

    private String highlightText;

    public String getHighlightText() {
        return highlightText;
    }

    public BouncyArrowItem(String highlightText) {
        this.highlightText = highlightText;
    }

    public BouncyArrowItem(Parcel source) {
        highlightText = source.readString();
    }

    @Override
    public int getViewType() {
        // Fixed view type 20, which an adapter can use to choose this item's layout.
        return 20;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the string. The Parcel constructor reads it back in the same order, and
        // CREATOR calls that constructor.
        dest.writeString(highlightText);
    }

    public static final Parcelable.Creator<BouncyArrowItem> CREATOR = new Parcelable.Creator<BouncyArrowItem>() {
        @Override
        public BouncyArrowItem createFromParcel(Parcel source) {
            return new BouncyArrowItem(source);
        }

        @Override
        public BouncyArrowItem[] newArray(int size) {
            return new BouncyArrowItem[size];
        }
    };
}
