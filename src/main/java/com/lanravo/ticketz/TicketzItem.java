/*
 * Adapter items for the ticket prize list. A Portrait item holds one prize, and a Landscape item
 * holds a left prize and a right prize that may be null. Each parcels its prizes with writeValue
 * and reads them back with readValue in the same field order.
 */
package com.lanravo.ticketz;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.model.TicketzPrize;
import com.lanravo.widget.AdapterItem;

public abstract class TicketzItem implements AdapterItem {
  @Override
  public int getViewType() {
    // Every item reports type 0; the adapter picks a layout from its orientation rather than from
    // this value.
    return 0;
  }

  public static class Portrait extends TicketzItem {
    public static final Parcelable.Creator<Portrait> CREATOR = new Parcelable.Creator<Portrait>() {
      @Override
      public Portrait createFromParcel(Parcel source) {
        return new Portrait((TicketzPrize) source.readValue(TicketzPrize.class.getClassLoader()));
      }

      @Override
      public Portrait[] newArray(int size) {
        return new Portrait[size];
      }
    };

    TicketzPrize prize;

    public Portrait(TicketzPrize aPrize) {
      prize = aPrize;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeValue(prize);
    }
  }

  public static class Landscape extends TicketzItem {

    public static final Parcelable.Creator<Landscape> CREATOR = new Parcelable.Creator<Landscape>() {
      @Override
      public Landscape createFromParcel(Parcel source) {
        // The reads follow the order of writeToParcel, left then right. writeValue and readValue
        // carry a null, so an empty right slot stays null after a round trip.
        return new Landscape((TicketzPrize) source.readValue(TicketzPrize.class.getClassLoader()),
            (TicketzPrize) source.readValue(TicketzPrize.class.getClassLoader()));
      }

      @Override
      public Landscape[] newArray(int size) {
        return new Landscape[size];
      }
    };

    TicketzPrize prizeL;
    TicketzPrize prizeR;

    public Landscape(TicketzPrize aPrizeL, TicketzPrize aPrizeR) {
      prizeL = aPrizeL;
      prizeR = aPrizeR;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeValue(prizeL);
      dest.writeValue(prizeR);
    }
  }
}
