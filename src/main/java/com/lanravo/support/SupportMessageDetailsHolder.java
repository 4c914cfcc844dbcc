/*
 * Keeps the text view of one support message row, looked up once when the row's view is created.
 */
package com.lanravo.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanravo.R;

/**
 * One message of a support ticket thread.
 */
public class SupportMessageDetailsHolder extends RecyclerView.ViewHolder {

    /**
     * Package-private, so code in this package fills it directly.
     */
    TextView mMessage;

    public SupportMessageDetailsHolder(View itemView) {
        super(itemView);
        mMessage = (TextView) itemView.findViewById(R.id.skz_message_text);
    }
}
