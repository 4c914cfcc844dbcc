/*
 * Holds a tournament listing and its nested prize, custom prize, rule, live event and ticket offer
 * records. Each record can be rebuilt from an Android Parcel or from a React Native ReadableMap.
 * The Parcel path works only because each constructor reads fields in the same order its
 * writeToParcel writes them; nested lists and the optional live event are handed to the nested
 * types' CREATOR objects. The map path reads required keys directly and guards optional ones, and
 * the static createFromReadable helpers turn null input into null output. Derived values such as
 * isCash and the valid ticket offers are computed on demand, and the shared UTC PARSER turns live
 * event and offer start and end strings into Dates that are cached after the first successful
 * parse.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

import io.vokal.soong.annotation.Unique;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Naming convention is the same as JSON response from server to it's easier to deserialize with GSON.
 */
public class Tournament implements Parcelable {
    @Expose
    @Unique
    private String id;
    @Expose
    private String type;
    @Expose
    private String name;
    @Expose
    private String description;
    /**
     * A cash_fee above zero makes isCash true. Zero or a negative fee counts as non-cash unless a
     * live event is attached.
     */
    @Expose
    private float cash_fee;
    @Expose
    private int z_fee;
    @Expose
    private float total_cash_prize;
    @Expose
    private int total_z_prize;
    /**
     * Stays 0 when the bridge map lacks the key or holds null, so a missing ticket prize and a
     * zero one look the same.
     */
    @Expose
    private int ticketz_prize;
    /**
     * Can be null after map construction when the map holds a null array. getPrizes substitutes an
     * empty list in that case.
     */
    @Expose
    private List<Prize> prizes;
    @Expose
    private List<CustomPrize> custom_prizes;
    @Expose
    private int max_players;
    @Expose
    private String tutorial_image_url;
    @Expose
    private List<Rule> rules;
    @Expose
    private String turn_based_type;
    @Expose
    private String unlimited_score_type;
    @Expose
    private String unlimited_score_type_message;
    @Expose
    private int entries_required;
    /**
     * Non-null only when the tournament has a live event attached. isLiveEvent and isCash test
     * this reference and nothing inside it.
     */
    @Expose
    private LiveEvent live_event;
    /**
     * Kept as the raw server string. Unlike LiveEvent, this class never parses start or end into a
     * Date.
     */
    @Expose
    private String start;
    @Expose
    private String end;

