/*
 * Holds the views of one shoutout row. The adapter turns on the collected or uncollected views
 * once at creation, bind fills in the text for each shoutout, and a click reports the bound
 * shoutout to the listener.
 */
package com.lanravo.shoutout;

import android.view.View;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.model.Shoutout;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.FontTextView;

public class ShoutoutViewHolder extends ShoutoutAdapter.ShoutoutListViewHolder {

    private ImageView mBlimp;
    private ImageView mLock;
    private FontTextView mShoutoutText;
    private ImageView mZIcon;
    private FontTextView mShoutoutCost;
    /**
     * Set by bind and read by the click handler, so a click before any bind passes null.
     */
    private Shoutout mShoutout;


    public ShoutoutViewHolder(View itemView,
                              final ShoutoutListener aListener) {
        super(itemView);
        mBlimp = ViewUtils.byId(itemView, R.id.skz_shoutout_blimp);
        mLock = ViewUtils.byId(itemView, R.id.skz_shoutout_lock);
        mShoutoutText = ViewUtils.byId(itemView, R.id.skz_shoutout_text);
        mZIcon = ViewUtils.byId(itemView, R.id.skz_shoutout_z_icon);
        mShoutoutCost = ViewUtils.byId(itemView, R.id.skz_shoutout_cost);
        if(null != aListener) {
            // The handler reads mShoutout when clicked, not when set up, so it always reports the
            // shoutout bound most recently.
            ViewUtils.byId(itemView, R.id.skz_shoutout_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aListener.onShoutoutClicked(mShoutout);
                }
            });
        }
    }

    @Override
    public void bind(AdapterItem aAdapterItem) {
        mShoutout = ((ShoutoutItem) aAdapterItem).shoutout;
        mShoutoutText.setText(mShoutout.getText());
        // Cost is only set for unowned shoutouts, the only type whose holder turns the cost view
        // on.
        if (!mShoutout.isOwned()) {
            mShoutoutCost.setText(mShoutout.getPrice().toString());
        }
    }

    public void setCollectedViewsToVisible() {
        mBlimp.setVisibility(View.VISIBLE);
    }

    public void setUncollectedViewsToVisible() {
        mLock.setVisibility(View.VISIBLE);
        mZIcon.setVisibility(View.VISIBLE);
        mShoutoutCost.setVisibility(View.VISIBLE);
    }
}
