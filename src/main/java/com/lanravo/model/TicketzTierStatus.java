/*
 * Carries tier help text and a list of tiers, each tier with boxed id, multiplier and ticketz
 * amount plus name and image, all marked @Expose for Gson. Both classes are Parcelable: the outer
 * one writes a presence byte ahead of the list so a null list stays null after a round trip, and
 * each Tiers writes its nullable numbers with writeValue. The Parcel constructors read back in the
 * exact write order.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for the ticketz tier status
 */
public class TicketzTierStatus implements Parcelable {
    @Expose
    private String help_text;

    /**
     * No initializer, so the list is null until filled, and callers of getTiers may get null.
     */
    @Expose
    private List<Tiers> tiers ;

    public TicketzTierStatus() {
    }

    public String getHelpText() {
        return help_text;
    }

    public List<Tiers> getTiers() {
        return tiers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.help_text);
        // Byte 0 marks a null list and byte 1 a present one, which the Parcel constructor checks
        // before reading.
        if (tiers == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(tiers);
        }
    }

    protected TicketzTierStatus(Parcel in) {
        this.help_text = in.readString();
        if (in.readByte() == 1) {
            // A fresh list is made here because readList adds into the list it is given.
            tiers = new ArrayList<Tiers>();
            in.readList(tiers, Player.class.getClassLoader());
        } else {
            tiers = null;
        }
    }

    public static final Creator<TicketzTierStatus> CREATOR = new Creator<TicketzTierStatus>() {
        public TicketzTierStatus createFromParcel(Parcel source) {
            return new TicketzTierStatus(source);
        }

        public TicketzTierStatus[] newArray(int size) {
            return new TicketzTierStatus[size];
        }
    };

    public static class Tiers implements Parcelable {
        @Expose
        private Integer id;

        @Expose
        private Integer multiplier;

        @Expose
        private String name;

        @Expose
        private Integer ticketz;

        @Expose
        private String image;

        public Tiers() {

        }

        public Integer getId() {
            return this.id;
        }

        public Integer getMultiplier() {
            return this.multiplier;
        }

        public String getName() {
            return name;
        }

        public Integer getTicketz() {
            return ticketz;
        }

        public String getImage() {
            return image;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeValue tags each boxed Integer, so null ids, multipliers or ticketz amounts read
            // back as null.
            dest.writeValue(this.id);
            dest.writeValue(this.multiplier);
            dest.writeString(this.name);
            dest.writeValue(this.ticketz);
            dest.writeString(this.image);
        }

        /**
         * Reads id, multiplier, name, ticketz and image in the order writeToParcel wrote them.
         */
        protected Tiers(Parcel in) {
            this.id = (Integer) in.readValue(Integer.class.getClassLoader());
            this.multiplier = (Integer) in.readValue(Integer.class.getClassLoader());
            this.name = in.readString();
            this.ticketz = (Integer) in.readValue(Integer.class.getClassLoader());
            this.image = in.readString();
        }

        public static final Creator<Tiers> CREATOR = new Creator<Tiers>() {
            public Tiers createFromParcel(Parcel source) {
                return new Tiers(source);
            }

            public Tiers[] newArray(int size) {
                return new Tiers[size];
            }
        };
    }
}
