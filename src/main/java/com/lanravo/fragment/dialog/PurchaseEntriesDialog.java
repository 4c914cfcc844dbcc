/*
 * Shows a dialog that lists the valid ticket offers of one live event and reports the offer the
 * user confirms. newInstance stores the event in the argument bundle. onCreateDialog reads the
 * event back, fills a ListView through the inner adapter, and records the tapped row in
 * selectedPos. Confirm passes the offer at that row to the listener and then dismisses, while
 * cancel only dismisses. The listener must be set through setPurchaseEntriesListener before
 * confirm is tapped, or no purchase is reported. show(FragmentManager) first dismisses any
 * DialogFragment already registered under TAG.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.model.Tournament;
import com.lanravo.util.FontManager;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;

import java.util.List;

public class PurchaseEntriesDialog extends DialogFragment {
    /**
     * Doubles as the fragment tag, which show uses to find and dismiss an earlier instance before
     * adding this one.
     */
    public static final String TAG = PurchaseEntriesDialog.class.getCanonicalName();

    /**
     * Bundle key under which newInstance stores the parcelable live event and onCreateDialog reads
     * it back.
     */
    private static final String ARG_OFFERS_CODE = ".liveEvent";

    /**
     * Static, so it is shared by every instance of the dialog; each adapter constructor overwrites
     * it and getView inflates rows with it.
     */
    private static LayoutInflater inflater = null;

    private PurchaseEntriesListener mListener;

    /**
     * Index of the row last tapped. It starts at 0, so confirming without tapping any row buys the
     * first offer.
     */
    private int selectedPos;

    /**
     * Passes the event through the arguments bundle rather than a field, so the fragment can
     * rebuild the dialog after it is recreated.
     */
    public static PurchaseEntriesDialog newInstance(final Tournament.LiveEvent aLiveEvent) {
        final PurchaseEntriesDialog dialog = new PurchaseEntriesDialog();
        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(ARG_OFFERS_CODE, aLiveEvent);
        return dialog;
    }

    public void setPurchaseEntriesListener(final PurchaseEntriesListener aListener) {
        mListener = aListener;
    }

    /**
     * When the manager is null, only a warning is logged and nothing is shown.
     */
    public void show(final FragmentManager aMgr) {
        if (aMgr != null) {
            Fragment existing = aMgr.findFragmentByTag(TAG);
            if (existing != null && existing instanceof DialogFragment) {
                ((DialogFragment) existing).dismiss();
            }
            this.show(aMgr, TAG);
        } else {
            Timber.w("FragmentManager == null, cannot show GeneralAlertDialog!");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        final LayoutInflater inflater = getActivity().getLayoutInflater();

        final Bundle args = this.getArguments();

        final View dialogView = inflater.inflate(R.layout.dialog_purchase_entries, null);

        final ListView matchTiles = ViewUtils.byId(dialogView, R.id.match_tiers);
        final Button cancelButton = ViewUtils.byId(dialogView, R.id.cancel_purchase_button);
        final Button confirmButton = ViewUtils.byId(dialogView, R.id.confirm_purchase_button);

        // When no event was stored, the list gets no adapter, and the confirm guard below skips
        // the listener.
        final Tournament.LiveEvent liveEvent = (Tournament.LiveEvent) args.getParcelable(ARG_OFFERS_CODE);
        // The offers shown; confirm buys the one at the selected row of this same list.
        final List<Tournament.LiveEvent.TicketOffer> offers = (liveEvent != null) ? liveEvent.getValidOffers() : null;

        if (liveEvent != null) {
            final PurchaseEntriesAdapter adapter = new PurchaseEntriesAdapter(getActivity(), offers);

            matchTiles.setAdapter(adapter);
        }

        // Only rows currently attached to the list are reset, because getChildCount and getChildAt
        // cover the on-screen children. The tapped row is then given the selected border.
        matchTiles.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, final View v, final int pos, final long id) {
                // reset list items background
                for (int i = 0; i < adapter.getChildCount(); i++) {
                    final View cell = adapter.getChildAt(i);
                    final LinearLayout cellContainer = ViewUtils.byId(cell, R.id.ticket_cell);
                    cellContainer.setBackgroundResource(R.drawable.purchase_cell_border);
                }

                final LinearLayout cellContainer = ViewUtils.byId(v, R.id.ticket_cell);
                cellContainer.setBackgroundResource(R.drawable.purchase_cell_border_selected);
                // The adapter position is stored, not the child index, so it lines up with the
                // offers list that confirm reads.
                selectedPos = pos;
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View aView) {
                // The listener and the event are both checked before offers is used. When either
                // is missing, the dialog still closes but nothing is reported.
                if ((mListener != null) && (liveEvent != null) && !offers.isEmpty()) {
                    // Clamps an out-of-range position to 0, e.g. with 3 offers a position of 5
                    // becomes 0; an empty offer list skips the listener call.
                    if ((selectedPos < 0) || (selectedPos > (offers.size() - 1))) {
                        selectedPos = 0;
                    }
                    mListener.confirmPurchase(offers.get(selectedPos));
                }

                // Runs whether or not the listener was called, so confirm always closes the
                // dialog.
                getDialog().dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View aView) {
                getDialog().dismiss();
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Adapts the offer list to rows. Each item id is simply its position.
     */
    class PurchaseEntriesAdapter extends BaseAdapter {
        Context context;

        List<Tournament.LiveEvent.TicketOffer> data;

        public PurchaseEntriesAdapter(final Context context, final List<Tournament.LiveEvent.TicketOffer> data) {
            this.context = context;
            this.data = data;
            // Writes the shared static inflater that getView uses, so each new adapter replaces
            // the previous one.
            PurchaseEntriesDialog.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View contentView;
            // Reuses a recycled row when the list supplies one and inflates a new cell only
            // otherwise. The texts are set again on every call in both cases.
            if (convertView == null) {
                contentView = inflater.inflate(R.layout.dialog_cell_ticket_offer, null);
            } else {
                contentView = convertView;
            }

            final TextView tileName = ViewUtils.byId(contentView, R.id.tier_name);
            final TextView amount = ViewUtils.byId(contentView, R.id.amount);
            final TextView entries = ViewUtils.byId(contentView, R.id.entries);

            final Tournament.LiveEvent.TicketOffer offer = data.get(position);

            tileName.setText(offer.getTitle());
            // Price is formatted to two decimals, e.g. an amount of 4.5 becomes "$4.50".
            amount.setText(FontManager.cashSpan(context,
                    String.format("$%.2f", new Object[] { offer.getAmount() })));
            // The entry count is inserted into a format string taken from resources, so its
            // wording comes from the string file.
            entries.setText(String.format(getString(R.string.skz_entry_number_format),
                    new Object[] { offer.getEntries() }));

            return contentView;
        }
    }

    public interface PurchaseEntriesListener {
        void confirmPurchase(final Tournament.LiveEvent.TicketOffer anOffer);
    }
}
