/*
 * Loads the signed-in user's shoutouts in onActivityCreated and shows a progress modal until the
 * answer arrives. The answer fills the list through a ShoutoutAdapter, which reports taps back
 * here as ShoutoutListener. An owned tap sends an activate update, and a locked tap opens
 * ShoutoutPurchaseDialog targeted at this fragment, which later calls onShoutoutPurchase. mUserApi
 * and mUserId are set before the adapter exists, so the tap handlers can rely on them.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.ShoutoutPurchaseDialog;
import com.lanravo.model.Shoutout;
import com.lanravo.shoutout.ShoutoutAdapter;
import com.lanravo.shoutout.ShoutoutDividerItem;
import com.lanravo.shoutout.ShoutoutItem;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.UserUtils;
import com.lanravo.widget.AdapterItem;

import java.util.ArrayList;
import java.util.List;

import retrofit.LanravoError;

/**
 * The player's shoutouts, owned and locked. Tapping an owned one makes it the active shoutout;
 * tapping a locked one offers to buy it. Either way the player is taken back to the profile, which
 * reloads and shows the new shoutout.
 */
public class ShoutoutsFragment extends RecyclerViewFragment implements ShoutoutListener {

    /**
     * Set in onActivityCreated. Taps come only from the adapter, which is created after this is
     * set.
     */
    private UserApi mUserApi;
    private String mUserId;

    public static ShoutoutsFragment newInstance() {
        return new ShoutoutsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation and the layout manager only; data is requested later, in onActivityCreated.
        View view = inflater.inflate(R.layout.skz_fragment_shoutouts, container, false);
        // Set before any adapter exists, so the later setAdapter in the load callback reaches this
        // list.
        setRecyclerView(byId(view, R.id.skz_shoutouts_list));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = getActivity();
        // Captured now so the callbacks dismiss the modal through the same manager that showed it.
        final FragmentManager fragmentManager = getFragmentManager();
        mUserApi = ApiClient.getInstance(activity).user();
        // The id scopes both the load and the activate update.
        mUserId = LanravoUserPreferences.instance(activity).getUser().getId();

        // Both callback branches dismiss it, so the modal does not outlast the request.
        ProgressModalDialog.show(fragmentManager);
        mUserApi.getShoutouts(mUserId, new LanravoCallback<Shoutout[]>(activity) {
            @Override
            public void success(Shoutout[] shoutouts) {
                ProgressModalDialog.dismiss(fragmentManager);
                // The adapter gets the interleaved items, and this fragment as the listener for
                // taps.
                setAdapter(new ShoutoutAdapter(activity, getItems(shoutouts), ShoutoutsFragment.this));
            }

            @Override
            public void failure(LanravoError error) {
                // Nothing else happens here, so the list keeps no adapter and stays empty.
                ProgressModalDialog.dismiss(fragmentManager);
            }
        });
    }

    /**
     * One item per shoutout, in the server's order, with a divider between each two.
     */
    private static List<AdapterItem> getItems(Shoutout[] aShoutouts) {
        List<AdapterItem> items = new ArrayList<>();
        // For three shoutouts A, B and C this gives A, divider, B, divider, C, which is five
        // items. One shoutout gives a single item, and none gives an empty list.
        for (int i = 0; i < aShoutouts.length; i++) {
            if (i > 0) {
                items.add(new ShoutoutDividerItem());
            }
            items.add(new ShoutoutItem(aShoutouts[i]));
        }
        return items;
    }

    @Override
    public void onShoutoutClicked(Shoutout aShoutout) {
        // Owned shoutouts are activated on the server at once; locked ones go through the purchase
        // dialog.
        if (aShoutout.isOwned()) {
            final FragmentManager fragmentManager = getFragmentManager();
            ProgressModalDialog.show(fragmentManager);
            // createActivateShoutOut builds the update body; the shoutout returned by the server
            // is not used.
            mUserApi.updateUserShoutout(mUserId, aShoutout.getId(), Shoutout.createActivateShoutOut(),
                    new LanravoCallback<Shoutout>(getActivity()) {
                        @Override
                        public void success(Shoutout shoutout) {
                            ProgressModalDialog.dismiss(fragmentManager);
                            // Pops only after the server accepts the change; on failure the player
                            // stays on this list.
                            fragmentManager.popBackStack();
                        }

                        @Override
                        public void failure(LanravoError error) {
                            ProgressModalDialog.dismiss(fragmentManager);
                        }
                    });
        } else {
            // The dialog reports the purchase back through onShoutoutPurchase.
            ShoutoutPurchaseDialog dialog = ShoutoutPurchaseDialog.newInstance(aShoutout);
            // The target is how the dialog reaches this fragment later.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), ShoutoutPurchaseDialog.SHOUTOUT_PURCHASE_DIALOG_KEY);
        }
    }

    /**
     * A bought shoutout is also made active, and its price is taken from the player's Z, so the
     * balance is refreshed too.
     */
    @Override
    public void onShoutoutPurchase(Shoutout aShoutout) {
        // Asks UserUtils to refresh the stored user, then leaves without reloading this list.
        UserUtils.updateUser(getActivity());
        getFragmentManager().popBackStack();
    }
}
