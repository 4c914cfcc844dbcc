/*
 * Acts as a home screen that inflates no view of its own. Its work is limited to event-bus
 * registration while started, unmounting a React root view when destroyed, and static tab routing.
 * The switchToTab overloads fill in defaults and end in showTab.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.react.LanravoModule;
import com.lanravo.stream.MatchType;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.BusProvider;
import com.lanravo.util.UserUtils;
import com.squareup.otto.Subscribe;

/**
 * Home screen whose tab switching goes through LanravoModule; many of its methods do nothing.
 */
public class ReactHomeFragment extends BaseHomeFragment implements BackStackMonitor, DefaultHardwareBackBtnHandler {

    /**
     * Not assigned anywhere in this class.
     */
    ApiClient mApi;
    private ReactRootView mReactRootView;

    private Fragment mCurrentFragmentTab = new Fragment();

    //region Static Properties
    public enum Tab {
        HOME, PLAY, STORE, LEAGUES
    }

    /**
     * Static, so it is shared by every instance.
     */
    public static Tab mCurrentTab;

    public static final String LEAGUESDETAIL = "LEAGUESDETAIL";

    public static final String MATCH_STREAM = "stream";
    public static final String LEAGUES = "LEAGUES";
    public static final String STREAM = "stream";

    public static final String STOREFRONT = "STOREFRONT";
    public static final String LIST = "LIST";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to anything other than a
        // HomeActivity.
        HomeActivity activity = ((HomeActivity) context);
    }

    @Override
    public void onCreate(Bundle aBundle) {
        super.onCreate(aBundle);
    }

    @Override
    public String getTitle() {
        return "Home";
    }
    //endregion

    //region UI States
    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
        // Returning null means the fragment adds no view to its container.
        return null;
    }

    public void setupFooter(View footer) {
    }
    //endregion

    //region League Systems Methods
    private void showAwardedTrophiesAsBadge() {
    }

    public void updateUser() {
        // Delegates the refresh to UserUtils with the current activity, which is null if the
        // fragment is detached.
        UserUtils.updateUser(getActivity());
    }

    @Subscribe
    public void updateUser(UserUpdateEvent event) {
    }
    //endregion

    //region Event Bus Subscriptions
    @Subscribe
    public void updateFooter(FooterUpdateEvent event) {
    }
    //endregion

    //region Bus Methods
    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means the @Subscribe methods receive bus
        // events only while the fragment is started.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }
    //endregion

    //region Archived
    public void setNextStoreTab(int tab) {
    }

    public void showList(MatchType aType) {
    }
    //endregion

    //region Lifecycle
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The root view is unmounted only if one was set; otherwise destruction does nothing
        // extra.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackPressed() {
        // Returning false tells the caller that this fragment did not consume the back press.
        return false;
    }

    @Override
    public void invokeDefaultOnBackPressed() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    //endregion

    //region JS Transforms
    public static void gotoStore(int page) {
        // The page argument is ignored; only the Store tab is selected.
        switchToTab(Tab.STORE);
    }

    public static void switchToTab(Tab tab) {
        // Defaults to no animation and passes on to the three-argument overload.
        switchToTab(tab, false);
    }

    public static void switchToTab(Tab tab, boolean animate) {
        switchToTab(tab, null, animate);
    }

    /**
     * Passes straight to showTab with the same arguments.
     */
    public static void switchToTab(Tab aTab, Bundle icicle, boolean animate) {
        showTab(aTab, icicle, animate);
    }

    public static void showTab(Tab aTab, Bundle icicle, boolean animate) {
        // Does nothing while LanravoModule has no instance; each tab is passed on by name, and the
        // bundle and animate flag are unused.
        if (LanravoModule.getInstance() != null) {
            switch (aTab) {
                case STORE: {
                    LanravoModule.switchToTab("STORE");
                    break;
                }
                case PLAY: {
                    LanravoModule.switchToTab("PLAY");
                    break;
                }
                case LEAGUES: {
                    LanravoModule.switchToTab("LEAGUES");
                    break;
                }
                case HOME: {
                    LanravoModule.switchToTab("HOME");
                    break;
                }
            }
        }
    }
    //endregion

    //region Bus Transforms
    public void setStorePageIndex(int index) {

    }
    //endregion
}
