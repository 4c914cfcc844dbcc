/*
 * Shows one ticketz prize and runs the claim flow when the confirm button is tapped. The prize
 * comes from the arguments bundle and the user from preferences. The listener is the target
 * fragment, if that fragment implements TicketzDetailListener. makeTicketzPurchase checks, in
 * order, birth date, email, email verification and balance. A failed check opens a dialog whose
 * callback calls makeTicketzPurchase again. When every check passes, claimTicketZ posts a claim
 * transaction and reports the prize to the listener.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.ApiTransactions;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.TicketzPrize;
import com.lanravo.model.Transaction;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.ticketz.TicketzViewHolder;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;

import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class TicketzDetailsFragment extends BaseLanravoFragment implements CaptureAgeFragment.AgeListener,
CaptureEmailFragment.CaptureEmailListener, VerifyEmailDialog.VerifyEmailListener {

  /**
   * Key for the prize Parcelable in the arguments bundle.
   */
  private static final String        ARG_PRIZE = ".prize";

  private TicketzPrize               mPrize;
  /**
   * Stays null when the target does not implement the interface; a successful claim then notifies
   * nobody.
   */
  private TicketzDetailListener      mListener;
  private LanravoUserPreferences      mPrefs;
  private User                       mUser;
  /**
   * Confirm-button handler; it only starts the check chain and never claims directly.
   */
  private View.OnClickListener       mConfirmClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      makeTicketzPurchase();
    }
  };;

  /**
   * The prize travels as a Parcelable argument, so it comes back with the fragment when the
   * fragment is recreated.
   */
  public static TicketzDetailsFragment newInstance(TicketzPrize aPrize) {
    TicketzDetailsFragment frag = new TicketzDetailsFragment();
    frag.setArguments(new Bundle());
    frag.getArguments().putParcelable(ARG_PRIZE, aPrize);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPrize = getArguments().getParcelable(ARG_PRIZE);
    mPrefs = LanravoUserPreferences.instance(getActivity());
    mUser = mPrefs.getUser();
    // The caller must set the target fragment before onCreate runs, or no listener is found.
    if (getTargetFragment() instanceof TicketzDetailListener) {
      mListener = (TicketzDetailListener) getTargetFragment();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.skz_ticketz_prize_item_details, container, false);

    TicketzViewHolder.CardHolder holder = new TicketzViewHolder.CardHolder(view);
    TicketzViewHolder.bind(holder, mPrize);

    // The email row appears only for a verified email; otherwise the whole group is removed from
    // the layout.
    if (mUser.isEmailVerified()) {
      TextView email = byId(view, R.id.skz_ticketz_details_email);
      email.setText(mUser.getEmail());
    } else {
      byId(view, R.id.skz_ticketz_details_email_group).setVisibility(View.GONE);
    }

    TextView header = byId(view, R.id.skz_ticketz_detail_copy_header);
    header.setText(mPrize.getSubtitle());
    TextView descr = byId(view, R.id.skz_ticketz_detail_copy_description);
    descr.setText(mPrize.getDescription());
    // ScrollingMovementMethod lets a long description scroll inside its own TextView.
    descr.setMovementMethod(new ScrollingMovementMethod());

    // The close button casts the target to TicketzHomeFragment, whose onBackPressed pops this
    // details view and hides its overlay.
    byIdWithClick(view, R.id.skz_ticketz_details_close, new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ((TicketzHomeFragment) getTargetFragment()).onBackPressed();
      }
    });

    byIdWithClick(view, R.id.skz_ticketz_confirm_btn, mConfirmClickListener);

    return view;
  }

  /**
   * Builds a claim transaction from the prize and sends it under a progress modal. A new random
   * UUID string goes with every call, so each retry sends a different one.
   */
  private void claimTicketZ() {
    showProgressModal();

    Transaction claim = Transaction.createClaimTicketzPrize(mPrize);
    ApiTransactions.getInstance(getActivity()).payment()
    .createNewTransaction(mUser.getId(), UUID.randomUUID().toString(), claim,
        new LanravoCallback<Transaction[]>(getActivity()) {

      @Override
      public void success(Transaction[] aTransactions) {
        // After the modal is hidden the listener is told about the claimed prize; the home
        // fragment then closes these details and plays the claim animation.
        hideProgressModal();

        if (mListener != null) {
          mListener.onTicketzPrizeClaimed(mPrize);
        }
      }

      @Override
      public void failure(LanravoError aError) {
        // On failure a listener is registered with GeneralAlertDialog whose positive button reruns
        // the whole check chain, not just the claim. The modal is then hidden.
        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {

          @Override
          public void onDialogPositiveClick(DialogFragment aDialog) {
            makeTicketzPurchase();
          }

          @Override
          public void onDialogNegativeClick(DialogFragment aDialog) {
          }
        };
        GeneralAlertDialog.setListener(listener);
        hideProgressModal();
      }
    });
  }

  /**
   * The checks run in a fixed order, and only the first failing one acts. Example: the birth date
   * is known, the email is set but unverified, and the balance is 50 against a cost of 100.
   * VerifyEmailDialog opens first, and after onEmailVerified reruns the chain the
   * not-enough-ticketz dialog appears.
   */
  private void makeTicketzPurchase() {
    // The user is read from preferences again on every call, so an email or verification saved by
    // an earlier dialog is seen.
    mUser = mPrefs.getUser();
    if (!mPrefs.hasSetBirthDate()) {
      // Try the birth date stored on the server before asking the user for it
      ApiClient.getInstance(getContext()).user().getUserPersonalInfo(mUser.getId(), new Callback<UserPersonalInfo>() {
        @Override
        public void success(UserPersonalInfo userPersonalInfo, Response response) {
          // If the server has no birth date, the player is asked for it as when the request fails.
          // With the birth date known, the checks start over for the email, verification and
          // balance steps.
          if(userPersonalInfo.getBirthDate() != null) {
            Timber.d("Setting birthdate");
            mPrefs.setBirthDate(userPersonalInfo.getBirthDate());
            makeTicketzPurchase();
          } else {
            failure(null);
          }

        }

        @Override
        public void failure(RetrofitError error) {
          // When no birth date can be found, the age dialog is shown with this fragment as its
          // target; ageIsOver18 restarts the chain.
          CaptureAgeFragment captureAge = CaptureAgeFragment.newInstance();
          captureAge.setTargetFragment(TicketzDetailsFragment.this, 0);
          showDialog(captureAge);
        }
      });

    } else if (TextUtils.isEmpty(mUser.getEmail())) {
      // Asks for an email with the ACCOUNT user type; onAccountSaved restarts the chain.
      CaptureEmailFragment saveAccount = CaptureEmailFragment.newInstance(CaptureEmailFragment.UserType.ACCOUNT);
      saveAccount.setTargetFragment(this, 0);
      showDialog(saveAccount);
    } else if (!mUser.isEmailVerified()) {
      VerifyEmailDialog verifyEmail = new VerifyEmailDialog();
      verifyEmail.setTargetFragment(this, 0);
      showDialog(verifyEmail);
    } else if (mPrize.getTicketzCost() > mUser.getTicketzInfo().getBalance()) {
      GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
        @Override
        public void onDialogPositiveClick(DialogFragment dialog) {
          makeTicketzPurchase();
        }

        @Override
        public void onDialogNegativeClick(DialogFragment dialog) {

        }
      };
      // Retrying from this dialog re-reads the user from preferences, so the check passes only if
      // the stored balance has changed.
      GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_integration_not_enough_ticketz, true, true, listener);
      dialog.show(getFragmentManager());
    } else {
      claimTicketZ();
    }
  }

  /**
   * Each dialog callback restarts the chain from the top, so every earlier check runs again before
   * the claim.
   */
  @Override
  public void ageIsOver18() {
    makeTicketzPurchase();
  }

  @Override
  public void onAccountSaved() {
    makeTicketzPurchase();
  }

  @Override
  public void onEmailVerified() {
    makeTicketzPurchase();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the target so this fragment holds no reference to the home fragment after it is
    // destroyed.
    setTargetFragment(null, 0);
  }

  /**
   * Implemented by the target fragment to learn that the claim transaction succeeded.
   */
  public interface TicketzDetailListener {

    void onTicketzPrizeClaimed(TicketzPrize aPrize);
  }
}
