/*
 * Holds one shoutout's id, text, price and owned and active flags, each marked @Expose for Gson
 * and copied through a Parcel in a fixed order. Every field is boxed, so any may be null, and
 * writeToParcel and the private Parcel constructor must list them in the same order. Two factories
 * build instances that carry only flags, leaving id, text and price null.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Shoutout implements Parcelable {
    @Expose
    private String id;

    @Expose
    private String text;

    @Expose
    private Integer price;

    @Expose
    private Boolean owned;

    @Expose
    private Boolean active;

    public String getId() {
        return this.id;
    }

    public String getText() {
        return this.text;
    }

    public Integer getPrice() {
        return this.price;
    }

    public Boolean isOwned() {
        return this.owned;
    }

    public Boolean isActive() {
        return this.active;
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.text);
        // writeValue tags each boxed value with its type, so a null price or flag comes back as
        // null after the round trip.
        dest.writeValue(this.price);
        dest.writeValue(this.owned);
        dest.writeValue(this.active);
    }

    public Shoutout() {
    }

    private Shoutout(Parcel in) {
        this.id = in.readString();
        this.text = in.readString();
        this.price = ((Integer) in.readValue(Integer.class.getClassLoader()));
        this.owned = ((Boolean) in.readValue(Boolean.class.getClassLoader()));
        this.active = ((Boolean) in.readValue(Boolean.class.getClassLoader()));
    }

    public static final Creator<Shoutout> CREATOR = new Creator<Shoutout>() {
        public Shoutout createFromParcel(Parcel source) {
            return new Shoutout(source);
        }

        public Shoutout[] newArray(int size) {
            return new Shoutout[size];
        }
    };

    public static Shoutout createBuyShoutOut() {
        Shoutout s = new Shoutout();
        s.owned = true;
        s.active = true;
        return s;
    }

    /**
     * Unlike createBuyShoutOut, owned stays null here rather than false.
     */
    public static Shoutout createActivateShoutOut() {
        Shoutout s = new Shoutout();
        s.active = true;
        return s;
    }
}
