/*
 * Gathers what a store view needs from one payload: total winnings, the free_z timer and amount,
 * offers, incentives, payment types, an optional saved card, withdrawal fees and PayPal settings,
 * with Store's own fields marked @Expose for Gson. Store and its four nested types each copy
 * themselves through a Parcel, and Store's writer and CREATOR must stay in step field for field.
 * Offer, StoredCard and PayPal can also be built from a React Native ReadableMap. PayPal keeps its
 * environment and client id as plain state and lazily builds a PayPal SDK configuration and
 * service Intent from them.
 */
package com.lanravo.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;

import java.util.ArrayList;
import java.util.List;

public class Store implements Parcelable {
    @Expose
    private int total_winnings;

    @Expose
    private boolean free_z_available;

    @Expose
    private int free_z_amount;

    @Expose
    private int free_z_cooldown;

    /**
     * Countdown paired with free_z_cooldown in getFreeZProgress.
     */
    @Expose
    private int seconds_to_free_z;

    @Expose
    private boolean account_upgrade_required;

    /**
     * Starts as an empty list because CREATOR fills this same instance with readTypedList rather
     * than assigning a new one.
     */
    @Expose
    private List<Offer> offers = new ArrayList<>();

    @Expose
    private List<Incentive> incentives = new ArrayList<>();

    @Expose
    private String[] payment_types;

    @Expose
    private StoredCard stored_card;

    @Expose
    private float withdrawal_fee;

    @Expose
    private float withdrawal_fee_threshold;

    @Expose
    private PayPal paypal;

    public int getTotalWinnings() {
        return total_winnings;
    }

    public boolean isFreeZAvailable() {
        return free_z_available;
    }

    public int getFreeZAmount() {
        return free_z_amount;
    }

    public int getFreeZCooldown() {
        return free_z_cooldown;
    }

    public int getSecondsToFreeZ() {
        return seconds_to_free_z;
    }

    /**
     * Divides as floats: 300 seconds left of a 1200-second cooldown gives 0.25. A cooldown of 0
     * gives Infinity, or NaN when the seconds are also 0, instead of throwing.
     */
    public float getFreeZProgress() {
        return ((float) seconds_to_free_z / free_z_cooldown);
    }

    public boolean isAccountUpgradeRequired() {
        return account_upgrade_required;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    public List<Incentive> getIncentives() {
        return incentives;
    }

    public String[] getPaymentTypes() {
        return payment_types;
    }

    /**
     * Callers thus get either null or a card on which getLastFour can unbox without meeting a
     * null.
     */
    public StoredCard getStoredCard() {
        if (stored_card == null || !stored_card.isValid()) {
            return null;    // Treat invalid cards as if missing
        }
        return stored_card;
    }

    public float getWithdrawalFee() {
        return withdrawal_fee;
    }

    public float getWithdrawalFeeThreshold() {
        return withdrawal_fee_threshold;
    }

    public PayPal getPayPalCredentials() {
        return paypal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes each boolean as one byte, 1 or 0, and the rest in declaration order;
        // createFromParcel reads the same sequence, so any change here needs the matching change
        // there.
        dest.writeInt(this.total_winnings);
        dest.writeByte(this.free_z_available ? (byte) 1 : (byte) 0);
        dest.writeInt(this.free_z_amount);
        dest.writeInt(this.free_z_cooldown);
        dest.writeInt(this.seconds_to_free_z);
        dest.writeByte(this.account_upgrade_required ? (byte) 1 : (byte) 0);
        // writeTypedList writes each element through that element's own writeToParcel.
        dest.writeTypedList(offers);
        dest.writeTypedList(incentives);
        dest.writeStringArray(payment_types);
        // The card and PayPal settings may be null; writeParcelable records that and
        // readParcelable gives null back.
        dest.writeParcelable(stored_card, 0);
        dest.writeFloat(withdrawal_fee);
        dest.writeFloat(withdrawal_fee_threshold);
        dest.writeParcelable(paypal, 0);
    }

    /**
     * Builds through the no-arg constructor, so offers and incentives already exist as empty lists
     * before readTypedList fills them.
     */
    public static Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
        public Store createFromParcel(Parcel source) {
            Store s = new Store();
            s.total_winnings = source.readInt();
            s.free_z_available = source.readByte() != 0;
            s.free_z_amount = source.readInt();
            s.free_z_cooldown = source.readInt();
            s.seconds_to_free_z = source.readInt();
            s.account_upgrade_required = source.readByte() != 0;
            // readTypedList adds into s.offers using Offer.CREATOR, and the next call does the
            // same for incentives with Incentive.CREATOR.
            source.readTypedList(s.offers, Offer.CREATOR);
            source.readTypedList(s.incentives, Incentive.CREATOR);
            // createStringArray returns a fresh array, or null when a null array was written.
            s.payment_types = source.createStringArray();
            s.stored_card = source.readParcelable(StoredCard.class.getClassLoader());
            s.withdrawal_fee = source.readFloat();
            s.withdrawal_fee_threshold = source.readFloat();
            s.paypal = source.readParcelable(PayPal.class.getClassLoader());
            return s;
        }

        public Store[] newArray(int size) {
            return new Store[size];
        }
    };

