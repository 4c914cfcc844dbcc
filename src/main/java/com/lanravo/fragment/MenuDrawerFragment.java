/*
 * Builds the navigation drawer menu and sends every item tap, as the tapped view's id, to the host
 * activity. The host must implement NavigationDrawerCallbacks, which onAttach checks. When the
 * view is created, the fragment hides the exit item if the preferences forbid exiting. It also
 * fetches the user from the API, stores the user in user preferences and updates the help badge
 * with the unread support message count. setUp records the drawer layout and its container view
 * and sets the drawer shadow.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.model.User;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class MenuDrawerFragment extends Fragment {

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private View mMenu;

    private int mCurrentSelectedPosition = 0;

    /**
     * One listener serves every item, so the activity must tell the items apart by view id. The
     * null check drops taps that arrive after onDetach has cleared the callbacks.
     */
    protected View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View aView) {
            if (mCallbacks!=null) {
                mCallbacks.onNavItemSelected(aView.getId());
            }
        }
    };
    public MenuDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMenu = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mMenu.findViewById(R.id.menu_ticketz).setOnClickListener(mListener);
        mMenu.findViewById(R.id.menu_friends).setOnClickListener(mListener);
        mMenu.findViewById(R.id.menu_profile).setOnClickListener(mListener);
        mMenu.findViewById(R.id.menu_trophies).setOnClickListener(mListener);
        mMenu.findViewById(R.id.menu_account).setOnClickListener(mListener);
        mMenu.findViewById(R.id.menu_help).setOnClickListener(mListener);
        mMenu.findViewById(R.id.menu_exit).setOnClickListener(mListener);

        if (!LanravoPreferences.instance(getActivity()).isExitAllowed())
        {
            mMenu.findViewById(R.id.menu_exit_frame).setVisibility(View.GONE);
        }

        // A failed fetch changes nothing, so the badge keeps its earlier state.
        ApiClient.getInstance(getActivity()).user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                LanravoUserPreferences.instance(getActivity()).updateUser(user);
                updateBadgeCount();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        return mMenu;
    }

    /**
     * Uses mMenu, so it works only after onCreateView. It reads the stored user rather than
     * fetching one: a count of 3 shows "3", and 0 or less hides the badge while keeping its layout
     * space.
     */
    public void updateBadgeCount() {
        // Update badge counts.
        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        TextView badgeView = (TextView) mMenu.findViewById(R.id.help_badge_text);

        if (user.getUnreadSupportMessageCount() > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(String.valueOf(user.getUnreadSupportMessageCount()));
        } else {
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the container view in the activity, so the activity must call this after the
     * fragment is attached.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the interface the activity must
            // implement.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so taps after detach are not forwarded to a departed activity.
        mCallbacks = null;
    }

    /**
        Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavItemSelected(int aID);
    }
}
