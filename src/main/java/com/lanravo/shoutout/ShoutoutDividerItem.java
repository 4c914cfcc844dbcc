/*
 * Marks a divider row: it carries no data, and its view type sends it to the adapter's divider
 * branch, whose holder draws a fixed image.
 */
package com.lanravo.shoutout;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.widget.AdapterItem;

public class ShoutoutDividerItem implements AdapterItem {

    public static final Parcelable.Creator<ShoutoutDividerItem> CREATOR = new Parcelable
            .Creator<ShoutoutDividerItem>() {
        @Override
        public ShoutoutDividerItem createFromParcel(Parcel source) {
            // Nothing is parcelled, so a new instance restores it fully.
            return new ShoutoutDividerItem();
        }

        @Override
        public ShoutoutDividerItem[] newArray(int size) {
            return new ShoutoutDividerItem[size];
        }
    };

    public static ShoutoutViewHolder getViewHolder(View aView) {
        // With a null listener no click handler is set; bind ignores its item and casts the root
        // view to ImageView, so the divider layout's root must be one.
        return new ShoutoutViewHolder(aView, null) {
            @Override
            public void bind(AdapterItem aAdapterItem) {
                ((ImageView) itemView).setImageResource(R.drawable.divider_rank_list_middle);
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int getViewType() {
        return ShoutoutAdapter.DIVIDER;
    }
}
