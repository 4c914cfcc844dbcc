/*
 * A list item that holds no data: writeToParcel writes nothing and the creator builds a new spacer
 * without reading the parcel, so any two spacers are interchangeable.
 */
package com.lanravo.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Empty gap between groups of a list; it carries no state.
 */
public class SpacerItem implements AdapterItem {

    public static final Parcelable.Creator<SpacerItem> CREATOR = new Parcelable.Creator<SpacerItem>() {
        @Override
        public SpacerItem createFromParcel(Parcel source) {
            return new SpacerItem();
        }

        @Override
        public SpacerItem[] newArray(int size) {
            return new SpacerItem[size];
        }
    };

    /**
     * Every spacer reports the same type, 100, so the adapter gives all spacers one kind of
     * holder.
     */
    @Override
    public int getViewType() {
        return 100;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
