/*
 * Help menu screen with five entries: reset tutorials, game tutorial, contact, FAQ and support
 * messages. While the view is created it loads tournament categories to find the cheapest "Z"
 * tournament, whose tutorial image the game tutorial entry shows. Each resume refetches the user
 * to refresh the support-messages row and unread badge. Contact is gated: with no email an account
 * dialog is shown, with an unverified email a verify dialog is shown, otherwise ContactUsFragment
 * opens. The dialogs call back into onAccountSaved or onEmailVerified, which rerun that check.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.AccountRequiredDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HelpFragment extends BaseHomeFragment implements CaptureEmailFragment.CaptureEmailListener,
        VerifyEmailDialog.VerifyEmailListener {

    /**
     * Tag under which the game tutorial dialog is shown.
     */
    public static final String IMAGE_GAME_TAG = "game_image_url";

    private LanravoPreferences mPrefs;
    private View mView;

    private User mUser;
    private LanravoUserPreferences preference;
    /**
     * Cheapest "Z" tournament; null until categories load, and reset to null if the request fails.
     */
    private Tournament minCostTournament;
    private LanravoApi lanravoApi;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Read in onAttach so updateSupportMessageState has a user when onCreateView calls it.
        mUser = LanravoUserPreferences.instance(activity).getUser();
        preference = LanravoUserPreferences.instance(activity);
        mPrefs = LanravoPreferences.instance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_help, container, false);
        // Started before the entries are wired up; minCostTournament fills in asynchronously, so
        // the game tutorial does nothing until then.
        getTournaments();

        ImageView bgImage = byId(mView, R.id.skz_help_bg);
        Picasso.with(getActivity()).load(R.drawable.bg_app).fit().into(bgImage);

        // Uses the stored user; onResume replaces it with fresh server data.
        updateSupportMessageState();

        setup(mView, R.id.help_reset_tutorial);
        setup(mView, R.id.help_game_tutorial);
        setup(mView, R.id.help_contact);
        setup(mView, R.id.help_faq);
        setup(mView, R.id.help_support_messages);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        UserApi userApi = ApiClient.getInstance(getActivity()).user();
        userApi.getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Writing the user back lets contactLanravo, which rereads preferences, see the
                // refreshed data; failures leave everything unchanged.
                LanravoUserPreferences.instance(getActivity()).updateUser(user);
                mUser = user;
                updateSupportMessageState();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Wires one entry to the shared listener, except that the game tutorial entry is hidden when
     * the settings lack a "tutorial_image_url" key.
     */
    public void setup(View view, int component) {
        if (component == R.id.help_game_tutorial)
            if (!mPrefs.getSettings().containsKey("tutorial_image_url")) {
                view.findViewById(component).setVisibility(View.GONE);
            } else
                view.findViewById(component).setOnClickListener(mListener);
        else
            view.findViewById(component).setOnClickListener(mListener);
    }

    private void updateSupportMessageState() {
        TextView badgeTextView = (TextView) mView.findViewById(R.id.help_badge_text);

        // INVISIBLE, unlike GONE, keeps the row's space, so the layout does not shift when the row
        // toggles.
        if (mUser.shouldShowSupportMessages()) {
            mView.findViewById(R.id.help_support_messages).setVisibility(View.VISIBLE);

            if (mUser.getUnreadSupportMessageCount() > 0) {
                badgeTextView.setVisibility(View.VISIBLE);
                badgeTextView.setText(String.valueOf(mUser.getUnreadSupportMessageCount()));
            } else {
                badgeTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            mView.findViewById(R.id.help_support_messages).setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.help_reset_tutorial) {
                resetTutorial();
            } else if (id == R.id.help_game_tutorial) {
                showGameTutorial();
            } else if (id == R.id.help_contact) {
                contactLanravo();
            } else if (id == R.id.help_faq) {
                showFAQ();
            } else if (id == R.id.help_support_messages) {
                showSupportMessages();
            }
        }
    };

    /**
     * Clears three seen flags so those tutorials show again.
     */
    private void resetTutorial() {
        preference.setSeenQuickPlayTutorial(false);
        preference.setSeenStoreTutorial(false);
        preference.setSeenTicketz(false);
    }

    private void showFAQ() {
        FAQFragment fAQFragment = new FAQFragment();
        // The FAQ's contact link reuses the same gated contact flow.
        fAQFragment.setContactLanraVoListener(new ContactLanraVoListener() {
            @Override
            public void onContactLanraVo() {
                contactLanravo();
            }
        });
        fAQFragment.setTargetFragment(this, 0);
        navigateTo(fAQFragment);
    }

    private void showGameTutorial() {
        // No tournament loaded yet or the request failed.
        if (minCostTournament == null) {
            return;
        }
        GameTutorialFragment frag = new GameTutorialFragment();
        Bundle bundle = new Bundle();
        bundle.putString(GameTutorialFragment.IMAGE_GAME_TAG, minCostTournament.getTutorialImageUrl());
        frag.setArguments(bundle);
        frag.show(getFragmentManager(), IMAGE_GAME_TAG);
    }

    private void showSupportMessages() {
        navigateTo(SupportMessagesFragment.newInstance());
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    private void contactLanravo() {
        // Reread so an email saved or verified in a dialog is seen by the checks below.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser(); // Get latest data.

        // A missing email is checked first, so a user without one never reaches the verify dialog.
        if (TextUtils.isEmpty(mUser.getEmail())) {
            AccountRequiredDialog save = new AccountRequiredDialog();
            save.setTargetFragment(this, 0);
            showDialog(save);
        } else if (!mUser.isEmailVerified()) {
            VerifyEmailDialog verify = new VerifyEmailDialog();
            verify.setTargetFragment(this, 0);
            showDialog(verify);
        } else {
            navigateTo(ContactUsFragment.newInstance());
        }
    }

    /**
     * Continues the Contact Lanravo flow once an account has been saved.
     */
    @Override
    public void onAccountSaved() {
        contactLanravo();
    }

    /**
     * Continues the Contact Lanravo flow once the email has been verified.
     */
    @Override
    public void onEmailVerified() {
        contactLanravo();
    }

    private void getTournaments() {
        showProgressModal();
        lanravoApi = ApiClient.getInstance(getActivity()).api();
        lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
    }

    /**
     * Callback that scans the categories for the tournament with the lowest Z fee and hides the
     * progress modal on either outcome.
     */
    private Callback<TournamentCategory[]> getTournamentCategoryCallback() {
        getFragmentManager();
        return new Callback<TournamentCategory[]>() {
            @Override
            public void success(TournamentCategory[] tournamentCategories, Response response) {
                // Starting at MAX_VALUE lets the first fee win, and the strict comparison keeps
                // the earliest of equal fees: fees 50, 20, 20 select the first 20.
                int currMinValue = Integer.MAX_VALUE;
                for (TournamentCategory category : tournamentCategories) {
                    // Only categories of type "Z", ignoring case, are scanned; if none exist,
                    // minCostTournament keeps its previous value.
                    if (category.getType().equalsIgnoreCase("Z")) {
                        for (Tournament tournament : category.getTournaments()) {
                            int currFee = tournament.getZFee();
                            if (currFee < currMinValue) {
                                currMinValue = currFee;
                                minCostTournament = tournament;
                            }
                        }
                    }
                }
                hideProgressModal();
            }

            @Override
            public void failure(RetrofitError error) {
                minCostTournament = null;
                hideProgressModal();
            }
        };
    }
}
