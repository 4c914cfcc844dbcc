/*
 * Describes one prize that costs ticketz, with its cash value, type and display texts and URLs,
 * every field marked @Expose for Gson. It passes through a Parcel field by field, and toString
 * gives a one-line summary.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class TicketzPrize implements Parcelable {
    @Expose
    private String id;

    /**
     * Held as long, so it is written with writeLong and read with readLong; changing the type
     * means changing both.
     */
    @Expose
    private long ticketz_cost;

    @Expose
    private float cash_value;

    @Expose
    private String type;

    @Expose
    private String title;

    @Expose
    private String subtitle;

    @Expose
    private String description;

    @Expose
    private String image_url;

    @Expose
    private String details_url;

    @Expose
    private String banner;

    public String getId() {
        return id;
    }

    public long getTicketzCost() {
        return ticketz_cost;
    }

    public float getCashValue() {
        return cash_value;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getDetailsUrl() {
        return details_url;
    }

    public String getBanner() {
        return banner;
    }

    @Override
    public String toString() {
        // %,d groups thousands by the default locale; with id p1, type cash, title Gift and cost
        // 12500 an English locale gives "[p1:cash] Gift - 12,500 " with the trailing space kept.
        return String.format("[%s:%s] %s - %,d ", id, type, title, ticketz_cost);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ten writes run in the same order as the reads in createFromParcel; moving one shifts
        // every later field.
        dest.writeString(this.id);
        dest.writeLong(this.ticketz_cost);
        dest.writeFloat(this.cash_value);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.description);
        dest.writeString(this.image_url);
        dest.writeString(this.details_url);
        dest.writeString(this.banner);
    }

    public static final Parcelable.Creator<TicketzPrize> CREATOR = new Parcelable.Creator<TicketzPrize>() {
        public TicketzPrize createFromParcel(Parcel in) {
            // Builds through the implicit no-arg constructor and sets the private fields directly.
            TicketzPrize tp = new TicketzPrize();
            tp.id = in.readString();
            tp.ticketz_cost = in.readLong();
            tp.cash_value = in.readFloat();
            tp.type = in.readString();
            tp.title = in.readString();
            tp.subtitle = in.readString();
            tp.description = in.readString();
            tp.image_url = in.readString();
            tp.details_url = in.readString();
            tp.banner = in.readString();
            return tp;
        }

        public TicketzPrize[] newArray(int size) {
            return new TicketzPrize[size];
        }
    };

}
