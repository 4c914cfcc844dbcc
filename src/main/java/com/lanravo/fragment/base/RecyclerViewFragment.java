/*
 * Holds one RecyclerView and its adapter, and either may be set first: each setter hands the
 * adapter to the list once both exist. onSaveInstanceState lets the adapter write its items into
 * the Bundle. swapAdapter is the variant that keeps the list's current views.
 */
package com.lanravo.fragment.base;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.lanravo.widget.AbstractStateSavingAdapter;

/**
 * A home screen built around one RecyclerView. The adapter's items are written into the saved
 * state, so subclasses can rebuild the adapter from the Bundle they get back.
 */
public abstract class RecyclerViewFragment extends BaseHomeFragment {

    private RecyclerView mRecyclerView;
    /**
     * The source of the saved state; it may be set before the list exists.
     */
    private AbstractStateSavingAdapter<?, ?> mAdapter;

    /**
     * Also gives the list the adapter set so far, if any.
     */
    public void setRecyclerView(final RecyclerView aRecyclerView) {
        mRecyclerView = aRecyclerView;
        // Either order works. An adapter set earlier is applied here, and one set later is applied
        // in setAdapter.
        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Kept for the saved state; the list shows it once set with setRecyclerView.
     */
    public void setAdapter(final AbstractStateSavingAdapter<?, ?> aAdapter) {
        mAdapter = aAdapter;
        // With no list yet, the adapter is only kept, and setRecyclerView applies it later.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(aAdapter);
        }
    }

    public AbstractStateSavingAdapter<?, ?> getAdapter() {
        return mAdapter;
    }

    /**
     * Like setAdapter, but the list reuses the views it has when the view types match.
     */
    public void swapAdapter(final AbstractStateSavingAdapter<?, ?> aAdapter) {
        mAdapter = aAdapter;
        if (mRecyclerView != null) {
            // false keeps the list's current views for reuse instead of removing and recycling
            // them.
            mRecyclerView.swapAdapter(aAdapter, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written before an adapter exists, for example while a load is still pending.
        if (mAdapter != null) {
            mAdapter.onSaveInstanceState(outState);
        }
    }
}
