package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.WithdrawalRequest;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This dialog notifies the user of pending withdrawals and prompts them to cancel them. If the user
 * selects to cancel, the dialog fires off requests to cancel all pending withdrawals one after another,
 * then hides itself and reports the outcome to the listener.
 */

public class CancelWithdrawalFragment extends OverlayDialogFragment {

    private CancelWithdrawalListener listener;
    private ApiClient apiClient;
    private LanravoUserPreferences preferences;
    private List<WithdrawalRequest> withdrawalRequests;

    /**
     * Use this factory method to get an instance of the fragment set up with the required arguments for this fragment.
     * @param withdrawalRequests Pending withdrawals list.
     * @param aListener Notified about the outcome of the cancellation.
     * @return A new instance of fragment CancelWithdrawalFragment.
     */
    public static CancelWithdrawalFragment newInstance(WithdrawalRequest[] withdrawalRequests, CancelWithdrawalListener aListener) {
        CancelWithdrawalFragment mDialogFragment = new CancelWithdrawalFragment();
        // Arrays.asList keeps the caller's array as the backing store, so writes to that array
        // show up in this list.
        mDialogFragment.withdrawalRequests = Arrays.asList(withdrawalRequests);
        mDialogFragment.listener = aListener;
        return mDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setFullscreen(true);

        preferences = LanravoUserPreferences.instance(getActivity());
        apiClient = ApiClient.getInstance(getActivity());

        View view = inflater.inflate(R.layout.skz_withdraw_pending, container, false);

        // Load the background into the view
        ImageView bg = byId(view, R.id.skz_withdrawal_pending_background);
        Picasso.with(getActivity()).load(R.drawable.bg_unlocked).fit().into(bg);

        byIdWithClick(view, R.id.skz_withdrawal_cancel_existing_withdrawal, new View.OnClickListener() {
          @Override
            public void onClick(View v) {
                handleCancel(0);
            }
        });

        byIdWithClick(view, R.id.skz_withdrawal_return_to_store, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        return view;
    }

    /**
     * Cancels the pending withdrawals one at a time: each success calls this again with index + 1.
     * The progress modal is shown only when index is 0 and is dismissed either when the index
     * passes the end of the list or on the first failure.
     */
    private void handleCancel(final Integer index) {

        final FragmentManager fragmentManager = getFragmentManager();
        // The fragment is no longer attached, so there is no manager to show or hide the modal
        // with.
        if (fragmentManager == null) {
          return;
        }
        // A null list is treated the same as a finished run: the listener hears
        // withdrawalsCanceled even when no request was sent.
        if (withdrawalRequests == null || index >= withdrawalRequests.size()) {
            ProgressModalDialog.dismiss(fragmentManager);
            dismiss();
            if (listener != null) {
                listener.withdrawalsCanceled();
            }
        } else {
          if (index == 0) {
            ProgressModalDialog.show(fragmentManager);
          }
          // The requests run in sequence rather than in parallel, so a failure stops the run and
          // the later withdrawals are never sent.
          apiClient.user().cancelWithdrawalRequest(preferences.getUser().getId(),
              withdrawalRequests.get(index).getId(), new Callback<Response>() {
                @Override
                public void success(Response response, Response rawResponse) {
                  handleCancel(index + 1);
                }

                @Override
                public void failure(RetrofitError error) {
                  ProgressModalDialog.dismiss(fragmentManager);
                  dismiss();
                  if (listener != null) {
                    // Only the request that failed is reported. The ones before it in the list
                    // have already been cancelled.
                    listener.withdrawalCancelFailed(withdrawalRequests.get(index));
                  }
                }
              });
        }
    }

    private void handleBack() {
        dismiss();
        if (listener != null) {
            listener.withdrawalCancelAborted();
        }
    }

    public interface CancelWithdrawalListener {

        void withdrawalCancelAborted();
        void withdrawalCancelFailed(WithdrawalRequest aWithdrawalRequest);
        void withdrawalsCanceled();

    }
}
