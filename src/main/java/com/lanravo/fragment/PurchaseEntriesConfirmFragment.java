/*
 * Confirms a ticket purchase: the ticket offer, tournament and purchase response arrive as
 * parcelable arguments, are read back in onCreate, and fill the success layout with the offer
 * title, event name, entry count and remaining entries. The confirm button pops the back stack
 * when the stored user has an email. Otherwise it opens an email capture dialog targeted at this
 * fragment. When that dialog reports the account saved, two back stack entries are popped and the
 * home activity switches to its play tab. Back presses pop one entry and report the event as
 * handled.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.PurchaseEntriesResponse;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.LanravoUserPreferences;

/**
 * Shows user a confirmation that tickets were purchased successfully.
 */
public class PurchaseEntriesConfirmFragment extends BaseHomeFragment implements BackStackMonitor, CaptureEmailFragment.CaptureEmailListener {

    private Tournament.LiveEvent.TicketOffer ticketOffer;
    private Tournament tournament;
    private PurchaseEntriesResponse purchaseResponse;

    /**
     * Argument keys; newInstance writes and onCreate reads under these same strings.
     */
    private static final String ARG_TICKETOFFER = ".liveevent";
    private static final String ARG_TOURNAMENT = ".tournament";
    private static final String ARG_PURCHASE_RESPONSE = ".purchaseResponse";

    private LanravoUserPreferences mPref;

    public static PurchaseEntriesConfirmFragment newInstance(
            Tournament.LiveEvent.TicketOffer ticketOffer, Tournament tournament, PurchaseEntriesResponse purchaseEntriesResponse) {

        final PurchaseEntriesConfirmFragment fragment = new PurchaseEntriesConfirmFragment();
        final Bundle args = new Bundle();
        // Attaching the bundle before filling it works because the same Bundle object is filled
        // afterwards.
        fragment.setArguments(args);
        args.putParcelable(ARG_TICKETOFFER, ticketOffer);
        args.putParcelable(ARG_TOURNAMENT, tournament);
        args.putParcelable(ARG_PURCHASE_RESPONSE, purchaseEntriesResponse);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        ticketOffer = (Tournament.LiveEvent.TicketOffer) args.getParcelable(ARG_TICKETOFFER);
        purchaseResponse = (PurchaseEntriesResponse) args.getParcelable(ARG_PURCHASE_RESPONSE);
        tournament = (Tournament)  args.getParcelable(ARG_TOURNAMENT);

        mPref = LanravoUserPreferences.instance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.skz_purchase_success, container, false);
        final TextView tileName = byId(view, R.id.tier_name);
        tileName.setText(ticketOffer.getTitle());

        final TextView purchaseAmount = byId(view, R.id.purchase_amount);
        final TextView purchasedEntries = byId(view, R.id.purchased_entries);
        final TextView totalEntries = byId(view, R.id.total_entries);
        final TextView liveEventName = byId(view, R.id.live_event_name);

        liveEventName.setText(tournament.getLiveEvent().getName());
        // Both the purchase amount and purchased entries views show the offer's entry count, while
        // total entries shows the remaining entries from the purchase response.
        purchaseAmount.setText(String.valueOf(ticketOffer.getEntries()));
        purchasedEntries.setText(String.valueOf(ticketOffer.getEntries()));
        totalEntries.setText(String.valueOf(purchaseResponse.getEntriesRemaining()));

        final Button button = byId(view, R.id.confirm_button);

        button.setOnClickListener(mOkayListener);

        return view;
    }

    @Override
    public String getTitle() {
        return "Purchase Succeed";
    }

    @Override
    public boolean onBackPressed() {

        getFragmentManager().popBackStack();

        // Returning true reports the back press as consumed after popping one entry.
        return true;
    }

    private View.OnClickListener mOkayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final User user = mPref.getUser();

            // A null email opens email capture instead of leaving; with an email, the pop happens
            // only when the host is HomeActivity.
            if (user.getEmail() != null) {

                if (getActivity() instanceof HomeActivity) {

                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else {

                CaptureEmailFragment email =
                        CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.DEPOSITOR);
                // Registers this fragment, which implements CaptureEmailListener, as the dialog's
                // target with request code 0.
                email.setTargetFragment(PurchaseEntriesConfirmFragment.this, 0);
                showDialog(email);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // keeps the saved state bundle from being empty
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAccountSaved() {

        // Pops two back stack entries, then casts the activity to HomeActivity, so this callback
        // requires that host before moving to the play tab.
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();

        ((HomeActivity) getActivity()).navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
    }
}
