/*
 * Base RecyclerView adapter that keeps its items in one list. It can write that list into a Bundle
 * and rebuild from it, so subclasses get item count, view type and state saving, and only supply
 * holders and binding.
 */
package com.lanravo.widget;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractStateSavingAdapter <T extends AdapterItem, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    protected final ArrayList<T> mItems = new ArrayList<T>();

    private static final String CONTENTS = "adapter_contents";

    public AbstractStateSavingAdapter() {
    }

    /**
     * Expects a Bundle filled by onSaveInstanceState. The items are read back under the same key.
     */
    public AbstractStateSavingAdapter(Bundle aBundle) {
        ArrayList<T> items = aBundle.getParcelableArrayList(CONTENTS);
        mItems.addAll(items);
    }

    public AbstractStateSavingAdapter(Collection<? extends T> aItems) {
        mItems.addAll(aItems);
    }

    /**
     * Only appends. No change notification is sent here, so the caller must refresh the
     * RecyclerView.
     */
    public void addAll(Collection<? extends T> aItems) {
        mItems.addAll(aItems);
    }

    public void onSaveInstanceState(Bundle aBundle) {
        aBundle.putParcelableArrayList(CONTENTS, mItems);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each item picks its own view type, which subclasses can switch on when creating holders.
        return mItems.get(position).getViewType();
    }

    public View inflate(ViewGroup aParent, @LayoutRes int aLayoutId) {
        return LayoutInflater.from(aParent.getContext()).inflate(aLayoutId, aParent, false);
    }
}
