package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Tournament;
import com.lanravo.util.LanravoUserPreferences;

/**
 * Shows a live event's rules before its first match. Confirming marks the event as seen and tells
 * the listener; closing the dialog any other way leaves it unseen.
 */
public class LiveEventRuleDialog extends OverlayDialogFragment {

    public interface RuleListener {
        void ruleSeen(Tournament tournament);
    }

    private static final String ARG_TOURNAMENT = "tournament";

    private Tournament mTournament;
    private RuleListener mListener;

    public static LiveEventRuleDialog newInstance() {
        return new LiveEventRuleDialog();
    }

    /**
     * The tournament is kept in the arguments, so a dialog that the system recreates still has it.
     */
    public void setTournament(Tournament aTournament) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_TOURNAMENT, aTournament);
        setArguments(args);
    }

    public void setListener(RuleListener aListener) {
        mListener = aListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_live_event_rules, container, false);
        mTournament = getArguments().getParcelable(ARG_TOURNAMENT);

        Tournament.LiveEvent event = mTournament.getLiveEvent();
        ((TextView) byId(view, R.id.live_event_rules_title)).setText(event.getName());
        ((TextView) byId(view, R.id.live_event_rules_description)).setText(event.getDescription());
        ((TextView) byId(view, R.id.live_event_rules_score)).setText(mTournament.getUnlimitedScoreTypeMessage());

        byIdWithClick(view, R.id.live_event_rules_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                LanravoUserPreferences.instance(getActivity()).setSeenLiveEvents(mTournament.getId());
                dismiss();
                if (mListener != null) {
                    mListener.ruleSeen(mTournament);
                }
            }
        });
        return view;
    }
}
