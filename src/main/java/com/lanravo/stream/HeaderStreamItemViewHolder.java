/*
 * Binds a HeaderStreamItem to a section header row, setting the title and icon from resource ids
 * and showing a more button only when the header counts further entries.
 */
package com.lanravo.stream;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.StreamAdapter;

import static com.lanravo.util.ViewUtils.byId;

public class HeaderStreamItemViewHolder extends StreamAdapter.ViewHolder {
    TextView title;
    ImageView icon;
    Button more;

    private StreamAdapter.MoreListener mListener;

    public HeaderStreamItemViewHolder(View aView, StreamAdapter.MoreListener aListener) {
        super(aView);
        title = byId(aView, R.id.title);
        icon = byId(aView, R.id.icon);
        more = byId(aView, R.id.more);
        mListener = aListener;
    }

    @Override
    public void bind(int pos, AdapterItem item) {
        final HeaderStreamItem header = (HeaderStreamItem)item;
        title.setText(header.title);
        icon.setImageResource(header.icon);
        // A total of 0 or less hides the button. A total of 5 is formatted into the
        // more-tournaments string, and a tap hands the header's filter to the listener if one was
        // given.
        if (header.total > 0) {
            more.setVisibility(View.VISIBLE);
            Context ctx = itemView.getContext();
            more.setText(ctx.getString(R.string.skz_more_tournaments, header.total));
            more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View aView) {
                    if (mListener != null) {
                        mListener.launchMore(header.filter);
                    }
                }
            });
        } else {
            more.setVisibility(View.GONE);
        }
    }
}
