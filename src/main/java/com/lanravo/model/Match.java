/*
 * Models one match for persistence through the soong Model base and for transport between
 * components and the React Native bridge. A Match comes from the public no-arg constructor, from a
 * bridge ReadableMap through createFromReadableMap, or from a Parcel through CREATOR. The Parcel
 * form carries identity, timing, category, flags, the seen marker, players and rules, but not the
 * random-seed fields, the strategy or recordReplay. Start and finish times stay as strings until a
 * getter parses and caches them.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

import io.vokal.soong.Model;
import io.vokal.soong.annotation.Unique;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Declares id as the unique column for the Model base class.
 */
@Unique(columns = "id")
public class Match extends Model implements Parcelable {
    /**
     * Unlike Leaderboard's parser, this one expects a literal Z after the seconds and reads the
     * time as UTC.
     */
    public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
        PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Expose @Unique private String id;
    @Expose private String name;
    @Expose private long tournamentId;
    @Expose private String startedAt;
    @Expose private String finishedAt;
    @Expose private String category;
    @Expose private String type;
    @Expose private boolean canChallengeRematch;
    @Expose private boolean isRematch;
    @Expose private String replayUrl;
    /**
     * Tri-state: null means never marked, and hasBeenSeen treats null the same as false.
     */
    private Boolean seen;

    @Expose private List<Player> players;
    @Expose private List<Tournament.Rule> rules;
    @Expose private long randomNumberSeed;
    @Expose long[] randomNumberSeeds;
    @Expose private String randomNumberStrategy;
    @Expose private Boolean recordReplay;

    private Date startedAtDate = null;
    private Date finishedAtDate = null;

    public Match() {

    }

    protected Match(Parcel in) {
        id = in.readString();
        name = in.readString();
        tournamentId = in.readLong();
        startedAt = in.readString();
        finishedAt = in.readString();
        category = in.readString();
        type = in.readString();
        canChallengeRematch = in.readByte() != 0;
        isRematch = in.readByte() != 0;
        replayUrl = in.readString();
        byte seenVal = in.readByte();
        // Byte 2 encodes null, 1 true and 0 false, matching writeToParcel.
        seen = seenVal == 2 ? null : seenVal != 0;
        // A leading byte of 1 means a list follows and 0 means the list was null, so null and
        // empty lists stay distinct after parcelling.
        if (in.readByte() == 1) {
            players = new ArrayList<>();
            in.readList(players, Player.class.getClassLoader());
        } else {
            players = null;
        }
        if (in.readByte() == 1) {
            rules = new ArrayList<>();
            in.readList(rules, Tournament.Rule.class.getClassLoader());
        } else {
            rules = null;
        }
    }

