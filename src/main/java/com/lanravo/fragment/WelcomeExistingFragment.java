/*
 * Greets a returning user with their avatar, username and a "different user" sign-in link. The
 * User arrives through the arguments bundle under ARG_USER and is read in onCreate, before the
 * views that display it are built. The main button opens HomeActivity and then fires a check-in
 * request for the user, whose result is only logged. The underlined link opens SignInFragment
 * instead.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import retrofit.LanravoError;
import retrofit.client.Response;

public class WelcomeExistingFragment extends Fragment {

    /**
     * Bundle key used both when writing the user in newInstance and when reading it back in
     * onCreate.
     */
    private static final String ARG_USER = ".user";
    private User mUser;

    /**
     * HomeActivity is started before the check-in request is sent, so navigation never waits on or
     * depends on the request's outcome.
     */
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Activity activity = getActivity();
            if (activity != null) {
                getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
                // The request body is a DummyRequest. Success and failure are both only logged,
                // and nothing on screen changes.
                ApiClient.getInstance(getActivity()).user().userCheckin(mUser.getId(),
                        new UserApi.DummyRequest(), new LanravoCallback<Response>(getActivity()) {

                            @Override
                            public void success(Response response) {
                                Timber.i("getUserCheckin success");
                            }

                            @Override
                            public void failure(LanravoError error) {
                                Timber.e("getUserCheckin failure");
                            }
                        });
            }
        }
    };

    private View.OnClickListener mSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SignInFragment.show(getFragmentManager());
        }
    };

    public static WelcomeExistingFragment newInstance(User user) {
        WelcomeExistingFragment frag = new WelcomeExistingFragment();
        // The bundle is attached first and then filled, so the user is stored in the fragment's
        // own arguments and restored with it.
        frag.setArguments(new Bundle());
        frag.getArguments().putParcelable(ARG_USER, user);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = getArguments().getParcelable(ARG_USER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        final View result = inflater.inflate(R.layout.welcome_existing, container, false);

        final ImageView bg = ViewUtils.byId(result, R.id.skz_fragment_welcome_existing_bg);
        // fit() scales the background drawable to the ImageView's measured size rather than
        // loading it at full resolution.
        Picasso.with(getActivity()).load(R.drawable.bg_unlocked).fit().into(bg);

        final ImageView avatar = ViewUtils.byId(result, R.id.avatar);
        Picasso.with(getActivity()).load(mUser.getAvatarUrl()).fit().into(avatar);

        final TextView username = ViewUtils.byId(result, R.id.username);
        username.setText(mUser.getUsername());

        final TextView differentUser = ViewUtils.byId(result, R.id.different_user_sign_in);
        // The link text is built from a formatted string resource with the username inserted, and
        // the paint is underlined so it reads as a link.
        differentUser.setText(getString(R.string.skz_different_user_sign_in, mUser.getUsername()));
        differentUser.getPaint().setUnderlineText(true);

        // The same view was looked up above for its text; here it and the main button only get
        // their click listeners.
        ViewUtils.byIdWithClick(result, R.id.button, mNextListener);
        ViewUtils.byIdWithClick(result, R.id.different_user_sign_in, mSignInListener);

        return result;
    }

}