    /**
     * An offer with id, amount and bonus, copied through a Parcel in id, amount, bonus order and
     * formatted by toString.
     */
    public static class Offer implements Parcelable {
        @Expose
        private String id;

        @Expose
        private float amount;

        @Expose
        private float bonus;

        public String getId() {
            return id;
        }

        public float getAmount() {
            return amount;
        }

        public float getBonus() {
            return bonus;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeFloat(this.amount);
            dest.writeFloat(this.bonus);
        }

        @Override
        public String toString() {
            // %.0f rounds to whole numbers: amount 20 and bonus 5.4 print as "$20+ 5".
            return String.format("$%.0f+ %.0f", amount, bonus);
        }

        public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
            public Offer createFromParcel(Parcel source) {
                Offer o = new Offer();
                o.id = source.readString();
                o.amount = source.readFloat();
                o.bonus = source.readFloat();
                return o;
            }

            public Offer[] newArray(int size) {
                return new Offer[size];
            }
        };

        /**
         * Numbers come in as doubles from the map and are narrowed to float, so large or finely
         * fractional values may lose precision.
         */
        @Nullable
        public static Offer createFromReadableMap(@Nullable ReadableMap map) {
            if (map == null) {
                return null;
            }
            Offer offer = new Offer();
            offer.id = map.getString("id");
            offer.amount = (float) map.getDouble("amount");
            offer.bonus = (float) map.getDouble("bonus");
            return offer;
        }
    }

    /**
     * An incentive with a z_value plus display text, picture URL, ad unit ids for two orientations
     * and download ids; every field but z_value is a String that may be null.
     */
    public static class Incentive implements Parcelable {
        @Expose
        private String id;

        @Expose
        private String type;

        @Expose
        private int z_value;

        @Expose
        private String name;

        @Expose
        private String picture_url;

        @Expose
        private String description;

        @Expose
        private String ad_provider;

        @Expose
        private String ad_unit_portrait;

        @Expose
        private String ad_unit_landscape;

        @Expose
        private String download_link;

        @Expose
        private String download_app_id;

        @Expose
        private String download_game_id;

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public int getZValue() {
            return z_value;
        }

        public String getName() {
            return name;
        }

        public String getPictureUrl() {
            return picture_url;
        }

        public String getDescription() {
            return description;
        }

        public String getAdProvider() {
            return ad_provider;
        }

        public String getAdUnitPortrait() {
            return ad_unit_portrait;
        }

        public String getAdUnitLandscape() {
            return ad_unit_landscape;
        }

        public String getDownloadLink() {
            return download_link;
        }

        public String getDownloadAppId() {
            return download_app_id;
        }

        public String getDownloadGameId() {
            return download_game_id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order here, id through download_game_id, must match the twelve reads in CREATOR;
            // only z_value is written as an int.
            dest.writeString(this.id);
            dest.writeString(this.type);
            dest.writeInt(this.z_value);
            dest.writeString(this.name);
            dest.writeString(this.picture_url);
            dest.writeString(this.description);
            dest.writeString(this.ad_provider);
            dest.writeString(this.ad_unit_portrait);
            dest.writeString(this.ad_unit_landscape);
            dest.writeString(this.download_link);
            dest.writeString(this.download_app_id);
            dest.writeString(this.download_game_id);
        }

        public static final Parcelable.Creator<Incentive> CREATOR = new Parcelable.Creator<Incentive>() {
            public Incentive createFromParcel(Parcel source) {
                // Assigns private fields directly after the implicit no-arg constructor.
                Incentive i = new Incentive();
                i.id = source.readString();
                i.type = source.readString();
                i.z_value = source.readInt();
                i.name = source.readString();
                i.picture_url = source.readString();
                i.description = source.readString();
                i.ad_provider = source.readString();
                i.ad_unit_portrait = source.readString();
                i.ad_unit_landscape = source.readString();
                i.download_link = source.readString();
                i.download_app_id = source.readString();
                i.download_game_id = source.readString();
                return i;
            }

            public Incentive[] newArray(int size) {
                return new Incentive[size];
            }
        };
    }

    /**
     * A saved card reduced to its last four digits and zip, either of which may be absent.
     */
    public static class StoredCard implements Parcelable {
        @Expose
        private Integer last_four;
        @Expose
        private String zip;

        /**
         * Unboxes last_four, so a null value throws NullPointerException; Store.getStoredCard
         * returns only cards that pass isValid.
         */
        public int getLastFour() {
            return last_four;
        }

        public String getZip() {
            return zip;
        }

        /**
         * Both parts must be present for the card to count.
         */
        public boolean isValid() {
            return last_four != null && zip != null;
        }

        /**
         * Builds the card from a React Native map (last_four, zip); a null map yields null.
         */
        @Nullable
        public static StoredCard createFromReadableMap(@Nullable ReadableMap map) {
            if (map == null) {
                return null;
            }
            StoredCard card = new StoredCard();
            // last_four becomes null when the key is missing or holds null, which makes isValid
            // false; otherwise the int is boxed.
            card.last_four = (map.hasKey("last_four") && !map.isNull("last_four"))
                    ? Integer.valueOf(map.getInt("last_four")) : null;
            card.zip = map.getString("zip");
            return card;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each nullable field is preceded by a presence byte, 0 for null and 1 for a value
            // that follows; a card with only a zip writes 0, then 1 and the string.
            if (last_four == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(last_four);
            }
            if (zip == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeString(zip);
            }
        }

        public static final Parcelable.Creator<StoredCard> CREATOR = new Parcelable.Creator<StoredCard>() {
            @Override
            public StoredCard createFromParcel(Parcel in) {
                StoredCard card = new StoredCard();
                // Reads a presence byte before each field, mirroring writeToParcel, so absent
                // values come back as null.
                card.last_four = (in.readByte() == 0) ? null : in.readInt();
                card.zip = (in.readByte() == 0) ? null : in.readString();
                return card;
            }

            @Override
            public StoredCard[] newArray(int size) {
                return new StoredCard[size];
            }
        };
    }

    /**
     * PayPal settings: environment and client_id are the only state written to a Parcel, while
     * mConfig and mIntent are caches rebuilt on demand after unparcelling.
     */
    public static class PayPal implements Parcelable {
        private PayPalConfiguration mConfig;
        private Intent mIntent;
        public int environment;
        public String client_id;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The cached configuration and Intent are not written, so a copy from CREATOR starts
            // with both null.
            dest.writeInt(environment);
            dest.writeString(client_id);
        }

        /**
         * Builds the settings from a React Native map (environment, client_id); a null map yields
         * the default settings (sandbox, no client id), since the deposit screen always needs them.
         */
        public static PayPal createFromReadableMap(@Nullable ReadableMap map) {
            PayPal p = new PayPal();
            if (map != null) {
                p.environment = map.getInt("environment");
                p.client_id = map.getString("client_id");
            }
            return p;
        }

        /**
         * Built once on the first call with that call's Context and the configuration as an extra;
         * later calls return the same Intent whatever Context they pass.
         */
        public Intent getServiceIntent(Context ctx) {
            if (mIntent == null) {
                mIntent = new Intent(ctx, PayPalService.class);
                mIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, getConfiguration());
            }

            return mIntent;
        }

        /**
         * Built once and cached, so changing environment or client_id after the first call has no
         * effect on it. Credit card entry is turned off.
         */
        public PayPalConfiguration getConfiguration() {
            if (mConfig == null) {
                String paypalEnv = PayPalConfiguration.ENVIRONMENT_PRODUCTION;
                mConfig = new PayPalConfiguration().clientId(client_id);
                mConfig.acceptCreditCards(false);
                if (PayPalConfiguration.ENVIRONMENT_NO_NETWORK.equals(paypalEnv)) {
                    mConfig.environment(PayPalConfiguration.ENVIRONMENT_NO_NETWORK);
                } else if (PayPalConfiguration.ENVIRONMENT_PRODUCTION.equals(paypalEnv)) {
                    // Environment 0, the default for an int field, selects sandbox; any other
                    // value, such as 1, selects production.
                    if (environment == 0) {
                        mConfig.environment(PayPalConfiguration.ENVIRONMENT_SANDBOX);
                    } else {
                        mConfig.environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION);
                    }
                }
            }
            return mConfig;
        }

        public static final Parcelable.Creator<PayPal> CREATOR = new Parcelable.Creator<PayPal>() {
            @Override
            public PayPal createFromParcel(Parcel in) {
                // Reads environment then client_id, the order writeToParcel uses.
                PayPal p = new PayPal();
                p.environment = in.readInt();
                p.client_id = in.readString();
                return p;
            }

            @Override
            public PayPal[] newArray(int size) {
                return new PayPal[size];
            }
        };
    }
}
