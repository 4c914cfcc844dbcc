/*
 * Models one leaderboard from the server, with its prize table, top players and the current user's
 * own entry, plus a helper that turns a rank into display text. Gson fills the @Expose fields;
 * start and end times stay as strings and are parsed lazily into Dates on first access, and those
 * cached Dates travel through the Parcel so a rebuilt copy need not parse again. The nested Prize
 * and Player types are parcelled inside the outer writeToParcel, so the outer and inner read and
 * write orders must stay in step.
 */
package com.lanravo.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.lanravo.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Leaderboard implements Parcelable {

    /**
     * Shared by all instances; timestamps carry no zone suffix and are read as UTC, so a value of
     * 12:00:00 is taken as noon UTC, not local noon.
     */
    public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    static {
        PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Filled from string resources on the first getPlaceString call and kept for the life of the
     * process, so a later locale change is not picked up.
     */
    static String[] sRankOrdinals = null;
    @Expose private String id;
    @Expose private String type;
    @Expose private String state;
    @Expose private String starts_at;
    @Expose private String ends_at;
    /**
     * Initialised empty so the Parcel creator can read typed lists straight into them; Gson may
     * replace them with the parsed lists.
     */
    @Expose private List<Prize> prizes = new ArrayList<>();
    @Expose private List<Player> top_players = new ArrayList<>();
    @Expose private Player player;
    @Expose private int num_players;
    @Expose private int games_to_unlock;
    @Expose private boolean locked;
    @Expose private float total_prizes;

    private Date startsAtDate;
    private Date endsAtDate;

    public float getTotalPrizes() {
        return total_prizes;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getState() {
        return state;
    }

    public Date getStartsAt() {
        if (startsAtDate == null) {
            // Parsing starts at offset 0 and returns null instead of throwing when the text does
            // not match; a successful result is cached so later calls skip parsing.
            startsAtDate = PARSER.parse(starts_at, new ParsePosition(0));
        }
        return startsAtDate;
    }

    public Date getEndsAt() {
        if (endsAtDate == null) {
            endsAtDate = PARSER.parse(ends_at, new ParsePosition(0));
        }
        return endsAtDate;
    }

    public List<Prize> getPrizes() {
        return prizes;
    }

    public List<Player> getTopPlayers() {
        return top_players;
    }

    public Player getPlayer() {
        return player;
    }

    public int getNumPlayers() {
        return num_players;
    }

    public int getGamesToUnlock() {
        return games_to_unlock;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isCash() {
        return "CASH".equals(type);
    }

    public boolean isZ() {
        return "Z".equals(type);

    }

    @Override
    public String toString() {
        // Example: id 7, type CASH, state OPEN, locked with 3 games left gives "[7] CASH: OPEN
        // LOCKED (3)"; when unlocked the text ends with a trailing space.
        return String.format("[%s] %s: %s %s",
                id, type, state, locked ? "LOCKED ("+games_to_unlock+")" : "");
    }

    /* Parcelable stuff */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(state);
        dest.writeString(starts_at);
        dest.writeString(ends_at);
        dest.writeTypedList(prizes);
        dest.writeTypedList(top_players);
        dest.writeParcelable(player, flags);
        dest.writeInt(num_players);
        dest.writeInt(games_to_unlock);
        dest.writeByte(locked ? (byte) 1 : (byte) 0);
        // Dates not yet parsed are written as -1 and come back as null, so the lazy getters parse
        // them again after unparcelling.
        dest.writeLong(startsAtDate != null ? startsAtDate.getTime() : -1);
        dest.writeLong(endsAtDate != null ? endsAtDate.getTime() : -1);
        dest.writeFloat(total_prizes);
    }

    public static final Creator<Leaderboard> CREATOR = new Creator<Leaderboard>() {
        @Override
        public Leaderboard createFromParcel(Parcel in) {
            Leaderboard l = new Leaderboard();
            l.id = in.readString();
            l.type = in.readString();
            l.state = in.readString();
            l.starts_at = in.readString();
            l.ends_at = in.readString();
            // Reads into the lists the no-arg constructor already created, in the same order they
            // were written.
            in.readTypedList(l.prizes, Leaderboard.Prize.CREATOR);
            in.readTypedList(l.top_players, Leaderboard.Player.CREATOR);
            // Uses Player's class loader so the Parcelable written by writeParcelable can be
            // resolved; a null player was written as null and reads back as null.
            l.player = in.readParcelable(Leaderboard.Player.class.getClassLoader());
            l.num_players = in.readInt();
            l.games_to_unlock = in.readInt();
            l.locked = in.readByte() != 0;
            long tmpStartsAtDate = in.readLong();
            l.startsAtDate = tmpStartsAtDate == -1 ? null : new Date(tmpStartsAtDate);
            long tmpEndsAtDate = in.readLong();
            l.endsAtDate = tmpEndsAtDate == -1 ? null : new Date(tmpEndsAtDate);
            l.total_prizes = in.readFloat();
            return l;
        }

        @Override
        public Leaderboard[] newArray(int size) {
            return new Leaderboard[size];
        }
    };

    /**
     * Appends an ordinal suffix from the resource array: index 1 to 3 for last digits 1 to 3, and
     * index 0 for everything else, including 11, 12 and 13; places of 100 and above get no suffix.
     * Examples: 1 uses index 1, 12 uses index 0, 22 uses index 2, 57 uses index 0, and 150 is
     * returned as plain "150".
     */
    public static String getPlaceString(Context aContext, int aPlace) {
        if (sRankOrdinals == null) {
            // The Context is needed only on the first call; later calls ignore it.
            sRankOrdinals = aContext.getResources().getStringArray(R.array.skz_leader_rank_ordinals);
        }
        String num = Integer.toString(aPlace);
        if (aPlace < 100) {
            if (aPlace >= 11 && aPlace <= 13) {
                num += sRankOrdinals[0];
            } else {
                final int lastDigit = aPlace % 10;
                if (lastDigit < 4) {
                    num += sRankOrdinals[lastDigit];
                } else {
                    num += sRankOrdinals[0];
                }
            }
        }

        return num;
    }

    /**
     * Parcelled as place then amount, and CREATOR reads them back in that order into an instance
     * made with the implicit no-arg constructor.
     */
    public static class Prize implements Parcelable {
        @Expose private int place;
        @Expose private float amount;

        public int getPlace() {
            return place;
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
            dest.writeInt(place);
            dest.writeFloat(amount);
        }

        public static final Creator<Prize> CREATOR = new Creator<Prize>() {
            @Override
            public Prize createFromParcel(Parcel source) {
                Prize p = new Prize();
                p.place = source.readInt();
                p.amount = source.readFloat();
                return p;
            }

            @Override
            public Prize[] newArray(int size) {
                return new Prize[size];
            }
        };
    }

    /**
     * One ranked entry. Equality, hashCode and ordering all use place alone, so two different
     * users on the same place count as equal in sets and maps, and sorting puts lower place
     * numbers first.
     */
    public static class Player implements Parcelable, Comparable<Player> {
        @Expose private String id;
        @Expose private String user_id;
        @Expose private String name;
        @Expose private String picture_url;
        @Expose private String flag_url;
        @Expose private int place;
        @Expose private float winnings;
        @Expose private String updated_at;

        public String getUpdatedDate() {
            return updated_at;
        }

        public String getId() {
            return id;
        }

        public String getUserId() {
            return user_id;
        }

        public String getName() {
            return name;
        }

        public String getPictureUrl() {
            return picture_url;
        }

        public String getFlagUrl() {
            return flag_url;
        }

        public int getPlace() {
            return place;
        }

        protected void setPlace(int place) {
            this.place = place;
        }

        public float getWinnings() {
            return winnings;
        }

        @Override
        public String toString() {
            return String.format("[%s] %s: %.2f (%d) %s",
                    user_id, name, winnings, place, updated_at);
        }

        @Override
        public int describeContents() {
          return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order of writes must match the field reads in CREATOR below.
            dest.writeString(id);
            dest.writeString(user_id);
            dest.writeString(name);
            dest.writeString(picture_url);
            dest.writeInt(place);
            dest.writeFloat(winnings);
            dest.writeString(updated_at);
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o != null && o instanceof Player
                    && place == ((Player)o).place);
        }

        @Override
        public int hashCode() {
            return place;
        }

        @Override
        public int compareTo(@NonNull Player another) {
            // Ascending by place, so place 1 sorts before place 2.
            return Integer.valueOf(this.place).compareTo(Integer.valueOf(another.getPlace()));
        }

        public static final Creator<Player> CREATOR = new Creator<Player>() {
            @Override
            public Player createFromParcel(Parcel source) {
                Player p = new Player();
                p.id = source.readString();
                p.user_id = source.readString();
                p.name = source.readString();
                p.picture_url = source.readString();
                p.place = source.readInt();
                p.winnings = source.readFloat();
                p.updated_at = source.readString();
                return p;
            }

            @Override
            public Player[] newArray(int size) {
                return new Player[size];
            }
        };
    }
    
}
