/*
 * Shows a player profile screen, either for the signed-in user (no id argument) or for another
 * player whose id arrives in the fragment arguments. Once the activity exists it checks
 * connectivity and sends a profile request, plus a user request when no stored user is held. Two
 * request flags let whichever response arrives last hide the progress modal and call initProfile.
 * initProfile fills the header and then the rank, ticketz, trophies, streak and record sections.
 * Editing, shoutouts and reporting open other fragments and dialogs, which report back through the
 * listener methods below; on destroy the home leaderboard and the React home screen are notified.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.LanravoActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Leaderboard;
import com.lanravo.model.LeaderboardInfo;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.stream.TicketzProgressViewHolder;
import com.lanravo.util.DateUtils;
import com.lanravo.util.NetworkUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.UserUtils;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;
import com.lanravo.widget.ProfileRecordView;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the avatar-picker, email-capture and email-verification listener interfaces, and its
 * own View.OnClickListener method closes the enlarged-avatar dialog.
 */
public class ProfileFragment extends BaseHomeFragment
        implements PickAvatarFragment.PickAvatarListener, CaptureEmailFragment.CaptureEmailListener,
        VerifyEmailDialog.VerifyEmailListener, View.OnClickListener {
    /**
     * Key for the viewed player's id; the same key is reused in the bundles handed to the trophy
     * fragments.
     */
    private static final String ARG_USER_ID = ".userID";

    /**
     * Kept after the first request so later code can reuse the same UserApi from ApiClient.
     */
    private UserApi mUserApi;
    /**
     * The profile being displayed, which may belong to someone else; set only by the profile
     * callback.
     */
    private UserProfile mProfile;
    /**
     * Id of the viewed player; null means the screen shows the signed-in user's own profile.
     */
    private String mUserId;
    /**
     * The signed-in user, not the profile owner: read from preferences in onCreate or fetched by
     * the user request, and later replaced by picker and account callbacks.
     */
    private User mUser;

    /**
     * Created on each tap of another player's avatar and dismissed by onClick.
     */
    private Dialog mAvatarDialog;
    private View mRootView;

    /**
     * The two flags let the two callbacks join: each clears its own flag and builds the screen
     * only when the other request is no longer pending.
     */
    private boolean mRequestingUser;
    private boolean mRequestingProfile;

    /**
     * View-id groups hidden together through setViz's varargs when a section has nothing to show.
     */
    private int[] mTicketzGroup = {
            R.id.skz_profile_ticketz_header,
            R.id.skz_profile_ticketz_body,
            R.id.skz_profile_ticketz_footer,
    };

    private int[] mRankGroup = {
            R.id.skz_profile_rank_header,
            R.id.skz_profile_rank_body,
            R.id.skz_profile_rank_footer,
    };

    private int[] mTrophiesGroup = {
            R.id.skz_profile_trophies_header,
            R.id.skz_profile_trophies_body,
            R.id.skz_profile_trophies_footer,
    };

    private int[] profileRecord = {
            R.id.skz_profile_record_header,
            R.id.skz_profile_record_body,
            R.id.skz_profile_record_footer,
    };

    /**
     * Builds the user-request callback, capturing the activity when the callback is created so the
     * toast uses it. On success it stores the user, writes it to LanravoUserPreferences and builds
     * the screen only if the profile request has already finished. On failure it hides the modal
     * and shows a toast.
     */
    private Callback<User> mUserCallback() {
        final FragmentActivity activity = getActivity();
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                mRequestingUser = false;
                mUser = user;
                LanravoUserPreferences.instance(activity).updateUser(mUser);

                if (!mRequestingProfile) {
                    hideProgressModal();
                    initProfile();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressModal();
                Toast.makeText(activity, "Failed to fetch user info!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Mirror of the user callback for the profile request: on success it stores the profile and
     * builds the screen only when no user request is pending, so initProfile runs once both
     * results are in.
     */
    private Callback<UserProfile> mProfileCallback() {
        final FragmentActivity activity = getActivity();
        return new Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                mRequestingProfile = false;
                mProfile = userProfile;
                if (!mRequestingUser) {
                    hideProgressModal();
                    initProfile();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressModal();
                Toast.makeText(activity, "Failed to fetch profile!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * A null id leaves the arguments unset, which makes onCreate fall back to the stored user, so
     * the screen shows the signed-in user's own profile.
     */
    public static ProfileFragment newInstance(String aUserId) {
        ProfileFragment frag = new ProfileFragment();
        if (aUserId != null) {
            frag.setArguments(new Bundle());
            frag.getArguments().putString(ARG_USER_ID, aUserId);
        }
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no id argument the stored user is loaded here, so getUserProfileInfo later skips
        // the user request and uses this user's id for the profile request.
        if (getArguments() != null && getArguments().containsKey(ARG_USER_ID)) {
            mUserId = getArguments().getString(ARG_USER_ID);
        } else {
            mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_profile);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false);

        ImageView bg = byId(mRootView, R.id.skz_profile_bg);
        // Picasso fits the app background drawable to the image view's measured size.
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bg);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests start only once the activity exists, because the callbacks and preference
        // lookups need getActivity().
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            getUserProfileInfo();
        } else {
            displayNoInternetDialog();
        }
    }

    /**
     * Offline prompt whose positive action retries loading and whose negative action sends the
     * HomeActivity home. The listener and button switches are set through static
     * GeneralAlertDialog methods before show, with the cancel button shown and the OK button
     * hidden.
     */
    private void displayNoInternetDialog() {
        final Activity activity = getActivity();
        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                getUserProfileInfo();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                ((HomeActivity) activity).navigateHome();
                dialog.dismiss();
            }
        };
        final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_connection_problem),
                getString(R.string.skz_no_internet_connection), null);
        GeneralAlertDialog.setListener(listener);
        GeneralAlertDialog.setShowCancelButton(true);
        GeneralAlertDialog.setShowOkButton(false);
        dialog.show(getFragmentManager(), GeneralAlertDialog.TAG);
    }

    /**
     * Rechecks connectivity, then sends the profile request for mUserId, or for the stored user's
     * id when viewing your own profile, so one of the two must be non-null. The user request is
     * added only when mUser is null. Example: opening another player's profile with no cached user
     * sets both flags, and whichever response comes second builds the screen. The modal is shown
     * after both requests are sent.
     */
    private void getUserProfileInfo() {
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            this.mRequestingProfile = true;
            String s = mUserId != null ? mUserId : mUser.getId();
            mUserApi = ApiClient.getInstance(getActivity()).user();
            mUserApi.getUserProfile(s, mProfileCallback());
            if (mUser == null) {
                mRequestingUser = true;
                mUserApi.getUser(mUserCallback());
            }
            showProgressModal();
        } else {
            displayNoInternetDialog();
        }

    }

    @Override
    public void onPickComplete(final User aUser) {
        // Removes the picker from the back stack first, so this screen is on top again before its
        // views are updated.
        getFragmentManager().popBackStack();
        if (aUser != null) {
            mUser = aUser;
        }
        // The name label is rewritten only for a non-null new name that differs from the loaded
        // profile's name; mProfile itself is not updated.
        if (aUser != null && aUser.getUsername() != null && mProfile != null && !aUser.getUsername().equals(mProfile.getUsername())) {
            TextView username = byId(mRootView, R.id.skz_profile_username);
            username.setText(aUser.getUsername());
        }
        // The avatar is reloaded only when the picked URL differs from the profile's.
        if (aUser != null && aUser.getAvatarUrl() != null && mProfile != null && !aUser.getAvatarUrl().equals(mProfile.getAvatarUrl())) {
            ImageView avatar = byId(mRootView, R.id.skz_profile_avatar);
            Picasso.with(getActivity()).load(aUser.getAvatarUrl()).into(avatar);
        } else {
            Timber.e("Can't set User Avatar!!!");
        }
    }

    private void initProfile() {
        // The last response can arrive after the fragment is detached, when its resources and
        // activity are gone, so the screen is not built.
        if (!isAdded()) {
            return;
        }
        // From here on both mProfile and mUser are read, for example mUser.getUsername() for the
        // ticketz check, so initProfile is reached only from the callbacks after both are loaded.
        TextView username = byId(mRootView, R.id.skz_profile_username);
        username.setText(mProfile.getUsername());

        ImageView avatar = byId(mRootView, R.id.skz_profile_avatar);
        final ImageView pencil = byId(mRootView, R.id.skz_profile_username_edit);
        Picasso.with(getActivity()).load(mProfile.getAvatarUrl()).into(avatar);

        ImageView flag = byId(mRootView, R.id.skz_profile_flag);
        // With no flag URL nothing is loaded; a URL that fails to load shows the unknown-flag
        // drawable.
        if (mProfile.getFlagUrl() != null) {
            Picasso.with(getActivity()).load(mProfile.getFlagUrl()).error(R.drawable.ic_flag_unknown).into(flag);
        }

        TextView joined = byId(mRootView, R.id.skz_profile_joined);
        // The joined date is formatted for the device's current date format and inserted into the
        // localized joined string.
        joined.setText(getString(R.string.skz_profile_joined, DateUtils.toCurrentSystemDateFormat(getActivity(), mProfile.getJoinedDate())));

        TextView taunt = byId(mRootView, R.id.skz_profile_taunt_text);
        // Both a null and an empty shoutout show the placeholder text.
        if (mProfile.getShoutout() != null && !mProfile.getShoutout().equals("")) {
            taunt.setText(mProfile.getShoutout());
        } else {
            taunt.setText(R.string.skz_no_shout_out_yet);
        }

        // Another player's profile is chosen only when an id was passed and it differs from the
        // stored user's id, so passing your own id still gets the editable layout.
        if (mUserId != null && !mUserId.equals(LanravoUserPreferences.instance(getActivity()).getUser().getId())) {
            // Hides the add-avatar, shoutout-plus and username-edit controls, leaving no editing
            // entry points.
            setViz(View.GONE, R.id.skz_profile_avatar_add_btn, R.id.skz_profile_taunt_bar_plus, R.id.skz_profile_username_edit);
            if (mProfile.getAvatarUrl() != null) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A fresh untitled dialog is built on each tap; removing the window
                        // background leaves only the large avatar image visible.
                        mAvatarDialog = new Dialog(getActivity());
                        mAvatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mAvatarDialog.setContentView(R.layout.skz_profile_big_avatar);
                        ImageView avatar = (ImageView) mAvatarDialog.findViewById(R.id.skz_profile_big_avatar);
                        // getSelf returns this fragment, since this is the anonymous listener
                        // inside onClick.
                        Picasso.with(getSelf().getActivity()).load(mProfile.getAvatarUrl()).into(avatar);
                        mAvatarDialog.getWindow().setBackgroundDrawable(null);
                        mAvatarDialog.show();
                    }
                };
                byIdWithClick(mRootView, R.id.skz_profile_avatar, listener);
            }

        } else {
            // Own profile: the add-avatar and shoutout-plus controls become visible; the pencil is
            // made INVISIBLE rather than GONE, so it keeps its space in the layout when renaming
            // is not allowed.
            setViz(View.VISIBLE, R.id.skz_profile_avatar_add_btn, R.id.skz_profile_taunt_bar_plus);
            if (!mUser.getCanUpdateUsername()) {
                pencil.setVisibility(View.INVISIBLE);
            }
            View.OnClickListener modifyAvatarUsername = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (getActivity() instanceof LanravoActivity) {
                        // Sets this fragment as the picker's target fragment, and it is pushed
                        // only when the host is a LanravoActivity, which provides navigateTo.
                        PickAvatarFragment frag = PickAvatarFragment.newInstance(R.layout.fragment_edit_profile, R.drawable.bg_app, false);
                        frag.setTargetFragment(ProfileFragment.this, 0);
                        ((LanravoActivity) getActivity()).navigateTo(frag);
                    }
                }
            };
            // The avatar, the username and the pencil all open the same edit-profile picker.
            avatar.setOnClickListener(modifyAvatarUsername);
            username.setOnClickListener(modifyAvatarUsername);
            byIdWithClick(mRootView, R.id.skz_profile_username_edit, modifyAvatarUsername);
            // Tapping the shoutout bar opens the shoutouts list, again only inside a
            // LanravoActivity.
            byIdWithClick(mRootView, R.id.skz_profile_taunt_bar, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (getActivity() instanceof LanravoActivity) {
                        ShoutoutsFragment frag = ShoutoutsFragment.newInstance();
                        ((LanravoActivity) getActivity()).navigateTo(frag);
                    }
                }
            });
        }

        RelativeLayout ticketzLayout = byId(mRootView, R.id.ticketz_layer);
        // Ticketz show only when the signed-in user's name matches the profile name, ignoring
        // case; otherwise the section is hidden and the report-player link appears instead.
        if (mUser.getUsername().equalsIgnoreCase(mProfile.getUsername())) {
            ticketzLayout.setVisibility(View.VISIBLE);
        }
        else {
            ticketzLayout.setVisibility(View.GONE);
            initReportLink();
        }

        // Each section reads the already loaded mProfile and mUser and hides its own views when it
        // has nothing to show.
        initRank();
        initTicketz();
        initTrophies();
        initStreak();
        initRecord();
    }

    private void hideRank() {
        setViz(View.GONE, mRankGroup);
    }

    private ProfileFragment getSelf() {
        return this;
    }

    /**
     * Shows the report row, underlines the link through its Paint, and routes the tap through
     * contactLanravo.
     */
    private void initReportLink() {
        LinearLayout layout = byId(mRootView, R.id.report_layer);
        layout.setVisibility(View.VISIBLE);

        TextView reportLink = byId(mRootView, R.id.skz_profile_report_player);
        reportLink.setText(R.string.skz_report_player);
        reportLink.getPaint().setUnderlineText(true);
        byIdWithClick(mRootView, R.id.skz_profile_report_player, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactLanravo();
            }
        });

    }

    /**
     * Gate for reporting: with no email an account-required dialog is shown, with an unverified
     * email a verify dialog, otherwise the contact page opens with the profile's username. Both
     * dialogs target this fragment, and onAccountSaved and onEmailVerified call this method again,
     * so the flow moves on one step per dialog.
     */
    private void contactLanravo() {
        if (TextUtils.isEmpty(mUser.getEmail())) {
            AccountRequiredDialog save = new AccountRequiredDialog();
            save.setTargetFragment(ProfileFragment.this, 0);
            showDialog(save);
        } else if (!mUser.isEmailVerified()) {
            VerifyEmailDialog verify = new VerifyEmailDialog();
            verify.setTargetFragment(ProfileFragment.this, 0);
            showDialog(verify);
        } else {
            navigateTo(ContactUsFragment.newInstance(mProfile.getUsername()));
        }
    }

    private void initTicketz() {
        if (mUser == null) {
            setViz(View.GONE, mTicketzGroup);
        } else {
            View ticketzGroup = byId(mRootView, R.id.skz_profile_ticketz_group);
            // The progress holder is bound with 0 and null on the ticketz group view.
            new TicketzProgressViewHolder(ticketzGroup).bind(0, null);
            ticketzGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap swaps the contents container for the ticketz home and adds the change
                    // to the back stack, so Back returns to the profile.
                    TicketzHomeFragment ticketz = new TicketzHomeFragment();
                    FragmentManager manager = getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction
                            .replace(R.id.contents_container, ticketz, "ticketz")
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
    }

    /**
     * Takes the profile's own leaderboard info first and falls back to the signed-in user's info
     * only on your own profile (names equal, ignoring case). With no info the rank group is
     * hidden.
     */
    private void initRank() {
        if (mUser == null) {
            hideRank();
        } else {
            LeaderboardInfo info = null;
            if (mProfile.getLeaderboardInfo() != null) {
                info = mProfile.getLeaderboardInfo();
            } else if (mUser.getUsername().equalsIgnoreCase(mProfile.getUsername())) {
                info = mUser.getLeaderboardInfo();
            }
            if (info == null) {
                setViz(View.GONE, mRankGroup);
            } else {
                int winningsFmt = 0;
                float winnings = 0.0f;
                int rank = 0;
                TextView winningsText = byId(mRootView, R.id.skz_leader_winner_user_winnings);
                TextView rankHeaderTitle = byId(mRootView, R.id.skz_profile_rank_header_title);

                // The cash league wins over the practice league whenever the cash rank is
                // positive; with neither rank above zero the group is hidden and the method
                // returns before any click handlers are set.
                if (info.getCashRank() > 0) {
                    rankHeaderTitle.setText(getString(R.string.skz_profile_pro_league));
                    winningsFmt = R.string.skz_leader_winnings_cash_fmt;
                    rank = info.getCashRank();
                    winnings = (float) info.getCashWinnings();
                    // Clears the winnings text's compound drawables for the cash league only; the
                    // practice branch leaves whatever the layout set.
                    winningsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else if (info.getZRank() > 0) {
                    rankHeaderTitle.setText(getString(R.string.skz_profile_practice_league));
                    winningsFmt = R.string.skz_leader_winnings_z_fmt;
                    rank = info.getZRank();
                    winnings = info.getZWinnings();
                } else {
                    setViz(View.GONE, mRankGroup);
                    return;
                }
                ImageView medal = byId(mRootView, R.id.skz_profile_rank_medal);
                TextView rankText = byId(mRootView, R.id.skz_profile_rank_text);

                // Ranks 1 to 4, which are always positive here, get a medal image, with 1 falling
                // to the first-place default. Higher ranks get a text place string instead and
                // leave the medal untouched.
                if (rank < 5) {
                    int medalRes = R.drawable.ic_medal_1st_place;
                    switch (rank) {
                        case 2:
                            medalRes = R.drawable.ic_medal_2nd_place;
                            break;
                        case 3:
                            medalRes = R.drawable.ic_medal_3rd_place;
                            break;
                        case 4:
                            medalRes = R.drawable.ic_medal_4th_place;
                    }
                    medal.setImageResource(medalRes);
                } else {
                    // The spans start at the digit count, 2 for rank 12, so everything in the
                    // upper-cased place string after the number is raised and shrunk to a third of
                    // its size.
                    int rankLength = Integer.toString(rank).length();
                    String rankString = Leaderboard.getPlaceString(getActivity(), rank).toUpperCase();
                    SpannableStringBuilder bldr = new SpannableStringBuilder(rankString);
                    bldr.setSpan(new SuperscriptSpan(), rankLength, bldr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bldr.setSpan(new RelativeSizeSpan(0.33f), rankLength, bldr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rankText.setText(bldr);
                }
                // Both leagues format a float, so the cash winnings are cast to float above to
                // match the format argument.
                winningsText.setText(getString(winningsFmt, winnings));

                // The header, the body and the leaderboards button all lead to the leagues tab.
                byIdWithClick(mRootView, R.id.skz_profile_rank_header, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToLeagues();
                    }
                });

                byIdWithClick(mRootView, R.id.skz_profile_rank_body, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToLeagues();
                    }
                });

                byIdWithClick(mRootView, R.id.skz_profile_view_leaderboards_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToLeagues();
                    }
                });
            }
        }
    }

    /**
     * Pops this screen off the back stack before the HomeActivity switches to the leagues tab; any
     * other host only logs.
     */
    private void jumpToLeagues() {
        if (getActivity() instanceof HomeActivity) {
            getFragmentManager().popBackStack();
            ((HomeActivity) getActivity()).navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
        } else {
            Timber.d("getActivity not HomeActivity, cannot navigate to Tab.RANKINGS !!");
        }
    }

    /**
     * The trophy section shows only with a user and at least one earned trophy: up to four
     * trophy-case images load into fixed slots, and slots without an image are made invisible so
     * the row keeps its spacing.
     */
    private void initTrophies() {
        if (mUser == null) {
            setViz(View.GONE, mTrophiesGroup);
        } else if (mProfile.getTrophiesEarned() > 0) {
            TextView stats = byId(mRootView, R.id.skz_profile_trophies_progress_text);
            stats.setText(getString(R.string.skz_profile_trophies_progress_text, mProfile.getTrophiesEarned(), mProfile.getTrophiesTotal()));

            String[] trophies = mProfile.getTrophyCase();
            int[] caseIds = {R.id.skz_profile_trophy_1, R.id.skz_profile_trophy_2, R.id.skz_profile_trophy_3, R.id.skz_profile_trophy_4};
            for (int i = 0; i < 4; i++) {
                if (trophies.length > i) {
                    ImageView trophyCase = byId(mRootView, caseIds[i]);
                    Timber.d("Loading Trophy: %s", trophies[i]);
                    Picasso.with(getActivity()).load(trophies[i]).into(trophyCase);
                } else {
                    setViz(View.INVISIBLE, caseIds[i]);
                }
            }

            // Computed in float, so 3 of 12 trophies gives 25 rather than the 0 that integer
            // division would give.
            int progress = (int) (100.0f * mProfile.getTrophiesEarned() / mProfile.getTrophiesTotal());
            Timber.d("Trophies Progress: %d / %d => %d%%", mProfile.getTrophiesEarned(), mProfile.getTrophiesTotal(), progress);
            ProgressBar pb = byId(mRootView, R.id.skz_profile_trophies_progress);
            pb.setProgress(progress);

            byIdWithClick(mRootView, R.id.skz_profile_view_trophies_btn, new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                    // The target id is the viewed player's, or your own when none was passed.
                    // Another player's id gets the general trophies screen and your own the trophy
                    // home; both receive the id under ARG_USER_ID and are added to the back stack.
                    String userId;
                    if (mUserId != null) {
                        userId = mUserId;
                    } else {
                        userId = mUser.getId();
                    }
                    if (mUserId != null && !mUserId.equals(mUser.getId())) {
                        GeneralTrophiesFragment fragmentForOtherUser = new GeneralTrophiesFragment();
                        fragmentForOtherUser.setArguments(new Bundle());
                        fragmentForOtherUser.getArguments().putString(ARG_USER_ID, userId);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.contents_container, fragmentForOtherUser, "trophies")
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
                                .addToBackStack(null)
                                .commit();
                    } else {
                        TrophyHomeFragment trophies = new TrophyHomeFragment();
                        trophies.setArguments(new Bundle());
                        trophies.getArguments().putString(ARG_USER_ID, userId);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.contents_container, trophies, "trophies")
                                .setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            });

        } else {
            setViz(View.GONE, mTrophiesGroup);
        }
    }

    private void initStreak() {
        TextView wins = byId(mRootView, R.id.skz_profile_wins);
        TextView streak = byId(mRootView, R.id.skz_profile_win_streak);

        // Concatenating with an empty string turns the counts into text for the labels.
        wins.setText(mProfile.getWins() + "");
        streak.setText(mProfile.getWinStreak() + "");

    }

    /**
     * True when the head-to-head history contains a 'w', 'l' or 'd' in either case; it is called
     * only after the null check in initRecord, whose short-circuit order keeps it from running on
     * a null history.
     */
    private boolean checkPvp() {
        return mProfile.getPvpMatchHistory().toLowerCase().contains("w") ||
                mProfile.getPvpMatchHistory().toLowerCase().contains("l") ||
                mProfile.getPvpMatchHistory().toLowerCase().contains("d");
    }

    /**
     * Starts the record view on the filtered recent history. The vs-you toggle is hidden when
     * there is no user, the profile is your own (ids equal), or the head-to-head history is
     * missing or has no w/l/d entry.
     */
    private void initRecord() {
        final FontTextView title = byId(mRootView, R.id.skz_profile_record_title);
        final ProfileRecordView record = byId(mRootView, R.id.skz_profile_record_view);
        final FontButton button = byId(mRootView, R.id.skz_profile_view_vs_you_btn);

        record.setRecord(filterMatchHistory(mProfile.getRecentMatchHistory()));

        if (mUser == null || mProfile == null || mProfile.getId().equals(mUser.getId()) ||
                mProfile.getPvpMatchHistory() == null || !checkPvp()) {
            button.setVisibility(View.GONE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                // Toggle state lives in the listener and starts at "vs everyone", so the first tap
                // flips to the head-to-head history and relabels the title and button.
                boolean showingVsEveryone = true;

                @Override
                public void onClick(View v) {
                    showingVsEveryone = !showingVsEveryone;
                    if (showingVsEveryone) {
                        title.setText(R.string.skz_profile_vs_everyone);
                        button.setText(R.string.skz_profile_view_vs_you);
                        record.setRecord(filterMatchHistory(mProfile.getRecentMatchHistory()));
                    } else {
                        title.setText(R.string.skz_profile_view_vs_you);
                        button.setText(R.string.skz_profile_vs_everyone);
                        if (mProfile.getPvpMatchHistory() != null) {
                            record.setRecord(filterMatchHistory(mProfile.getPvpMatchHistory()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Applies one visibility to each listed id; an empty or null list does nothing, and every id
     * is looked up in mRootView, so each must exist in the inflated layout.
     */
    private void setViz(int aVisibility, @IdRes int... aViewIds) {
        if (aViewIds != null && aViewIds.length > 0) {
            for (int aViewId : aViewIds) {
                View v = byId(mRootView, aViewId);
                v.setVisibility(aVisibility);
            }
        }
    }

    // Drops any leading 'N'/'n' entries from the match history string.
    private String filterMatchHistory(String matchHistory) {
        // Null becomes an empty string; "NNwl" becomes "wl", and a history made only of N entries
        // becomes empty.
        if (matchHistory == null) {
            return "";
        }
        while (matchHistory.length() > 0 && (matchHistory.startsWith("N") || matchHistory.startsWith("n"))) {
            matchHistory = matchHistory.substring(1);
        }
        return matchHistory;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Asks UserUtils to update the user each time this screen pauses.
        UserUtils.updateUser(getActivity());
    }

    @Override
    public void onAccountSaved() {
        // Reloads the user that the account dialog just saved, then retries the report flow, which
        // now moves past the email check.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        contactLanravo();
    }

    @Override
    public void onEmailVerified() {
        // Same as onAccountSaved: it picks up the verified state from preferences before retrying
        // the report flow.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        contactLanravo();
    }

    @Override
    public void onClick(View v) {
        // Closes the enlarged-avatar dialog, so it expects that dialog to have been created.
        mAvatarDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a HomeActivity host is told: a fragment tagged "LEAGUES", if present, is cast to
        // LeaderboardFragment and reloaded, and React receives a HomeScreenDidAppear event.
        final Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            Fragment fragment = getFragmentManager().findFragmentByTag("LEAGUES");
            if (fragment != null) {
                 ((LeaderboardFragment) fragment).reloadHomeLeaderboard();
            }
            ReactContext context = ((HomeActivity) activity).getReactInstanceManager().getCurrentReactContext();
            // getCurrentReactContext is null until React has started, and then there is no screen to
            // tell.
            if (context != null) {
                // Sent through the device event emitter with no payload.
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("HomeScreenDidAppear", null);
            }
        }
    }
}
