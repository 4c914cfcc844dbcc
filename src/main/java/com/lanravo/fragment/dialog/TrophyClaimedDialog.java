/*
 * Shows a full-screen dialog announcing a claimed trophy's prize and reports the claim back to a
 * target fragment. newInstance stores the trophy in the arguments, onCreate reads it back, and
 * onCreateView formats the prize amount and styles it by prize type. Tapping the claim button or
 * releasing the back key both notify the listener, if onAttach found one, and dismiss the dialog.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Trophy;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.util.AutoResizeTextView;

import java.text.DecimalFormat;

public class TrophyClaimedDialog extends OverlayDialogFragment {

    private static final String ARG_TROPHY = ".trophy";

    private TrophyClaimListener listener;
    private Trophy trophy;

    /**
     * Keeping the trophy in the arguments bundle lets the framework restore it when the fragment
     * is recreated; onCreate reads it from there.
     */
    public static TrophyClaimedDialog newInstance(Trophy aTrophy){
        TrophyClaimedDialog dialog = new TrophyClaimedDialog();
        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(ARG_TROPHY, aTrophy);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is set only when the target fragment implements TrophyClaimListener;
        // otherwise claiming just dismisses.
        if (getTargetFragment() instanceof TrophyClaimListener) {
            this.listener = (TrophyClaimListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trophy = getArguments().getParcelable(ARG_TROPHY);
    }

    /**
     * Whole amounts print without decimals, e.g. 5.0 gives "5"; others use two decimal places with
     * the default locale's separator, e.g. 2.5 gives "2.50" and 0.5 gives ".50", since the pattern
     * requires no integer digit.
     */
    private String getFinalPrize(float x){
        String result ;
        DecimalFormat df;
        Double temp = Double.valueOf(x);

        if (x == Math.ceil(temp)) {
            return String.valueOf(temp.intValue());
        }
        else {
            df = new DecimalFormat("#.00");
            result = String.valueOf(df.format(temp));
            return result;
        }
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        super.onCreateView(aInflater, aContainer, aSavedInstanceState);
        setFullscreen(true);

        final View view = aInflater.inflate(R.layout.fragment_claim_trophy, aContainer, false);

        AutoResizeTextView plus = byId(view, R.id.skz_trophy_claimed_cash_plus);
        AutoResizeTextView amount = byId(view, R.id.skz_trophy_claimed_cash);
        ImageView imageZ = byId(view, R.id.skz_trophy_claimed_image_z);

        // Prize type "Z", matched ignoring case, keeps the plus sign and Z image beside a bare
        // amount; any other type hides both and shows a dollar-prefixed amount with a cash
        // gradient and stroke.
        if (trophy.getPrize().getType().equalsIgnoreCase("Z")) {
            amount.setText(getFinalPrize(trophy.getPrize().getAmount()));
            amount.setMinTextSize(110);
            plus.setMinTextSize(110);
        }
        else {
            imageZ.setVisibility(View.GONE);
            plus.setVisibility(View.GONE);
            amount.setText(("$") + getFinalPrize(trophy.getPrize().getAmount()));
            amount.setMinTextSize(110);
            amount.setGradient(R.array.skz_cash_bonus_gradient);
            amount.setStrokeColor(R.color.cash_bottom);
        }

        byIdWithClick(view, R.id.skz_trophy_claim, new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onTrophyClaimClicked(trophy);
                }
                dismiss();
            }
        });

        // Releasing back counts as a claim, just like the button; returning true for every key
        // consumes them all, so no key, back key-down included, reaches the dialog's default
        // handling and cancels it.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int key, KeyEvent event) {
                if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTrophyClaimClicked(trophy);
                    }
                    dismiss();
                }

                // ignore other keys so we don't dismiss dialog
                return true;
            }
        });

        return view;
    }

}
