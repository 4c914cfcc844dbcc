/*
 * A stream entry that wraps a match along with its section type, whether it is the last entry in
 * its section, and whether its row is expanded. getViewType picks the row layout for the adapter,
 * and the item can be written to and rebuilt from a Parcel.
 */
package com.lanravo.stream;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Match;
import com.lanravo.widget.AdapterItem;

public class MatchStreamItem implements AdapterItem {
    public Match match;
    public MatchType type;
    public boolean isLast;
    /**
     * Also written to the Parcel, so an expanded row stays expanded after the item is rebuilt.
     */
    public boolean toggled;

    @Override
    public int getViewType() {
        // Completed matches give 3 when the category is CANCELED and 2 otherwise, YOUR_TURN gives
        // 4, and every other type gives 1 whatever the category; a null type throws on the switch.
        switch (type) {
            case COMPLETED:
                if ("CANCELED".equals(match.getCategory())) {
                    return 3;
                } else {
                    return 2;
                }
            case YOUR_TURN:
                return 4;
            default:
                if ("STANDARD".equals(match.getCategory())) {
                    return 1;
                } else {
                    return 1;
                }
        }
    }

    /**
     * Leaves every field unset, so match and type must be assigned before getViewType is called.
     */
    public MatchStreamItem() {
    }

    public MatchStreamItem(Match match, MatchType type, boolean isLast) {
        this.match = match;
        this.type = type;
        this.isLast = isLast;
    }

    /**
     * Reads in writeToParcel's order; the two booleans travel as one byte each, with nonzero
     * meaning true.
     */
    protected MatchStreamItem(Parcel in) {
        match = (Match) in.readValue(Match.class.getClassLoader());
        type = (MatchType) in.readValue(MatchType.class.getClassLoader());
        isLast = in.readByte() != 0;
        toggled = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MatchStreamItem> CREATOR = new Parcelable.Creator<MatchStreamItem>() {
        @Override
        public MatchStreamItem createFromParcel(Parcel in) {
            return new MatchStreamItem(in);
        }

        @Override
        public MatchStreamItem[] newArray(int size) {
            return new MatchStreamItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(match);
        dest.writeValue(type);
        dest.writeByte((byte) (isLast ? 1 : 0));
        dest.writeByte((byte) (toggled ? 1 : 0));
    }
}
