/*
 * Caches the date, subject and unread-marker views of a support ticket card. A tap on the card
 * opens a details fragment for the ticket that was last bound, by navigation through the hosting
 * HomeActivity.
 */
package com.lanravo.support;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.SupportMessageDetailsFragment;
import com.lanravo.model.SupportTicket;
import com.lanravo.widget.FontTextView;

public class SupportMessageHolder extends RecyclerView.ViewHolder {
    
    FontTextView mDate;
    FontTextView mSubject;
    ImageView mUnreadIndicator;
    SupportTicket supportTicket;
    /**
     * The ticket is read when the click happens, not when the listener is made, so the listener
     * opens whatever ticket the adapter bound last. The view's context must be a HomeActivity, or
     * the cast throws.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment supportMessageDetailsFragment = SupportMessageDetailsFragment.newInstance(supportTicket);
            ((HomeActivity) v.getContext()).navigateTo(supportMessageDetailsFragment);
        }
    };

    public SupportMessageHolder(View itemView) {
        super(itemView);
        mDate = (FontTextView) itemView.findViewById(R.id.skz_message_date);
        mSubject = (FontTextView) itemView.findViewById(R.id.skz_message_subject);
        mUnreadIndicator = (ImageView) itemView.findViewById(R.id.skz_message_unread_indicator);
        itemView.setOnClickListener(mListener);
    }
}
