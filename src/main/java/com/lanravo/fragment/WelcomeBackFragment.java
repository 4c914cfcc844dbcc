/*
 * Shows a summary after returning to the app: a headline amount, a ticketz count and a vertical
 * list of matches. The MatchSummaryEvent is read from the arguments in onAttach, so it is ready
 * before onCreateView lays out the views. The headline prefers cash, then z, and hides itself when
 * both are zero. The ticketz row appears only when there is neither cash nor z.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.welcomeBack.WelcomeBackItemAdapter;

public class WelcomeBackFragment extends Fragment {
    TextView mCash;
    TextView mTicketz;
    RecyclerView mList;
    MatchSummaryEvent mSummary;

    /**
     * The summary travels as a Parcelable so it survives fragment recreation through the arguments
     * bundle.
     */
    public static WelcomeBackFragment newInstance(MatchSummaryEvent summary) {
        final WelcomeBackFragment frag = new WelcomeBackFragment();
        final Bundle b = new Bundle();
        b.putParcelable("summary", summary);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        final View result = inflater.inflate(R.layout.welcome_back, container, false);
        mCash = ViewUtils.byId(result, R.id.cash);
        mTicketz = ViewUtils.byId(result, R.id.ticketz);
        mList = ViewUtils.byId(result, R.id.matches);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(layoutManager);
        final RelativeLayout ticketzLayout = ViewUtils.byId(result, R.id.welcome_back_ticketz_layout);
        // Cash takes priority, for example 3.5 shows as "$3.50". Only when cash is not positive
        // does a positive z total switch the background and text color and show it as "z" plus the
        // count.
        if (mSummary.totalCash > 0) {
            mCash.setText(String.format("$%.2f", mSummary.totalCash));
        } else if (mSummary.totalZ > 0) {
            result.setBackgroundResource(R.drawable.bg_welcome_back);
            mCash.setText("z" + String.valueOf(mSummary.totalZ));
            mCash.setTextColor(getResources().getColor(R.color.z_bottom));
        } else {
            mCash.setVisibility(View.GONE);
        }
        if (mSummary.totalZ > 0 || mSummary.totalCash > 0) {
            ticketzLayout.setVisibility(View.GONE);
        } else {
            mTicketz.setText(String.format("%d", mSummary.totalTicketz));
        }
        final WelcomeBackItemAdapter adapter = new WelcomeBackItemAdapter(mSummary.matches);
        mList.setAdapter(adapter);
        // In landscape, per the stored preference, the list gets a fixed height of 60 dp per
        // match. For example, 3 matches at density 2.0 give 360 px, and the float product is
        // truncated by the int cast.
        if (!LanravoPreferences.instance(getActivity()).isPortraitOrientation()) {
            mList.getLayoutParams().height = (int) (mSummary.matches.size() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
        }
        // Pops this fragment off the back stack and then asks the host to navigate home, so the
        // host must be a HomeActivity or the cast throws.
        ViewUtils.byId(result, R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getFragmentManager().popBackStack();
                ((HomeActivity) getActivity()).navigateHome();
            }
        });
        return result;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mSummary = getArguments().getParcelable("summary");
    }
}