    protected Match(ReadableMap in) {
        id = in.getString("id");
        name = in.getString("name");
        // Numbers cross the bridge as doubles, so the id is read as a double and cast; 42.0
        // becomes 42L.
        tournamentId = (long)in.getDouble("tournament_id");
        startedAt = in.getString("started_at");
        finishedAt = in.getString("finished_at");
        category = in.getString("category");
        type = in.getString("type");
        canChallengeRematch = in.getBoolean("can_challenge_rematch");
        isRematch = in.getBoolean("is_rematch");

        if (in.hasKey("random_number_seed") && !in.isNull("random_number_seed")) {
            // Read as a double and truncated toward zero, so unsigned 32-bit seeds keep their value.
            randomNumberSeed = (long) in.getDouble("random_number_seed");
        }

        if (in.hasKey("random_number_seeds") && !in.isNull("random_number_seeds")) {
            ReadableArray seeds = in.getArray("random_number_seeds");
            randomNumberSeeds = new long[seeds.size()];
            for (int i = 0; i < seeds.size(); i++) {
                // Each seed is truncated the same way as the single seed; the array stays null
                // when the key is absent or null.
                randomNumberSeeds[i] = (long) seeds.getDouble(i);
            }
        }

        randomNumberStrategy = in.getString("random_number_strategy");

        players = Player.createFromReadableArray(in.getArray("players"));
        rules = Tournament.Rule.createFromReadableArray(in.getArray("rules"));

        if (in.hasKey("record_replay") && !in.isNull("record_replay")) {
            recordReplay = in.getBoolean("record_replay");
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTournamentId() {
        return tournamentId;
    }

    public Date getStartedAt() {
        if (startedAtDate == null && startedAt != null) {
            startedAtDate = PARSER.parse(startedAt, new ParsePosition(0));
        }

        return startedAtDate;
    }

    public Date getFinishedAt() {
        if (finishedAtDate == null && finishedAt != null) {
            finishedAtDate = PARSER.parse(finishedAt, new ParsePosition(0));
        }

        return finishedAtDate;
    }

    /**
     * Keeps the low 32 bits of each stored seed and reinterprets them as a signed int: 3000000000
     * becomes -1294967296, while 5 stays 5.
     */
    public int[] getRandomNumberSeeds() {
        int[] result = new int[randomNumberSeeds.length];
        long longIntMask = ((long)1 << 32) - 1; // 0xffffffff

        for (int i=0; i < result.length; i++) {
            result[i] = (int)(randomNumberSeeds[i] & longIntMask);
        }

        return result;
    }

    public List<Tournament.Rule> getRules() {
        // Returns a fresh empty list when rules are null, so anything added to that list is not
        // kept.
        return ( rules != null ? rules : new ArrayList<Tournament.Rule>() );
    }

    public String getCategory() {
        return category;
    }

    public boolean isPending() {
        return "PENDING".equals(getCategory());
    }

    public boolean isCompleted() {
        return "COMPLETED".equals(getCategory());
    }

    public String getType() {
        return type;
    }

    public boolean canChallengeRematch() {
        return canChallengeRematch;
    }

    public boolean isRematch() {
        return isRematch;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public long getRandomNumberSeed() {
        return randomNumberSeed;
    }

    public Boolean getRecordReplay() {
        return recordReplay;
    }

    /**
     * Matches on user id; returns null for a null user or when no player has that id.
     */
    public Player getPlayerByUser(User aUser) {
        if (aUser != null) {
            for (Player player : getPlayers()) {
                if (player.getUserId().equals(aUser.getId())) {
                    return player;
                }
            }
        }
        return null;
    }

    public void setPlayers(List<Player> players) {
        this.players = players;
    }

    /**
     * Creates the list lazily, so adding works even when players was null.
     */
    public void addPlayer(Player player) {
        if (players == null) {
            players = new ArrayList<>();
        }
        players.add(player);
    }

    /**
     * Live events are those whose type is exactly UNLIMITED_ENTRY.
     */
    public boolean isLiveEvent() {
        return "UNLIMITED_ENTRY".equals(getType());
    }

    public boolean hasBeenSeen() {
      return seen != null && seen;
    }

    public void setSeen() {
        seen = true;
    }

    /* Parcel stuff */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must mirror the Parcel constructor exactly; the marker bytes for seen,
     * players and rules come right before the data they describe.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeLong(tournamentId);
        dest.writeString(startedAt);
        dest.writeString(finishedAt);
        dest.writeString(category);
        dest.writeString(type);
        dest.writeByte((byte) (canChallengeRematch ? 1 : 0));
        dest.writeByte((byte) (isRematch ? 1 : 0));
        dest.writeString(replayUrl);
        if (seen == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (seen ? 1 : 0));
        }
        if (players == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(players);
        }
        if (rules == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(rules);
        }
    }

    public static final Creator<Match> CREATOR = new Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel in) {
            return new Match(in);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    /**
     * True only for the exact string MERSENNE; a null or any other strategy gives false.
     */
    public boolean isStrategyMersenne() {
        return "MERSENNE".equals(randomNumberStrategy);
    }

    /**
     * Entry point for bridge data: a null map yields null rather than a Match.
     */
    @Nullable
    public static Match createFromReadableMap(@Nullable ReadableMap map) {
        if (map == null) {
            return null;
        }
        return new Match(map);
    }

    @Override
    public String toString() {
        // Example: category COMPLETED, id a1, tournament 42 and name Final give "COMPLETED [a1:42]
        // Final".
        return String.format("%s [%s:%s] %s", category, id, tournamentId, name);
    }
    
}
