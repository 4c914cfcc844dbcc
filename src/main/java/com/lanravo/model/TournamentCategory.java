/*
 * Groups tournaments under a named category and passes them between Android components as a
 * Parcel, with the nested tournaments written and read through Tournament.CREATOR. The only
 * constructor shown reads a Parcel, so its field order must match writeToParcel. compareTo sorts
 * categories by name in reverse order.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;

import io.vokal.soong.annotation.Unique;

import java.util.ArrayList;
import java.util.List;

/**
 * Naming convention is the same as JSON response from server to it's easier to deserialize with GSON.
 */
public class TournamentCategory implements Parcelable, Comparable<TournamentCategory> {
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    @Unique
    private String type;
    @Expose
    private String highlight_text;
    @Expose
    private List<Tournament> tournaments;

    /**
     * Must read name, description, type and highlight_text in writeToParcel's order before the
     * list.
     */
    private TournamentCategory(Parcel source) {
        name = source.readString();
        description = source.readString();
        type = source.readString();
        highlight_text = source.readString();
        // Allocated before readTypedList, so tournaments is non-null after unparceling, and a null
        // written list becomes an empty one.
        tournaments = new ArrayList<Tournament>();
        source.readTypedList(tournaments, Tournament.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(highlight_text);
        dest.writeTypedList(tournaments);
    }

    public static Creator<TournamentCategory> CREATOR = new Creator<TournamentCategory>() {
        @Override
        public TournamentCategory createFromParcel(Parcel source) {
            return new TournamentCategory(source);
        }

        @Override
        public TournamentCategory[] newArray(int size) {
            return new TournamentCategory[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getHighlightText() {
        return highlight_text;
    }

    /**
     * Returns the stored list itself, without the empty-list fallback that Tournament's list
     * getters use.
     */
    public List<Tournament> getTournaments() {
        return tournaments;
    }

    @Override
    public int compareTo(@NonNull TournamentCategory another) {
        // Reverses natural name order. Example: with this named Arcade and another named Puzzle,
        // Puzzle.compareTo(Arcade) is positive, so Arcade sorts after Puzzle and categories run Z
        // to A.
        return another.getName().compareTo(name);
    }
}
