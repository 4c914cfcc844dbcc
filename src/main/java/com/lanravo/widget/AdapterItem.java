package com.lanravo.widget;

import android.os.Parcelable;

/**
 * An item of a RecyclerView list. Parcelable, so an adapter can save its items.
 */
public interface AdapterItem extends Parcelable {

    /**
     * @return The view type the adapter uses to pick this item's view holder.
     */
    int getViewType();
}