    /**
     * Expects second-precision timestamps with a literal T and no zone suffix. The ParsePosition
     * overload used by the date getters stops after the pattern, so trailing text such as
     * fractional seconds is ignored. One instance is shared by every LiveEvent and TicketOffer
     * date getter.
     */
    public static final SimpleDateFormat PARSER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    static {
        // The timestamps carry no zone, so they are read as UTC. Without this line, the device's
        // default zone would shift every parsed Date.
        PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Constructor used by {@link #CREATOR}
     *
     * @param aSource Parcel object as a source
     */
    private Tournament(Parcel aSource) {
        // Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field
        // on one side without the other misaligns every later read.
        id = aSource.readString();
        type = aSource.readString();
        name = aSource.readString();
        description = aSource.readString();
        cash_fee = aSource.readFloat();
        z_fee = aSource.readInt();
        total_cash_prize = aSource.readFloat();
        total_z_prize = aSource.readInt();
        ticketz_prize = aSource.readInt();
        // Each list is allocated before readTypedList fills it. So after a Parcel round trip,
        // prizes, custom_prizes and rules are non-null, even if they were null when written.
        prizes = new ArrayList<>();
        aSource.readTypedList(prizes, Prize.CREATOR);
        custom_prizes = new ArrayList<>();
        aSource.readTypedList(custom_prizes, CustomPrize.CREATOR);
        max_players = aSource.readInt();
        tutorial_image_url = aSource.readString();
        rules = new ArrayList<>();
        aSource.readTypedList(rules, Rule.CREATOR);
        turn_based_type = aSource.readString();
        unlimited_score_type = aSource.readString();
        unlimited_score_type_message = aSource.readString();
        entries_required = aSource.readInt();
        // Pairs with writeValue, which records the value's type, so a null live_event comes back
        // as null. The class loader lets the Parcel find LiveEvent.CREATOR for a non-null one.
        live_event = (LiveEvent) aSource.readValue(LiveEvent.class.getClassLoader());
        start = aSource.readString();
        end = aSource.readString();
    }

    /**
     * Builds from a React Native bridge map. Keys read without a presence check (id through
     * total_z_prize, the three arrays and max_players) are expected in the map. Guarded keys keep
     * their Java defaults of 0 or null when they are missing or null.
     */
    private Tournament(ReadableMap aSource) {
        id = aSource.getString("id");
        type = aSource.getString("type");
        name = aSource.getString("name");
        description = aSource.getString("description");
        cash_fee = (float) aSource.getDouble("cash_fee");
        z_fee = aSource.getInt("z_fee");
        total_cash_prize = (float) aSource.getDouble("total_cash_prize");
        total_z_prize = aSource.getInt("total_z_prize");
        if(aSource.hasKey("ticketz_prize") && !aSource.isNull("ticketz_prize")) {
            ticketz_prize = aSource.getInt("ticketz_prize");
        }
        // A null array yields a null list here, because createFromReadableArray maps null to null.
        // The list getters hide this behind an empty list.
        prizes = Prize.createFromReadableArray(aSource.getArray("prizes"));
        custom_prizes = CustomPrize.createFromReadableArray(aSource.getArray("custom_prizes"));
        max_players = aSource.getInt("max_players");
        if(aSource.hasKey("tutorial_image_url") && !aSource.isNull("tutorial_image_url")) {
            tutorial_image_url = aSource.getString("tutorial_image_url");
        }
        rules = Rule.createFromReadableArray(aSource.getArray("rules"));
        if(aSource.hasKey("turn_based_type") && !aSource.isNull("turn_based_type")) {
            turn_based_type = aSource.getString("turn_based_type");
        }
        if(aSource.hasKey("unlimited_score_type") && !aSource.isNull("unlimited_score_type")) {
            unlimited_score_type = aSource.getString("unlimited_score_type");
        }
        if(aSource.hasKey("unlimited_score_type_message") && !aSource.isNull("unlimited_score_type_message")) {
            unlimited_score_type_message = aSource.getString("unlimited_score_type_message");
        }
        if(aSource.hasKey("entries_required") && !aSource.isNull("entries_required")) {
            entries_required = aSource.getInt("entries_required");
        }
        // Checked only for presence, not for null. createFromReadableMap itself returns null when
        // it is handed a null map.
        if(aSource.hasKey("live_event")) {
            live_event = LiveEvent.createFromReadableMap(aSource.getMap("live_event"));
        }
        // start and end are kept only when present and non-null; otherwise they stay null.
        if(aSource.hasKey("start") && !aSource.isNull("start")) {
            start = aSource.getString("start");
        }
        if(aSource.hasKey("end") && !aSource.isNull("end")) {
            end = aSource.getString("end");
        }
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public float getCashFee() {
        return cash_fee;
    }

    public int getZFee() {
        return z_fee;
    }

    public float getTotalCashPrize() {
        return total_cash_prize;
    }

    public int getTotalZPrize() {
        return total_z_prize;
    }

    public int getTicketzPrize() { return ticketz_prize; }

    /**
     * When the field is null, returns a fresh empty list, so anything added to that list is not
     * kept. In the non-null case, returns the stored list itself.
     */
    public List<Prize> getPrizes() {
        return prizes != null ? prizes : new ArrayList<Prize>();
    }

    /**
     * Same null fallback as getPrizes: a new empty list that is not stored back.
     */
    public List<CustomPrize> getCustomPrizes() {
        return custom_prizes != null ? custom_prizes : new ArrayList<CustomPrize>();
    }

    public int getMaxPlayers() {
        return max_players;
    }

    public String getTutorialImageUrl() {
        return tutorial_image_url;
    }

    /**
     * Same null fallback as getPrizes.
     */
    public List<Rule> getRules() {
        return rules != null ? rules : new ArrayList<Rule>();
    }

    public String getTurnBasedType() {
        return turn_based_type;
    }

    public String getUnlimitedScoreType() {
        return unlimited_score_type;
    }

    public String getUnlimitedScoreTypeMessage() { return unlimited_score_type_message; }

    public LiveEvent getLiveEvent() {
    return live_event;
}

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    /**
     * The presence of the live_event object alone marks a live event.
     */
    public boolean isLiveEvent() {
        return live_event != null;
    }

    /**
     * A tournament is cash if it has a fee above zero or any live event. Example: cash_fee 0 with
     * a live_event gives true; cash_fee 0 and no live_event gives false.
     */
    public boolean isCash() {
        return (cash_fee > 0f || isLiveEvent() );
    }

    /**
     * Reads custom_prizes through getCustomPrizes, so a missing list counts as empty.
     */
    public boolean isCustomPrize() {
        return (getCustomPrizes().size() > 0);
    }

    public int getEntries_required() {
        return entries_required;
    }

    /**
     * The exact complement of isCash, so every tournament is either cash or Z, never both.
     * Example: cash_fee 0 and no live event makes it Z.
     */
    public boolean isZ() {
        return !isCash();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeFloat(cash_fee);
        dest.writeInt(z_fee);
        dest.writeFloat(total_cash_prize);
        dest.writeInt(total_z_prize);
        dest.writeInt(ticketz_prize);
        // writeTypedList accepts a null list. The reader's freshly allocated list then stays
        // empty, which is why null lists become empty ones after unparceling.
        dest.writeTypedList(prizes);
        dest.writeTypedList(custom_prizes);
        dest.writeInt(max_players);
        dest.writeString(tutorial_image_url);
        dest.writeTypedList(rules);
        dest.writeString(turn_based_type);
        dest.writeString(unlimited_score_type);
        dest.writeString(unlimited_score_type_message);
        dest.writeInt(entries_required);
        // writeValue rather than writeParcelable-style typed writes, so that a null live_event can
        // be encoded and read back with readValue.
        dest.writeValue(live_event);
        dest.writeString(start);
        dest.writeString(end);
    }

    /**
     * Used by Parcel readers, including TournamentCategory's readTypedList, to rebuild tournaments
     * through the private Parcel constructor.
     */
    public static Creator<Tournament> CREATOR = new Creator<Tournament>() {
        @Override
        public Tournament createFromParcel(Parcel source) {
            return new Tournament(source);
        }

        @Override
        public Tournament[] newArray(int size) {
            return new Tournament[size];
        }
    };

    @Nullable
    public static Tournament createFromReadableMap(@Nullable ReadableMap map) {
        // Null input gives null, not an empty tournament.
        return map == null ? null : new Tournament(map);
    }

    @Nullable
    public static ArrayList<Tournament> createFromReadableArray(@Nullable ReadableArray array) {
        // Returns null for a null array but an empty list for an empty one, so callers must handle
        // both cases.
        ArrayList<Tournament> result = null;
        if (array != null) {
            result = new ArrayList<>();
            for (int i = 0; i < array.size(); ++i) {
                // Builds one Tournament per element, in array order, through the private map
                // constructor.
                result.add(new Tournament(array.getMap(i)));
            }
        }
        return result;
    }

    /**
     * One ranked payout holding a cash amount, a Z amount and a position. compareTo orders prizes
     * by position.
     */
    public static class Prize implements Parcelable, Comparable<Prize> {
        private float cash_prize;
        private int z_prize;
        private int position;

        @Nullable
        public static Prize createFromReadableMap(@Nullable ReadableMap map) {
            return map == null ? null : new Prize(map);
        }

        @Nullable
        public static ArrayList<Prize> createFromReadableArray(@Nullable ReadableArray array) {
            ArrayList<Prize> result = null;
            if (array != null) {
                result = new ArrayList<>();
                for (int i = 0; i < array.size(); ++i) {
                    result.add(new Prize(array.getMap(i)));
                }
            }
            return result;
        }

        /**
         * Must read cash_prize, z_prize and position in the same order writeToParcel writes them.
         */
        private Prize(Parcel aSource) {
            cash_prize = aSource.readFloat();
            z_prize = aSource.readInt();
            position = aSource.readInt();
        }

        /**
         * Reads all three keys without presence checks, so each prize map is expected to supply
         * them.
         */
        private Prize(ReadableMap aSource) {
            cash_prize = (float) aSource.getDouble("cash_prize");
            z_prize = aSource.getInt("z_prize");
            position = aSource.getInt("position");
        }

        /**
         * Passed to readTypedList in Tournament's Parcel constructor to rebuild the prizes list.
         */
        public static Creator<Prize> CREATOR = new Parcelable.Creator<Prize>() {
            @Override
            public Prize createFromParcel(Parcel source) {
                return new Prize(source);
            }

            @Override
            public Prize[] newArray(int size) {
                return new Prize[size];
            }
        };

        public float getCashPrize() {
            return cash_prize;
        }

        public int getZPrize() {
            return z_prize;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public int compareTo(@NonNull Prize rhs) {
            // Orders by ascending position. Example: position 1 against 3 gives -2, so first place
            // sorts ahead of third.
            return position - rhs.position;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(cash_prize);
            dest.writeInt(z_prize);
            dest.writeInt(position);
        }
    }

    /**
     * A non-monetary prize with a name, description, estimated value and position. Like Prize, it
     * is ordered by position.
     */
    public static class CustomPrize implements Parcelable, Comparable<CustomPrize> {
        private String name;
        private int position;
        private String description;
        private float estimated_value;

        @Nullable
        public static CustomPrize createFromReadableMap(@Nullable ReadableMap map) {
            return map == null ? null : new CustomPrize(map);
        }

        @Nullable
        public static ArrayList<CustomPrize> createFromReadableArray(@Nullable ReadableArray array) {
            ArrayList<CustomPrize> result = null;
            if (array != null) {
                result = new ArrayList<>();
                for (int i = 0; i < array.size(); ++i) {
                    result.add(new CustomPrize(array.getMap(i)));
                }
            }
            return result;
        }

        /**
         * The map and Parcel constructors both fill name, position, description and
         * estimated_value in the order writeToParcel uses.
         */
        private CustomPrize(ReadableMap aSource) {
            name = aSource.getString("name");
            position = aSource.getInt("position");
            description = aSource.getString("description");
            estimated_value = (float) aSource.getDouble("estimated_value");
        }

        private CustomPrize(Parcel aSource) {
            name = aSource.readString();
            position = aSource.readInt();
            description = aSource.readString();
            estimated_value = aSource.readFloat();
        }

        /**
         * Passed to readTypedList in Tournament's Parcel constructor to rebuild custom_prizes.
         */
        public static Creator<CustomPrize> CREATOR = new Parcelable.Creator<CustomPrize>() {
            @Override
            public CustomPrize createFromParcel(Parcel source) {
                return new CustomPrize(source);
            }

            @Override
            public CustomPrize[] newArray(int size) {
                return new CustomPrize[size];
            }
        };

        public String getName() {
            return name;
        }
        public int getPosition() {
            return position;
        }
        public String getDescription() {
            return description;
        }
        public float getEstimatedValue() {
            return estimated_value;
        }
        @Override
        public int compareTo(@NonNull CustomPrize rhs) {
            // Uses the same ascending-position rule as Prize.compareTo: position 2 against 1 gives
            // 1, so second place sorts after first.
            return position - rhs.position;
        }
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeInt(position);
            dest.writeString(description);
            dest.writeFloat(estimated_value);
        }
    }

    /**
     * A name and value pair of strings attached to a tournament. It is not Comparable, so a rules
     * list keeps the order in which its elements were added.
     */
    public static class Rule implements Parcelable {
        private String name;
        private String value;

        @Nullable
        public static Rule createFromReadableMap(@Nullable ReadableMap map) {
            return map == null ? null : new Rule(map);
        }

        @Nullable
        public static ArrayList<Rule> createFromReadableArray(@Nullable ReadableArray array) {
            ArrayList<Rule> result = null;
            if (array != null) {
                result = new ArrayList<>();
                for (int i = 0; i < array.size(); ++i) {
                    result.add(new Rule(array.getMap(i)));
                }
            }
            return result;
        }

        /**
         * Reads name then value, matching writeToParcel.
         */
        private Rule(Parcel aSource) {
            name = aSource.readString();
            value = aSource.readString();
        }

        private Rule(ReadableMap aSource) {
            name = aSource.getString("name");
            value = aSource.getString("value");
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(value);
        }

        public static final Creator<Rule> CREATOR = new Creator<Rule>() {
            @Override
            public Rule createFromParcel(Parcel source) {
                return new Rule(source);
            }

            @Override
            public Rule[] newArray(int size) {
                return new Rule[size];
            }
        };
    }

    /**
     * An event attached to a tournament, holding descriptive text, links, registration flags,
     * ticket offers, and start and end strings that are parsed lazily into UTC Dates. Its presence
     * on a Tournament makes that tournament count as cash.
     */
    public static class LiveEvent implements Parcelable {
        private Integer id;
        private String name;
        private String description;
        private Integer entries;
        private String logo;
        private String start;
        private String end;
        private String event_url;
        private String stream_url;
        private String signup_url;
        /**
         * Boxed so the absence of a minimum age can be kept as null rather than 0.
         */
        private Integer minimum_age;
        private boolean subscribed;
        private boolean user_registered;
        private String share_message;
        private List<TicketOffer> ticket_offers;
        private boolean match_code_required;
        /**
         * Set only through setMatch_code_entered. Neither constructor nor writeToParcel touches
         * it, so it is null on every new instance and after any Parcel round trip.
         */
        private String match_code_entered;

        /**
         * Caches for getStartDate and getEndDate. They are not parceled, so they are rebuilt from
         * start and end after unparceling.
         */
        private Date startedAtDate;
        private Date endAtDate;

        public static @Nullable LiveEvent createFromReadableMap(@Nullable ReadableMap aSource) {
            return aSource == null ? null : new LiveEvent(aSource);
        }

        public LiveEvent(Parcel source) {
            // Reads in the exact order writeToParcel writes. The readValue calls pair with the
            // writeValue calls for entries and minimum_age.
            id = source.readInt();
            name = source.readString();
            description = source.readString();
            entries = (Integer) source.readValue(Integer.class.getClassLoader());
            logo = source.readString();
            start = source.readString();
            end = source.readString();
            event_url = source.readString();
            stream_url = source.readString();
            signup_url = source.readString();
            minimum_age = (Integer) source.readValue(Integer.class.getClassLoader());
            // readByte() != 0 undoes the 1 or 0 byte that writeToParcel stores for each boolean.
            subscribed = source.readByte() != 0;
            user_registered = source.readByte() != 0;
            share_message = source.readString();
            ticket_offers = new ArrayList<>();
            // ticket_offers is always allocated here, so it is non-null after unparceling even if
            // it was null when written.
            source.readTypedList(ticket_offers, TicketOffer.CREATOR);
            match_code_required = source.readByte() != 0;
        }

        /**
         * Of all the keys, only entries and minimum_age are null-checked. Every other key,
         * including the three booleans, is read directly, so the map is expected to supply them.
         */
        public LiveEvent(ReadableMap source) {
            id = source.getInt("id");
            name = source.getString("name");
            description = source.getString("description");
            // isNull turns a JSON null into a null Integer instead of reading it as a number.
            entries = source.isNull("entries") ? null : source.getInt("entries");
            logo = source.getString("logo");
            start = source.getString("start");
            end = source.getString("end");
            event_url = source.getString("event_url");
            stream_url = source.getString("stream_url");
            signup_url = source.getString("signup_url");
            minimum_age = source.isNull("minimum_age") ? null : source.getInt("minimum_age");
            subscribed = source.getBoolean("subscribed");
            user_registered = source.getBoolean("user_registered");
            share_message = source.getString("share_message");
            ticket_offers = TicketOffer.createFromReadableArray(source.getArray("ticket_offers"));
            match_code_required = source.getBoolean("match_code_required");
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Integer getEntries() {
            return entries;
        }

        /**
         * Changes made here are carried through writeToParcel, since entries is parceled.
         */
        public void setEntries(Integer entries) { this.entries = entries; }

        public String getLogo() {
            return logo;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }

        public String getEvent_url() {
            return event_url;
        }

        public String getStream_url() { return stream_url; }

        public String getSignup_url() {
            return signup_url;
        }

        public Integer getMinimum_age() {
            return minimum_age;
        }

        public boolean isSubscribed() {
            return subscribed;
        }

        public boolean isUser_registered() {
            return user_registered;
        }

        public String getShare_message() {
            return share_message;
        }

        public List<TicketOffer> getTicket_offers() {
            return ticket_offers;
        }

        public boolean isMatch_code_required() {
            return match_code_required;
        }

        public String getMatch_code_entered() {
            return match_code_entered;
        }

        public void setMatch_code_entered(String match_code_entered) {
            this.match_code_entered = match_code_entered;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeString(description);
            // nullable values are written with a type marker so null survives the round trip
            dest.writeValue(entries);
            dest.writeString(logo);
            dest.writeString(start);
            dest.writeString(end);
            dest.writeString(event_url);
            dest.writeString(stream_url);
            dest.writeString(signup_url);
            dest.writeValue(minimum_age);
            dest.writeByte((byte) (subscribed ? 1 : 0));
            dest.writeByte((byte) (user_registered ? 1 : 0));
            dest.writeString(share_message);
            dest.writeTypedList(ticket_offers);
            dest.writeByte((byte)(match_code_required ? 1 : 0));
        }

        public static final Creator<LiveEvent> CREATOR = new Creator<LiveEvent>() {
            @Override
            public LiveEvent createFromParcel(Parcel source) {
                return new LiveEvent(source);
            }

            @Override
            public LiveEvent[] newArray(int size) {
                return new LiveEvent[size];
            }
        };

        public Date getStartDate() {
            if (startedAtDate == null) {
                // Parsed once, then cached. parse returns null when the text does not match
                // PARSER; the cache then stays null and the next call parses again.
                startedAtDate = PARSER.parse(start, new ParsePosition(0));
            }
            return startedAtDate;
        }

        /**
         * Parse and return end date
         * @return end date of live event
         */
        public Date getEndDate(){
            if (endAtDate == null){
                // Same lazy parse-and-cache as getStartDate, reading end instead of start.
                endAtDate = PARSER.parse(end, new ParsePosition(0));
            }
            return endAtDate;
        }
        /**
         * Collects offers whose window contains the current time, inclusive at both ends. Example:
         * with start 10:00 and end 12:00 UTC, a call at 12:00 keeps the offer and a call at 12:01
         * drops it. A new list is built on each call, so the result reflects the clock at that
         * moment.
         */
        public List<TicketOffer> getValidOffers() {
            List<TicketOffer> validateOffers = new ArrayList<>();
            Date currentDate = new Date();
            // A missing ticket_offers list is treated as empty.
            for (TicketOffer offer : ticket_offers != null ? ticket_offers : new ArrayList<TicketOffer>()) {
                if (offer.getStartDate().compareTo(currentDate) <= 0 && offer.getEndDate().compareTo(currentDate) >= 0) {
                    validateOffers.add(offer);
                }
            }
            return validateOffers;
        }

        /**
         * An offer within a live event that applies between its start and end strings.
         * getValidOffers uses its date getters to filter by the current time.
         */
        public static class TicketOffer implements Parcelable {
            private int id;
            private String title;
            private float amount;
            private String start;
            private String end;
            private int entries;

            private Date startedAtDate;
            private Date endAtDate;

            @Nullable
            public static ArrayList<TicketOffer> createFromReadableArray(@Nullable ReadableArray aSource) {
                // Null input gives null, which LiveEvent's map constructor stores directly as
                // ticket_offers.
                ArrayList<TicketOffer> result = null;
                if (aSource != null) {
                    result = new ArrayList<>();
                    for (int i = 0; i < aSource.size(); ++i) {
                        result.add(new TicketOffer(aSource.getMap(i)));
                    }
                }
                return result;
            }

            /**
             * Reads id, title, amount, start, end, then entries, the same order writeToParcel
             * uses.
             */
            public TicketOffer(Parcel source) {
                id = source.readInt();
                title = source.readString();
                amount = source.readFloat();
                start = source.readString();
                end = source.readString();
                entries = source.readInt();
            }

            /**
             * Reads every key without a presence check, so each offer map is expected to supply
             * all six.
             */
            private TicketOffer(ReadableMap source) {
                id = source.getInt("id");
                title = source.getString("title");
                amount = (float) source.getDouble("amount");
                start = source.getString("start");
                end = source.getString("end");
                entries = source.getInt("entries");
            }

            public int getEntries() {
                return entries;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Passed to readTypedList in LiveEvent's Parcel constructor to rebuild ticket_offers.
             */
            public static final Creator<TicketOffer> CREATOR = new Creator<TicketOffer>() {
                @Override
                public TicketOffer createFromParcel(Parcel source) {
                    return new TicketOffer(source);
                }

                @Override
                public TicketOffer[] newArray(int size) {
                    return new TicketOffer[size];
                }
            };

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public float getAmount() {
                return amount;
            }

            public String getStart() {
                return start;
            }

            public String getEnd() {
                return end;
            }

            public Date getStartDate() {
                if (startedAtDate == null) {
                    // Same lazy parse-and-cache as LiveEvent.getStartDate, using the one static
                    // PARSER shared by all instances.
                    startedAtDate = PARSER.parse(start, new ParsePosition(0));
                }
                return startedAtDate;
            }

            /**
             * Parse and return end date
             * @return end date of valid offer
             */
            public Date getEndDate(){
                if (endAtDate == null){
                    endAtDate = PARSER.parse(end, new ParsePosition(0));
                }
                return endAtDate;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The cached Dates are not written; they are parsed again from start and end when
                // they are next needed.
                dest.writeInt(id);
                dest.writeString(title);
                dest.writeFloat(amount);
                dest.writeString(start);
                dest.writeString(end);
                dest.writeInt(entries);
            }
        }
    }
}
