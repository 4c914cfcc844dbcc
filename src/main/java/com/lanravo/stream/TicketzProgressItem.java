/*
 * Stateless stream item for the ticketz progress row. It reports view type 1000 and writes nothing
 * to a parcel, so reading it back from a parcel just creates a new instance.
 */
package com.lanravo.stream;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.widget.AdapterItem;

public class TicketzProgressItem implements AdapterItem {
    public static final Parcelable.Creator<TicketzProgressItem> CREATOR = new Parcelable.Creator<TicketzProgressItem>() {
        @Override
        public TicketzProgressItem createFromParcel(Parcel source) {
            return new TicketzProgressItem();
        }

        @Override
        public TicketzProgressItem[] newArray(int size) {
            return new TicketzProgressItem[size];
        }
    };

    @Override
    public int getViewType() {
        return 1000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
