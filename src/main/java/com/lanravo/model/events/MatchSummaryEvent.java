/*
 * Bundles the totals won while away and the finished matches into one Parcelable whose public
 * fields are filled in directly by whoever builds it. writeToParcel and the Parcel constructor use
 * the same order, and the match list travels through Match.CREATOR.
 */
package com.lanravo.model.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.Match;

import java.util.List;

/**
 * The welcome-back summary: the matches finished while the user was away and what they won in
 * them.
 */
public class MatchSummaryEvent implements Parcelable {
    public double totalCash;
    public int totalZ;
    public int totalTicketz;
    public List<Match> matches;

    public MatchSummaryEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(totalCash);
        dest.writeInt(totalZ);
        dest.writeInt(totalTicketz);
        // A null list is written as null and createTypedArrayList gives null back, so matches must
        // be checked before use.
        dest.writeTypedList(matches);
    }

    protected MatchSummaryEvent(Parcel in) {
        totalCash = in.readDouble();
        totalZ = in.readInt();
        totalTicketz = in.readInt();
        matches = in.createTypedArrayList(Match.CREATOR);
    }

    public static final Creator<MatchSummaryEvent> CREATOR = new Creator<MatchSummaryEvent>() {
        @Override
        public MatchSummaryEvent createFromParcel(Parcel in) {
            return new MatchSummaryEvent(in);
        }

        @Override
        public MatchSummaryEvent[] newArray(int size) {
            return new MatchSummaryEvent[size];
        }
    };
}
