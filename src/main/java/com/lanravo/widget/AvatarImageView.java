/*
 * Avatar image that loads its picture from a URL with Picasso, centre-cropped, and opens that
 * player's profile when tapped.
 */
package com.lanravo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.ProfileFragment;
import com.squareup.picasso.Picasso;

public class AvatarImageView extends ImageView implements View.OnClickListener {

    private String mPlayerId;

    public AvatarImageView(Context aContext, AttributeSet aAttributeSet) {
		super(aContext, aAttributeSet);
        setOnClickListener(this);
        setScaleType(ScaleType.CENTER_CROP);
	}
	
	public void setPlayerIdAndAvatar(String aPlayerId, String aAvatarUrl) {
        mPlayerId = aPlayerId;
        Picasso.with(getContext()).load(aAvatarUrl).into(this);
    }

    @Override
    public void onClick(View v) {
        // Navigates only when the player id is non-empty and the view sits in a HomeActivity. In
        // any other case the tap does nothing.
        if (mPlayerId != null && !mPlayerId.equalsIgnoreCase("") && getContext() instanceof HomeActivity) {
            ((HomeActivity) getContext()).navigateTo(ProfileFragment.newInstance(mPlayerId));
        }
    }
}
