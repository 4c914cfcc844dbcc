/*
 * Wraps one Shoutout as a list item that can be parcelled for saved state, and reports whether it
 * should be drawn as collected or uncollected.
 */
package com.lanravo.shoutout;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Shoutout;
import com.lanravo.widget.AdapterItem;

public class ShoutoutItem implements AdapterItem {

    public static final Parcelable.Creator<ShoutoutItem> CREATOR = new Parcelable
            .Creator<ShoutoutItem>() {
        @Override
        public ShoutoutItem createFromParcel(Parcel source) {
            return new ShoutoutItem(source);
        }

        @Override
        public ShoutoutItem[] newArray(int size) {
            return new ShoutoutItem[size];
        }
    };

    public final Shoutout shoutout;

    public ShoutoutItem(final Shoutout aShoutout) {
        shoutout = aShoutout;
    }

    private ShoutoutItem(final Parcel aSource) {
        // readValue uses Shoutout's class loader to rebuild the value written by writeToParcel, so
        // the two must stay in step.
        shoutout = (Shoutout) aSource.readValue(Shoutout.class.getClassLoader());
    }

    @Override
    public int getViewType() {
        // Owned gives 5 (collected); anything else gives 6 (uncollected).
        if (shoutout.isOwned()) {
            return ShoutoutAdapter.COLLECTED_SHOUTOUT_ITEM_TYPE;
        }
        return ShoutoutAdapter.UNCOLLECTED_SHOUTOUT_ITEM_TYPE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(shoutout);
    }
}
