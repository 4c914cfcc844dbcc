/*
 * Loads the current user's friend invitation from the server when the activity is created, shows
 * the sender's reward as a dollar amount, and saves the invitation in preferences. If the request
 * fails, it falls back to the saved invitation without changing the reward text. The invite button
 * shares the invitation's message through a chooser, and it does nothing until an invitation has
 * been loaded or restored.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.User;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontButton;

import java.text.DecimalFormat;

import retrofit.LanravoError;

/**
 * Fragment to show friends invitation
 */
public class FriendsFragment extends BaseHomeFragment implements View.OnClickListener {
    private static final String ARG_SEEN = ".seenInvite";

    private FontButton inviteButton;
    private TextView rewardValue;
    private User user;
    private UserApi userApi;
    private LanravoPreferences prefs;
    private FriendInvitation friendInvitation;

    private View rootView;

    /**
     * The seen flag is stored in the arguments under ARG_SEEN.
     */
    public static FriendsFragment newInstance(boolean seen) {
        FriendsFragment fragment = new FriendsFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putBoolean(ARG_SEEN, seen);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friends_invitation, container, false);
        inviteButton = (FontButton) rootView.findViewById(R.id.inviteButton);
        rewardValue = (TextView) rootView.findViewById(R.id.rewardValue);
        inviteButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = LanravoPreferences.instance(getActivity());
        ApiClient apiClient = ApiClient.getInstance(getActivity());
        user = LanravoUserPreferences.instance(getActivity().getBaseContext()).getUser();
        userApi = apiClient.user();
        showProgressModal();
        // A user must already be stored in preferences, since its id is read here. The progress
        // modal is hidden by either callback, or by onDetach if the fragment leaves before the
        // reply arrives.
        userApi.getFriendInvitation(user.getId(), getFriendInviteCallback());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the modal even when the request has not yet called back, so it is not left on
        // screen.
        hideProgressModal();
    }

    private LanravoCallback<FriendInvitation> getFriendInviteCallback() {
        return new LanravoCallback<FriendInvitation>(getActivity()) {
            @Override
            public void success(final FriendInvitation friendInvite) {
                hideProgressModal();
                friendInvitation = friendInvite;
                // show friends invitation
                DecimalFormat decimalFormat = new DecimalFormat("$##.00");
                String amount = decimalFormat.format(friendInvite.getSenderAmount());
                rewardValue.setText(amount);

                AutoResizeTextView tv = byId(rootView, R.id.in_bonus_cash);
                // Text is set only when the view is found in the inflated layout.
                if (tv != null) {
                    tv.setText(getString(R.string.skz_friend_invitation_in_bonus_cash));
                }
                AutoResizeTextView description = byId(rootView, R.id.description);
                if (description != null) {
                    description.setMinTextSize(8);
                    description.setText(getString(R.string.skz_friend_invitation_for_each_friend));
                }

                // The saved copy is what the failure callback falls back to on a later visit.
                if (prefs != null) {
                    prefs.saveFriendInvitation(friendInvite);
                }
            }

            @Override
            public void failure(LanravoError lanravoError) {
                hideProgressModal();
                if (prefs != null) {
                    // Only the field is restored; the reward text and labels keep their layout
                    // defaults.
                    friendInvitation = prefs.getFriendInvitation();
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Until an invitation is loaded or restored, a tap does nothing.
        if (friendInvitation != null) {
            Intent inviteFriend = new Intent(Intent.ACTION_SEND);
            inviteFriend.setType("text/plain");
            inviteFriend.putExtra(Intent.EXTRA_TEXT, friendInvitation.getImessage());
            startActivity(Intent.createChooser(inviteFriend, getString(R.string.skz_capture_age_prompt_your)));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_friends);
    }
}
