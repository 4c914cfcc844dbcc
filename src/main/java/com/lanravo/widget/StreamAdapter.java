/*
 * Binds the rows of the match stream. Items live in the inherited mItems list, and subclasses
 * create a ViewHolder for each view type. onBindViewHolder passes each holder its position and
 * item, and the holder fills its own views. The listener interfaces give rows a way to call back
 * to open, delete or replay a match and to open the full list of a match type.
 */
package com.lanravo.widget;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanravo.model.Match;
import com.lanravo.stream.MatchType;

import java.util.ArrayList;

/**
 * Adapter of the match stream. Subclasses create a holder for each view type; every holder binds
 * its own item.
 */
public abstract class StreamAdapter extends AbstractStateSavingAdapter<AdapterItem, StreamAdapter.ViewHolder> {

    public interface MatchListener {
        void launchMatch(Match match);

        void deleteAndRefreshMatches(String matchId);
    }

    public interface ReplayListener {
        void launchReplay(Match match);
    }

    public interface MoreListener {
        /**
         * Opens the full list of matches of the given type.
         */
        void launchMore(MatchType type);
    }

    /**
     * Holder of one stream row; this base binds nothing, as spacers need.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View aView) {
            super(aView);
        }

        /**
         * Does nothing here; a holder subclass overrides it to fill its views from the item it is
         * given.
         */
        public void bind(int pos, AdapterItem item) {
        }
    }

    public StreamAdapter() {
    }

    public StreamAdapter(ArrayList<AdapterItem> aItems) {
        super(aItems);
    }

    public StreamAdapter(Bundle aBundle) {
        super(aBundle);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item is looked up by adapter position, so mItems must hold one entry for each row
        // the adapter reports.
        holder.bind(position, mItems.get(position));
    }
}
