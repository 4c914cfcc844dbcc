/*
 * A player comes from three sources: Gson over the exposed fields, a React Native ReadableMap, or
 * a Parcel via CREATOR. The Parcel constructor and writeToParcel must keep one field order. The
 * map constructor never sets matchRemoteId, so setMatchRemoteId must be called before storing.
 * Equality and hashing use id alone, while sorting uses position, so the two can disagree for the
 * same pair of players.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

import io.vokal.soong.Model;
import io.vokal.soong.annotation.Unique;

import java.util.ArrayList;

/**
 * One entrant of a match, stored beside its match. Rows are unique on id. Players are equal when
 * their ids are, and sort by position, lowest first.
 */
@Unique(columns = "id")
public class Player extends Model implements Parcelable, Comparable<Player> {
    /**
     * Unique as a column and as the key of equals and hashCode; a null id makes a player equal
     * only to itself.
     */
    @Expose @Unique private String id;
    @Expose private String userId;
    @Expose private String name;
    @Expose private String avatarUrl;
    @Expose private String thumbnailUrl;
    @Expose private String flagUrl;
    /**
     * PENDING, STARTED, FINISHED or ABORTED.
     */
    @Expose private String state;
    /**
     * score and bestScore stay 0 when the map leaves them out or sends null.
     */
    @Expose private double score;
    @Expose private double bestScore;
    /**
     * Place in the match, 1 for the winner; 0 while unknown.
     */
    @Expose private int position;
    @Expose private boolean isWinner;
    @Expose private boolean isTie;
    @Expose private double cashPrize;
    @Expose private int zPrize;
    @Expose private int ticketzPrize;
    @Expose private String shoutout;
    @Expose private String replayUrl;
    /**
     * Id of the match this row belongs to; the stream screens query players by it. Not part of
     * the server's JSON: set before the row is stored.
     */
    private String matchRemoteId;

    public Player() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; each boolean comes back from
     * one byte, where any nonzero value means true.
     */
    protected Player(Parcel in) {
        id = in.readString();
        userId = in.readString();
        name = in.readString();
        avatarUrl = in.readString();
        thumbnailUrl = in.readString();
        flagUrl = in.readString();
        state = in.readString();
        score = in.readDouble();
        bestScore = in.readDouble();
        position = in.readInt();
        isWinner = in.readByte() != 0;
        isTie = in.readByte() != 0;
        cashPrize = in.readDouble();
        zPrize = in.readInt();
        ticketzPrize = in.readInt();
        shoutout = in.readString();
        replayUrl = in.readString();
        matchRemoteId = in.readString();
    }

    /**
     * Keys are the server's JSON names; missing or null keys leave the defaults.
     */
    protected Player(ReadableMap in) {
        // String fields become null when the key is missing or null, so null checks such as the
        // one in getAvailableThumbnailUrl also work for players built from a map.
        id = getString(in, "id");
        userId = getString(in, "user_id");
        name = getString(in, "name");
        avatarUrl = getString(in, "avatar_url");
        thumbnailUrl = getString(in, "thumbnail_url");
        flagUrl = getString(in, "flag_url");
        state = getString(in, "state");
        // Number and boolean keys are read only when present and non-null, because a primitive
        // field has no null to hold.
        if (has(in, "score")) {
            score = in.getDouble("score");
        }
        if (has(in, "best_score")) {
            bestScore = in.getDouble("best_score");
        }
        if (has(in, "position")) {
            // position stays 0, the unknown value, when the key is missing or null.
            position = in.getInt("position");
        }
        if (has(in, "is_winner")) {
            isWinner = in.getBoolean("is_winner");
        }
        if (has(in, "is_tie")) {
            isTie = in.getBoolean("is_tie");
        }
        if (has(in, "cash_prize")) {
            cashPrize = in.getDouble("cash_prize");
        }
        if (has(in, "z_prize")) {
            zPrize = in.getInt("z_prize");
        }
        if (has(in, "ticketz_prize")) {
            ticketzPrize = in.getInt("ticketz_prize");
        }
        shoutout = getString(in, "shoutout");
        replayUrl = getString(in, "replay_url");
    }

    private static boolean has(ReadableMap in, String key) {
        // Both checks are needed, because a key can be present with a null value.
        return in.hasKey(key) && !in.isNull(key);
    }

    private static String getString(ReadableMap in, String key) {
        return has(in, key) ? in.getString(key) : null;
    }

    /**
     * Returns null for a null array, not an empty list.
     */
    @Nullable
    public static ArrayList<Player> createFromReadableArray(@Nullable ReadableArray array) {
        // Each element must be a map; the list keeps the array's order.
        ArrayList<Player> result = null;
        if (array != null) {
            result = new ArrayList<>();
            for (int i = 0; i < array.size(); ++i) {
                result.add(new Player(array.getMap(i)));
            }
        }
        return result;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * The thumbnail when there is one, else the full avatar.
     */
    public String getAvailableThumbnailUrl() {
        // A player with only an avatar URL gets that URL here; with both URLs set, the thumbnail
        // wins.
        return thumbnailUrl != null ? thumbnailUrl : avatarUrl;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getState() {
        return state;
    }

    public boolean isPending() {
        // Putting the constant first keeps a null state from throwing, so all four state checks
        // just return false.
        return "PENDING".equals(state);
    }

    public boolean isStarted() {
        return "STARTED".equals(state);
    }

    public boolean isFinished() {
        return "FINISHED".equals(state);
    }

    public boolean isAborted() {
        return "ABORTED".equals(state);
    }

    public double getScore() {
        return score;
    }

    public double getBestScore() {
        return bestScore;
    }

    public int getPosition() {
        return position;
    }

    public boolean isWinner() {
        return isWinner;
    }

    public boolean isTie() {
        return isTie;
    }

    public double getCashPrize() {
        return cashPrize;
    }

    public int getZPrize() {
        return zPrize;
    }

    public int getTicketzPrize() {
        return ticketzPrize;
    }

    public String getShoutout() {
        return shoutout;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public void setMatchRemoteId(String matchRemoteId) {
        this.matchRemoteId = matchRemoteId;
    }

    @Override
    public boolean equals(Object o) {
        // An id-less player equals only the same instance, which fits hashCode returning 0 for a
        // null id.
        return this == o || (o instanceof Player && id != null && id.equals(((Player) o).id));
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int compareTo(@NonNull Player another) {
        // Sorts ascending by position, so positions 1, 2, 0 sort as 0, 1, 2, and players whose
        // place is unknown come first.
        return Integer.valueOf(position).compareTo(another.position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel format; any new field must go at the same spot in
        // Player(Parcel).
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(avatarUrl);
        dest.writeString(thumbnailUrl);
        dest.writeString(flagUrl);
        dest.writeString(state);
        dest.writeDouble(score);
        dest.writeDouble(bestScore);
        dest.writeInt(position);
        // Each boolean goes as one byte, 1 or 0, which the Parcel constructor reads back with !=
        // 0.
        dest.writeByte((byte) (isWinner ? 1 : 0));
        dest.writeByte((byte) (isTie ? 1 : 0));
        dest.writeDouble(cashPrize);
        dest.writeInt(zPrize);
        dest.writeInt(ticketzPrize);
        dest.writeString(shoutout);
        dest.writeString(replayUrl);
        dest.writeString(matchRemoteId);
    }

    /**
     * Android uses this to rebuild players from a Parcel, for example one passed in a Bundle.
     */
    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
