/*
 * Shows the message text of each entry of a support ticket's comment list in a card, with one view
 * type and no click handling.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.model.SupportTicket;

import java.util.List;

public class SupportMessageDetailsAdapter extends RecyclerView.Adapter<SupportMessageDetailsHolder> {
    
    /**
     * Held by reference from the constructor, so the item count always follows the current size of
     * the caller's list.
     */
    List<SupportTicket> comments;

    public SupportMessageDetailsAdapter(List<SupportTicket> comments) {
        this.comments = comments;
    }

    @Override
    public SupportMessageDetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_message_details_card,
                parent, false);
        return new SupportMessageDetailsHolder(v);
    }

    @Override
    public void onBindViewHolder(SupportMessageDetailsHolder holder, int position) {
        SupportTicket comment = comments.get(position);

        holder.mMessage.setText(comment.getMessage());
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }
}
