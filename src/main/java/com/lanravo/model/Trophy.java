/*
 * Models a trophy read from JSON that also passes between Android components as a Parcelable, with
 * a nested Prize for its reward. writeToParcel and the Parcel constructor must list the fields in
 * the same order. Prize is written inside the trophy and read back through its own CREATOR.
 * createClaimTrophy builds a nearly empty instance whose only content is the claimed state.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A trophy with the user's progress toward it. State is AWARDED once the goal is reached and
 * CLAIMED once its prize was taken; anything else means in progress.
 */
public class Trophy implements Parcelable {
    @Expose private String id;
    @Expose private String name;
    @Expose private String description;
    @Expose private String pictureUrl;
    @Expose private String state;
    @Expose private Integer progress;
    @Expose private Integer goal;
    @Expose private Prize prize;

    public Trophy() {
    }

    /**
     * The claim request body: only the state is set.
     */
    public static Trophy createClaimTrophy() {
        // Only state is assigned, so every other getter returns null on this instance.
        Trophy t = new Trophy();
        t.state = "CLAIMED";
        return t;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getState() {
        return state;
    }

    public boolean isClaimed() {
        // Compares ignoring case, so "claimed" also counts; AWARDED, any other state and a null
        // state all give false.
        return "CLAIMED".equalsIgnoreCase(state);
    }

    public Integer getProgress() {
        return progress;
    }

    public Integer getGoal() {
        return goal;
    }

    public Prize getPrize() {
        return prize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(pictureUrl);
        dest.writeString(state);
        // writeValue rather than writeInt lets a null progress or goal cross the parcel as null
        // instead of failing on unboxing.
        dest.writeValue(progress);
        dest.writeValue(goal);
        // A null prize is recorded as null, and readParcelable in the constructor gives null back.
        dest.writeParcelable(prize, flags);
    }

    protected Trophy(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        pictureUrl = in.readString();
        state = in.readString();
        // Reads must follow writeToParcel's order exactly; swapping two string reads would
        // silently swap those fields.
        progress = (Integer) in.readValue(Integer.class.getClassLoader());
        goal = (Integer) in.readValue(Integer.class.getClassLoader());
        // Prize's class loader lets readParcelable find Prize.CREATOR.
        prize = in.readParcelable(Prize.class.getClassLoader());
    }

    public static final Creator<Trophy> CREATOR = new Creator<Trophy>() {
        @Override
        public Trophy createFromParcel(Parcel in) {
            return new Trophy(in);
        }

        @Override
        public Trophy[] newArray(int size) {
            return new Trophy[size];
        }
    };

    /**
     * What claiming pays: type "Z" for Z coins, anything else for cash dollars.
     */
    public static class Prize implements Parcelable {
        @Expose private String type;
        /**
         * A float, so a dollar amount such as 0.1 is held only approximately.
         */
        @Expose private float amount;

        public String getType() {
            return type;
        }

        public float getAmount() {
            return amount;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeFloat(amount);
        }

        public static final Creator<Prize> CREATOR = new Creator<Prize>() {
            @Override
            public Prize createFromParcel(Parcel in) {
                // Fields are set directly on the implicit no-arg instance, reading type and then
                // amount, the order writeToParcel writes them.
                Prize p = new Prize();
                p.type = in.readString();
                p.amount = in.readFloat();
                return p;
            }

            @Override
            public Prize[] newArray(int size) {
                return new Prize[size];
            }
        };
    }
}
