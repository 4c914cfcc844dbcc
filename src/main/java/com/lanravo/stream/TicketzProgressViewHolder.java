/*
 * Shows the current user's ticketz tier medals and progress toward the next tier, read fresh from
 * user preferences on every bind. Nothing changes when no user is stored.
 */
package com.lanravo.stream;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.AdapterItem;
import com.lanravo.widget.StreamAdapter;

public class TicketzProgressViewHolder extends StreamAdapter.ViewHolder {

    private final ImageView mMultiplierLeft;
    private final ImageView mMultiplierRight;
    private final ProgressBar mProgressBar;

    private final LanravoUserPreferences mPrefs;

    public TicketzProgressViewHolder(View view) {
        super(view);
        mPrefs = LanravoUserPreferences.instance(view.getContext());
        mMultiplierLeft = ViewUtils.byId(view, R.id.skz_profile_ticketz_multiplier_left);
        mMultiplierRight = ViewUtils.byId(view, R.id.skz_profile_ticketz_multiplier_right);
        mProgressBar = ViewUtils.byId(view, R.id.skz_profile_ticketz_progressbar);
    }

    @Override
    public void bind(int position, AdapterItem item) {

        User user = mPrefs.getUser();
        if( user != null ){
            User.TicketzInfo info = mPrefs.getUser().getTicketzInfo();

            // The left medal is replaced only when it is not the 1x image, so a 1x tier keeps
            // whatever image the layout already has.
            int multL = ViewUtils.getTierImage(info.getMultiplier());
            if( multL != R.drawable.ic_1x_tier_medal )
                mMultiplierLeft.setImageResource(multL);

            // The right medal likewise keeps its existing image when the next tier is 2x.
            int multR = ViewUtils.getTierImage(info.getNextMultiplier());
            if( multR != R.drawable.ic_2x_tier_medal )
                mMultiplierRight.setImageResource(multR);

            // Divides as floats, scales to percent, then truncates: progress 30 of a goal of 120
            // gives 0.25 × 100 = 25.
            int p = (int) (((float) info.getProgress() / info.getGoal())*100f);
            Timber.d("Ticketz Progress: %d / %d => %d / 100", info.getProgress(), info.getGoal(), p);
            mProgressBar.setProgress(p);

            // hide the next multiplier when there is none
            if( info.getNextMultiplier() == 0 )
                mMultiplierRight.setVisibility(View.GONE);
        }

    }
}
