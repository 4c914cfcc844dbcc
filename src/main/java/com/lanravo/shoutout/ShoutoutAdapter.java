/*
 * Turns a list of shoutout and divider items into RecyclerView rows. onCreateViewHolder picks the
 * layout and the visible views from the view type once. onBindViewHolder then passes the item at
 * each position to that holder's own bind, so every holder must be able to read the item type it
 * was made for.
 */
package com.lanravo.shoutout;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.widget.AbstractStateSavingAdapter;
import com.lanravo.widget.AdapterItem;

import java.util.Collection;

public class ShoutoutAdapter
        extends AbstractStateSavingAdapter<AdapterItem, ShoutoutViewHolder> {
    /**
     * Returned by ShoutoutItem for an owned shoutout; its holder turns on the collected views.
     */
    public static final int COLLECTED_SHOUTOUT_ITEM_TYPE = 5;

    /**
     * Returned by ShoutoutItem for an unowned shoutout; its holder turns on the lock, Z icon and
     * cost.
     */
    public static final int UNCOLLECTED_SHOUTOUT_ITEM_TYPE = 6;

    public static final int DIVIDER = 100;

    private final LayoutInflater mInflater;

    private final ShoutoutListener mListener;

    public ShoutoutAdapter(Context aContext, Bundle aBundle, ShoutoutListener aListener) {
        super(aBundle);
        mListener = aListener;
        mInflater = LayoutInflater.from(aContext);
    }

    public ShoutoutAdapter(Context aContext, Collection<? extends AdapterItem> aItems,
                            ShoutoutListener aListener) {
        super(aItems);
        mListener = aListener;
        mInflater = LayoutInflater.from(aContext);
    }

    @Override
    public ShoutoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Visibility is set here, not in bind, because RecyclerView reuses a holder only for rows
        // of the same view type.
        ShoutoutViewHolder viewHolder;
        switch (viewType) {
            case COLLECTED_SHOUTOUT_ITEM_TYPE: {
                final View itemView = inflateItem(R.layout.shoutout_item, parent);
                viewHolder = new ShoutoutViewHolder(itemView, mListener);
                viewHolder.setCollectedViewsToVisible();
                break;
            }
            case UNCOLLECTED_SHOUTOUT_ITEM_TYPE: {
                final View itemView = inflateItem(R.layout.shoutout_item, parent);
                viewHolder = new ShoutoutViewHolder(itemView, mListener);
                viewHolder.setUncollectedViewsToVisible();
                break;
            }
            // Any type other than 5 or 6, including DIVIDER (100), gets the divider layout.
            default: {
                final View divider = inflateItem(R.layout.leaderboard_divider, parent);
                viewHolder = ShoutoutDividerItem.getViewHolder(divider);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ShoutoutViewHolder holder, int position) {
        holder.bind(mItems.get(position));
    }

    private View inflateItem(@LayoutRes int aLayout, ViewGroup aParent) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving RecyclerView to attach it.
        return mInflater.inflate(aLayout, aParent, false);
    }

    public static abstract class ShoutoutListViewHolder extends RecyclerView.ViewHolder {

        public ShoutoutListViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(AdapterItem aAdapterItem);
    }
}
