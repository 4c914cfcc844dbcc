/*
 * Builds the support ticket screen from two arguments, the ticket id and subject, which are copied
 * out of the SupportTicket in newInstance. onCreateView inflates the list, shows the progress
 * modal and requests the ticket's comments. The callback fills the list and hides the modal.
 * getTitle reads the subject straight from the arguments.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.SupportTicket;
import com.lanravo.support.SupportMessageDetailsAdapter;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the messages of one support ticket, loaded from the server each time the view is built.
 */
public class SupportMessageDetailsFragment extends BaseHomeFragment {

    /**
     * Keys into the arguments Bundle; id and subject are stored as strings so the screen can be
     * rebuilt without the SupportTicket object.
     */
    private static final String ARG_TICKET_ID = ".ticketId";
    private static final String ARG_SUBJECT = ".subject";

    private RecyclerView mList;

    public static SupportMessageDetailsFragment newInstance(SupportTicket aTicket) {
        SupportMessageDetailsFragment fragment = new SupportMessageDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TICKET_ID, aTicket.getId());
        args.putString(ARG_SUBJECT, aTicket.getSubject());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        // The view returned by super is not used; this fragment returns its own inflated layout.
        super.onCreateView(aInflater, aContainer, aSavedInstanceState);
        View result = aInflater.inflate(R.layout.skz_fragment_support_message_details, aContainer, false);

        mList = byId(result, R.id.skz_message_details_holder);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The stored user's id together with the ticket id selects the comments to fetch.
        String userId = LanravoUserPreferences.instance(getActivity()).getUser().getId();
        // Both callback branches hide it again.
        showProgressModal();
        // A plain Retrofit Callback: on failure the error is only logged and the list is left
        // without an adapter.
        ApiClient.getInstance(getActivity()).user().getSupportTicketComments(userId,
                getArguments().getString(ARG_TICKET_ID), new Callback<SupportTicket[]>() {

                    @Override
                    public void success(SupportTicket[] aComments, Response aResponse) {
                        // Comments are listed in the order the server returned them.
                        mList.setAdapter(new SupportMessageDetailsAdapter(Arrays.asList(aComments)));
                        hideProgressModal();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Timber.e(error, "Could not get the support ticket comments");
                        hideProgressModal();
                    }
                });
        // Returned before the request finishes; the list fills in when success runs.
        return result;
    }

    @Override
    public String getTitle() {
        // Known from the arguments, so the title is set before the comments arrive.
        return getArguments().getString(ARG_SUBJECT);
    }
}
