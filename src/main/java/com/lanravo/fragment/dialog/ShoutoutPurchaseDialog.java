/*
 * Asks the user to confirm the purchase of one shoutout and sends the purchase request.
 * newInstance stores the shoutout in the arguments. onAttach fetches the user API and the stored
 * user, and takes the target fragment as the listener when it implements ShoutoutListener.
 * onCreateDialog builds the title from the shoutout's text and the message from its price. The
 * positive button sends the user id and shoutout id, and a successful reply hands the returned
 * shoutout to the listener. Call setTargetFragment with a listener fragment before showing the
 * dialog, or the result is dropped.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.Shoutout;
import com.lanravo.model.User;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.LanravoError;

public class ShoutoutPurchaseDialog extends DialogFragment {
    private static final String ARG_SHOUTOUT = ".shoutout";

    public static final String SHOUTOUT_PURCHASE_DIALOG_KEY = "shoutout_purchase_dialog";

    private ShoutoutListener mListener;

    private Shoutout mShoutout;

    private User mUser;

    private UserApi mUserApi;

    public static ShoutoutPurchaseDialog newInstance(final Shoutout aShoutout) {
        final ShoutoutPurchaseDialog dialog = new ShoutoutPurchaseDialog();

        final Bundle arguments = new Bundle();
        dialog.setArguments(arguments);
        arguments.putParcelable(ARG_SHOUTOUT, aShoutout);

        return dialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        mUserApi = ApiClient.getInstance(activity).user();
        mUser = LanravoUserPreferences.instance(activity).getUser();

        // instanceof is false for a null target, so without a target fragment mListener stays
        // null.
        if (getTargetFragment() instanceof ShoutoutListener) {
            mListener = (ShoutoutListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Read again each time the dialog is built, so the click handler purchases the shoutout
        // whose text and price are shown.
        mShoutout = getArguments().getParcelable(ARG_SHOUTOUT);

        final String title = getString(R.string.skz_shoutout_purchase_title, mShoutout.getText());
        final String message = getString(R.string.skz_shoutout_purchase_prompt, mShoutout.getPrice());

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.skz_sign_in_forgot_cancel, null)
                .setPositiveButton(R.string.skz_shoutout_purchase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Uses the user loaded in onAttach. The reply goes to the callback below,
                        // not to this handler.
                        mUserApi.purchaseShoutout(mUser.getId(), mShoutout.getId(), Shoutout.createBuyShoutOut(),
                                getPurchaseCallback());
                    }
                })
                .create();
    }

    private Callback<Shoutout> getPurchaseCallback() {
        // The failure override is empty, so on an error the listener is not called.
        return new LanravoCallback<Shoutout>(getActivity()) {
            @Override
            public void success(final Shoutout shoutout) {
                if (mListener != null) {
                    mListener.onShoutoutPurchase(shoutout);
                }
            }

            @Override
            public void failure(final LanravoError error) {
            }
        };
    }

}
