/*
 * A stream section header item. It holds string and drawable resource ids for its title and icon,
 * a count of further entries, and the match type that its more button filters on, and it can be
 * written to and rebuilt from a Parcel.
 */
package com.lanravo.stream;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.widget.AdapterItem;

public class HeaderStreamItem implements AdapterItem {
    public int title;
    public int icon;
    public int total;
    public MatchType filter;

    @Override
    public int getViewType() {
        // View type 0 marks headers, apart from the 1 to 4 that match rows return.
        return 0;
    }

    public HeaderStreamItem(int title, int icon, int total, MatchType filter) {
        this.title = title;
        this.icon = icon;
        this.total = total;
        this.filter = filter;
    }

    /**
     * Fields are read in the order writeToParcel writes them; changing one order without the other
     * corrupts every field after the change.
     */
    protected HeaderStreamItem(Parcel in) {
        title = in.readInt();
        icon = in.readInt();
        total = in.readInt();
        filter = (MatchType) in.readValue(MatchType.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(title);
        dest.writeInt(icon);
        dest.writeInt(total);
        dest.writeValue(filter);
    }

    public static final Parcelable.Creator<HeaderStreamItem> CREATOR = new Parcelable.Creator<HeaderStreamItem>() {
        @Override
        public HeaderStreamItem createFromParcel(Parcel in) {
            return new HeaderStreamItem(in);
        }

        @Override
        public HeaderStreamItem[] newArray(int size) {
            return new HeaderStreamItem[size];
        }
    };
}
