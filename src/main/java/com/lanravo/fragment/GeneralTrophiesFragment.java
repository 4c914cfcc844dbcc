/*
 * Shows the claimed trophies of another user as a list, marking the ones the signed-in user has
 * also claimed, under a header with that user's avatar, name and trophy progress. onCreate reads
 * the other user's id from the arguments and the signed-in user from preferences.
 * onActivityCreated either restores the trophy array and index array from saved state or starts
 * two chained requests. getTrophies fetches and filters the other user's trophies, then
 * updateMyTrophies fetches the signed-in user's trophies, computes the shared positions and builds
 * the TrophyAdapter. One progress modal spans both requests, and checkUserProfile loads the header
 * data separately.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GeneralTrophiesFragment extends RecyclerViewFragment {

    /**
     * Argument key for the id of the user whose trophies are shown; the same key stores that id in
     * saved state.
     */
    public static final String USER_ID = ".userID";
    /**
     * Saved-state keys; onSaveInstanceState writes both together, so the restore path checks one
     * key and reads both.
     */
    private String MY_TROPHIES = "mytrophies";
    private String INDEX_OF_OTHER_TROPHIES = "othertrophies";

    private UserApi mUserApi;
    /**
     * The other user's claimed trophies only, in the order the server returned them.
     */
    private Trophy[] mOtherUserTrophies;
    /**
     * Ids of the trophies in mOtherUserTrophies, in the same order, so a position in this list is
     * also a position in that array.
     */
    private ArrayList<String> mOtherUserEarnedTrophyIds;
    /**
     * Positions in mOtherUserTrophies of trophies the signed-in user has also claimed; passed to
     * TrophyAdapter with the array.
     */
    private int[] mIndexOfOtherTrophies;
    /**
     * Signed-in user; set only when the USER_ID argument is present, and its id drives the second
     * request.
     */
    private User user;
    private String mOtherUserId;
    /**
     * Stays null until the profile request succeeds, which lets checkUserProfile skip repeat
     * requests.
     */
    private UserProfile mUserProfile;

    // UI
    private AutoResizeTextView mUserName;
    private ImageView mAvatar;
    private ProgressBar trophiesProgress;
    private FontTextView progressLbl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(USER_ID)) {
            mOtherUserId = getArguments().getString(USER_ID);
            user = LanravoUserPreferences.instance(getActivity()).getUser();
        } else {
            Timber.d("Existing USER_ID must be guaranteed!");
        }

        mUserApi = ApiClient.getInstance(getActivity()).user();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.skz_fragment_trophies_for_other_user, container, false);

        ImageView bgImage = byId(v, R.id.skz_trophy_bg);
        Picasso.with(getActivity())
                .load(R.drawable.bg_app)
                .fit()
                .into(bgImage);

        trophiesProgress = byId(v, R.id.skz_trophy_progressbar);
        progressLbl = byId(v, R.id.skz_trophy_progress_lbl);

        mAvatar = byId(v, R.id.skz_trophies_other_user_avatar);
        mUserName = byId(v, R.id.skz_trophies_other_user_name);

        mUserName.setMinTextSize(80);

        setRecyclerView(byId(v, R.id.skz_trophy_recyclerview));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.skz_trophies_title);

        mOtherUserEarnedTrophyIds = new ArrayList<>();
        if (savedInstanceState != null && savedInstanceState.containsKey(INDEX_OF_OTHER_TROPHIES)) {
            Parcelable[] savedTrophies = savedInstanceState.getParcelableArray(MY_TROPHIES);
            // getParcelableArray returns a Parcelable[]; copying with Trophy[].class produces a
            // typed array that TrophyAdapter accepts.
            mOtherUserTrophies = Arrays.copyOf(savedTrophies, savedTrophies.length, Trophy[].class);

            mIndexOfOtherTrophies = savedInstanceState.getIntArray(INDEX_OF_OTHER_TROPHIES);
            mOtherUserId = savedInstanceState.getString(USER_ID);

            setAdapter(new TrophyAdapter(getActivity(),
                    mOtherUserTrophies,
                    mIndexOfOtherTrophies));
        } else {
            // Without saved trophies, this starts the two-request chain that ends by setting the
            // adapter.
            getTrophies();
        }

        // Runs on both paths; after recreation mUserProfile is null again, so the header is always
        // re-requested.
        checkUserProfile();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(USER_ID, mOtherUserId);
        // The arrays are both non-null only after both requests have succeeded, so partial results
        // are never saved.
        if (mOtherUserTrophies != null && mIndexOfOtherTrophies != null) {
            outState.putParcelableArray(MY_TROPHIES, mOtherUserTrophies);
            outState.putIntArray(INDEX_OF_OTHER_TROPHIES, mIndexOfOtherTrophies);
        }
    }

    /**
     * Shows the progress modal and fetches the other user's trophies; on success the modal is left
     * open for updateMyTrophies to dismiss.
     */
    private void getTrophies() {
        ProgressModalDialog.show(getFragmentManager());

        mUserApi.getTrophies(mOtherUserId, new Callback<Trophy[]>() {
            // Captured when the request starts so the callbacks can tell whether the fragment was
            // detached meanwhile.
            final FragmentActivity activity = getActivity();
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void success(Trophy[] trophies, Response response) {
                if (activity != null && isAdded()) {
                    mOtherUserTrophies = filterEarnedTrophies(trophies);
                    updateMyTrophies(activity);
                } else {
                    // When detached, the second request never runs, so the modal must be closed
                    // here.
                    ProgressModalDialog.dismiss(fragmentManager);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);

                if (activity != null && isAdded()) {

                    GeneralAlertDialog.NoticeDialogListener dialogListener = new GeneralAlertDialog.NoticeDialogListener() {
                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {
                            dialog.dismiss();
                            // Retrying restarts the whole chain; checkUserProfile does nothing if
                            // the profile is already loaded.
                            getTrophies();
                            checkUserProfile();
                        }

                        @Override
                        public void onDialogNegativeClick(DialogFragment dialog) {

                        }
                    };

                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
                            error, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
                    GeneralAlertDialog.setListener(dialogListener);
                    dialog.show(fragmentManager);
                }
            }
        });
    }

    /**
     * Fetches the signed-in user's trophies and, while the fragment is attached, computes the
     * shared positions and shows the list.
     */
    private void updateMyTrophies(FragmentActivity activity) {
        mUserApi.getTrophies(user.getId(), new Callback<Trophy[]>() {
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void success(Trophy[] trophies, Response response) {
                // Dismissed before the attachment check so the modal from getTrophies closes in
                // every case.
                ProgressModalDialog.dismiss(fragmentManager);
                if (activity != null && isAdded()) {
                    filterIndexOfEarned(trophies);

                    setAdapter(new TrophyAdapter(getActivity(),
                            mOtherUserTrophies,
                            mIndexOfOtherTrophies));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                if (activity != null && isAdded()) {
                    GeneralAlertDialog.NoticeDialogListener dialogListener = new GeneralAlertDialog.NoticeDialogListener() {
                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {
                            dialog.dismiss();
                            updateMyTrophies(activity);
                            checkUserProfile();
                        }

                        @Override
                        public void onDialogNegativeClick(DialogFragment dialog) {
                        }
                    };

                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
                            error, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
                    GeneralAlertDialog.setListener(dialogListener);
                    dialog.show(fragmentManager);
                }
            }
        });
    }

    /**
     * Builds mIndexOfOtherTrophies from the signed-in user's claimed trophies. Example: other ids
     * [a, b, c] and my claimed trophies c then a give [2, 0]; my unclaimed trophies and ids the
     * other user lacks are skipped. The order follows my list.
     */
    private void filterIndexOfEarned(Trophy[] myTrophies) {
        List<Trophy> myUserTrophies = Arrays.asList(myTrophies);

        List<Integer> myTrophiesInOtherTrophies = new ArrayList<>();
        for (Trophy trophy : myUserTrophies) {
            if (trophy.isClaimed()) {
                int i = mOtherUserEarnedTrophyIds.indexOf(trophy.getId());
                if (i == -1) {
                    continue;
                }
                myTrophiesInOtherTrophies.add(i);
            }
        }

        int[] ids = new int[myTrophiesInOtherTrophies.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = myTrophiesInOtherTrophies.get(i);
        }
        mIndexOfOtherTrophies = ids;
    }

    /**
     * Keeps only claimed trophies and appends their ids to mOtherUserEarnedTrophyIds, which must
     * happen before filterIndexOfEarned reads that list.
     */
    private Trophy[] filterEarnedTrophies(Trophy[] trophies) {
        List<Trophy> earnedTrophies = new ArrayList<>();
        for (Trophy trophy : trophies) {
            if (trophy.isClaimed()) {
                earnedTrophies.add(trophy);
                mOtherUserEarnedTrophyIds.add(trophy.getId());
            }
        }

        int size = earnedTrophies.size();
        return earnedTrophies.toArray(new Trophy[size]);
    }

    /**
     * Requests the other user's profile only while none is loaded; a failure is only logged and
     * the header keeps its layout defaults.
     */
    private void checkUserProfile() {
        if (mUserProfile == null) {
            UserApi userApi = ApiClient.getInstance(getActivity()).user();
            userApi.getUserProfile(mOtherUserId, new Callback<UserProfile>() {
                final FragmentActivity activity = getActivity();

                @Override
                public void success(UserProfile userProfile, Response response) {
                    if (activity != null && isAdded()) {
                        mUserProfile = userProfile;
                        updateHeader();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Timber.d("Error in getting profile for trophy-home of other user.");
                }
            });
        }
    }

    /**
     * Fills the header from the profile. Example: 3 earned of 12 gives 0.25, so the bar is set to
     * 25; the int cast truncates any fraction.
     */
    private void updateHeader() {
        int earned = mUserProfile.getTrophiesEarned();
        int total = mUserProfile.getTrophiesTotal();
        // The cast to float avoids integer division, which would give 0 for any earned count below
        // the total.
        float percentage = earned / (float) total;

        Picasso.with(getActivity())
                .load(mUserProfile.getAvatarUrl())
                .fit()
                .into(mAvatar);
        mUserName.setText(mUserProfile.getUsername());
        trophiesProgress.setProgress((int) (percentage * 100));
        progressLbl.setText(String.format(getString(R.string.skz_progressbar_format), earned, total));
    }
}
