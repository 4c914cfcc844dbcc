/*
 * Holds the data for one adapter row. A portrait item wraps one trophy, and a landscape item wraps
 * a left trophy and an optional right one. Each trophy has a flag that the adapter sets from its
 * common-index set. Both kinds are written to and read from a Parcel through their CREATOR fields.
 */
package com.lanravo.trophies;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanravo.model.Trophy;
import com.lanravo.widget.AdapterItem;

public abstract class TrophyItem implements AdapterItem {
  /** Abstract portion of the adapter-item. Has a single {@link #getViewType()} implementation. */
  @Override public int getViewType() {
    // Both subclasses share view type 0, so the adapter tells them apart by orientation rather
    // than by type.
    return 0;
  }

  /** Landscape-based item. Two at a time. */
  public static class Landscape extends TrophyItem {
    final Trophy trophyL;
    final Trophy trophyR;
    /**
     * These stay false for the viewer's own trophies, which use the two-argument constructor.
     */
    boolean isLeftTrophyEarned = false;
    boolean isRightTrophyEarned = false;

    public Landscape(@NonNull Trophy aTrophyL, @Nullable Trophy aTrophyR) {
      trophyL = aTrophyL;
      trophyR = aTrophyR;
    }
    public Landscape(@NonNull Trophy aTrophyL, @Nullable Trophy aTrophyR,
                     boolean isleftTrophyEarned, boolean isrightTrophyEarned) {
      trophyL = aTrophyL;
      trophyR = aTrophyR;
      isLeftTrophyEarned = isleftTrophyEarned;
      isRightTrophyEarned = isrightTrophyEarned;
    }

    @Override public int describeContents() {
      return 0;
    }
    /**
     * Fields go out in a fixed order, trophies first and then the two flags as bytes (1 or 0).
     * createFromParcel reads them back in that same order, so any new field must be added at the
     * same position in both.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeValue(trophyL);
      dest.writeValue(trophyR);
      dest.writeByte((byte)(isLeftTrophyEarned?1:0));
      dest.writeByte((byte)(isRightTrophyEarned?1:0));
    }

    public static final Parcelable.Creator<Landscape> CREATOR
        = new Parcelable.Creator<Landscape>() {
      @Override public Landscape createFromParcel(Parcel source) {
        // Java evaluates arguments left to right, so the reads match the write order: left, right,
        // left flag, right flag.
        return new Landscape((Trophy)source.readValue(Trophy.class.getClassLoader()),
                             (Trophy)source.readValue(Trophy.class.getClassLoader()),
                             source.readByte() != 0,
                             source.readByte() != 0);
      }

      @Override public Landscape[] newArray(int size) {
        return new Landscape[size];
      }
    };

  }

  /** Portrait-based item. Single each time. */
  public static class Portrait extends TrophyItem {
    final Trophy trophy;
    boolean isEarned = false;

    public Portrait(@NonNull Trophy aTrophy) {
      trophy = aTrophy;
    }
    public Portrait(@NonNull Trophy aTrophy, boolean isearned) {
      trophy = aTrophy;
      isEarned = isearned;
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      // The Portrait CREATOR reads these back in the same order: trophy, then flag.
      dest.writeValue(trophy);
      dest.writeByte((byte)(isEarned?1:0));
    }

    public static final Parcelable.Creator<Portrait> CREATOR
        = new Parcelable.Creator<Portrait>() {
      @Override public Portrait createFromParcel(Parcel source) {
        return new Portrait((Trophy)source.readValue(Trophy.class.getClassLoader()),
                            source.readByte() != 0);
      }

      @Override public Portrait[] newArray(int size) {
        return new Portrait[size];
      }
    };
  }
}
