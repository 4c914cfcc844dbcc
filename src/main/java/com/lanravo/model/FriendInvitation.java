/*
 * Holds the referral offer returned by the server, with fields filled by Gson through @Expose, and
 * carries it between Android components as a Parcelable. There are no setters, so values come only
 * from deserialization or from CREATOR rebuilding an instance from a Parcel that writeToParcel
 * wrote.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class FriendInvitation implements Parcelable {

    @Expose private String promo_code;
    @Expose private String link;
    /**
     * Each amount is a float paired with a type string stored next to it; this class does not
     * interpret the type.
     */
    @Expose private float sender_amount;
    @Expose private String sender_amount_type;
    @Expose private String receiver_amount_type;
    @Expose private float receiver_amount;
    @Expose private int receiver_points_amount;
    @Expose private boolean receiver_deposit_required;
    @Expose private String imessage;
    @Expose private String twitter;
    @Expose private String email_subject;
    @Expose private String email_body;


    public String getPromo_code() {
        return promo_code;
    }

    public String getLink() {
        return link;
    }

    public float getSenderAmount() {
        return sender_amount;
    }

    public String getSenderAmountType() {
        return sender_amount_type;
    }

    public float getReceiverAmount() {
        return receiver_amount;
    }

    public String getReceiverAmountType() {
        return receiver_amount_type;
    }

    public int getReceiverPointsAmount() {
        return receiver_points_amount;
    }

    public boolean isReceiverDepositRequired() {
        return receiver_deposit_required;
    }

    public String getImessage() {
        return imessage;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getEmailSubject() {
        return email_subject;
    }

    public String getEmailBody() {
        return email_body;
    }



    /* Interface implementations */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order of the Parcel constructor; adding, removing or
        // reordering a field on one side without the other shifts every later value.
        dest.writeString(promo_code);
        dest.writeString(link);
        dest.writeFloat(sender_amount);
        dest.writeString(sender_amount_type);
        dest.writeString(receiver_amount_type);
        dest.writeFloat(receiver_amount);
        dest.writeInt(receiver_points_amount);
        // The flag is stored as a single byte, 1 for true and 0 for false, and the constructor
        // treats any nonzero byte as true.
        dest.writeByte((byte) (receiver_deposit_required ? 1 : 0));
        dest.writeString(imessage);
        dest.writeString(twitter);
        dest.writeString(email_subject);
        dest.writeString(email_body);
    }

    /**
     * Android looks up this static field by name to rebuild instances, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<FriendInvitation> CREATOR = new Creator<FriendInvitation>() {
        @Override
        public FriendInvitation createFromParcel(Parcel source) {
            return new FriendInvitation(source);
        }

        @Override
        public FriendInvitation[] newArray(int size) {
            return new FriendInvitation[size];
        }
    };

    /**
     * Protected and reached through CREATOR; it reads fields in exactly the sequence writeToParcel
     * wrote them.
     */
    protected FriendInvitation(Parcel in) {
        promo_code = in.readString();
        link = in.readString();
        sender_amount = in.readFloat();
        sender_amount_type = in.readString();
        receiver_amount_type = in.readString();
        receiver_amount = in.readFloat();
        receiver_points_amount = in.readInt();
        receiver_deposit_required = in.readByte() != 0;
        imessage = in.readString();
        twitter = in.readString();
        email_subject = in.readString();
        email_body = in.readString();
    }
}
