/*
 * Carries one push message from its Gson-read form across Android components as a Parcelable. The
 * Parcel constructor must read title, message, icon, smallIcon and navigation in exactly the order
 * writeToParcel writes them. Public fields let the parser and callers set values directly.
 */
package com.lanravo.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message as the server sends it (read with Gson): the texts, the icons as drawable
 * resource ids, and the destination to open when it is tapped.
 */
public class PushMessage implements Parcelable {

    public String title;
    public String message;
    /**
     * 0 when the JSON leaves it out, since an int field defaults to 0.
     */
    public int icon;
    public int smallIcon;
    public String navigation;

    public PushMessage() {
    }

    protected PushMessage(Parcel in) {
        title = in.readString();
        message = in.readString();
        icon = in.readInt();
        smallIcon = in.readInt();
        navigation = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
        dest.writeInt(icon);
        dest.writeInt(smallIcon);
        dest.writeString(navigation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
