/*
 * Full-screen overlay that congratulates the user on a trophy. newInstance stores the trophy as a
 * Parcelable in the arguments bundle, and onCreate reads it back. onCreateView loads the trophy
 * picture with Picasso, sets its name, and wires the next button to dismiss the overlay.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Trophy;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

public class TrophiesCongratulationsFragment extends OverlayDialogFragment implements View.OnClickListener {
    private static final String TROPHY = ".trophy";
    private Trophy trophy;

    /**
     * Creates a new instance of the fragment.
     */
    public static TrophiesCongratulationsFragment newInstance(Trophy aTrophy) {
        TrophiesCongratulationsFragment dialog = new TrophiesCongratulationsFragment();
        // Keeping the trophy in the arguments rather than a field lets onCreate find it again
        // after the fragment is recreated.
        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(TROPHY, aTrophy);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);
        trophy = getArguments().getParcelable(TROPHY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);
        View view = inflater.inflate(R.layout.skz_trophies_modal_congratulations, container, false);
        ImageView trophyIcon = byId(view, R.id.skz_trophies_congratulations_icon);
        // Picasso fetches the image asynchronously and fills the view when it arrives.
        Picasso.with(trophyIcon.getContext())
            .load(trophy.getPictureUrl())
            .into(trophyIcon);
        FontTextView trophyName = byId(view, R.id.skz_trophies_congratulations_trophy_name);

        trophyName.setText(trophy.getName());
        byIdWithClick(view, R.id.skz_trophies_congratulations_next, this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the next button is registered with this listener, so a click there closes the
        // overlay.
        dismiss();
    }
}
