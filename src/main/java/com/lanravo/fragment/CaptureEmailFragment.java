/*
 * Collects an email, a new password and an email opt-in choice, then saves them to the user's
 * account with one update request. The UserType given to newInstance travels through the fragment
 * arguments as its enum name and only chooses which of two explanatory texts is visible. Passwords
 * are checked locally for a match and for validity before any request, and the update sends the
 * stored generated password as the old one. On success the generated password is dropped, the
 * cached user is refreshed, the dialog closes and a target fragment implementing
 * CaptureEmailListener is notified. On failure an alert is chosen from the error's param field.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.util.PasswordValidation;
import com.lanravo.util.LanravoUserPreferences;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Modal dialog asking the user to add an email address and a password
 * to the account.
 */
public class CaptureEmailFragment extends OverlayDialogFragment {

  private CaptureEmailListener mListener;

  /**
   * Argument key holding UserType.name(); onCreateView turns it back into the enum with valueOf.
   */
  public static final String USER_TYPE = "user_type";

  public enum UserType {
    ACCOUNT,
    DEPOSITOR
  }

  /**
   * Set in onCreateView from the fragment arguments, so it is valid only after the view is
   * created.
   */
  private UserType mType;

  private LanravoUserPreferences mPrefs;
  private UserApi mUserApi;
  private User mUser;

  private TextView mEmail;
  private TextView mPassword;
  private TextView mConfirmPassword;

  private CheckBox mEmailOptIn;

  public static CaptureEmailFragment newInstance(UserType aUserType) {
    final CaptureEmailFragment mDialogFragment = new CaptureEmailFragment();
    Bundle args = new Bundle();
    args.putString(USER_TYPE, aUserType.name());
    mDialogFragment.setArguments(args);
    return mDialogFragment;
  }

  public interface CaptureEmailListener {
    public void onAccountSaved();
  }

  @Override
  public void onAttach(Activity aActivity) {
    super.onAttach(aActivity);
    mPrefs = LanravoUserPreferences.instance(aActivity);
    mUserApi = ApiClient.getInstance(aActivity).user();
    mUser = mPrefs.getUser();
    // Only a target fragment implementing CaptureEmailListener is kept; otherwise a successful
    // save just closes the dialog.
    if (getTargetFragment() instanceof CaptureEmailListener) {
      mListener = (CaptureEmailListener) getTargetFragment();
    }
  }

  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
    super.onCreateView(aInflater, aContainer, aSavedState);

    setFullscreen(true);

    View result = aInflater.inflate(R.layout.fragment_capture_email, aContainer, false);

    // Load the background into the view
    ImageView bg = byId(result, R.id.skz_capture_email_bg);
    Picasso.with(getActivity()).load(R.drawable.bg_unlocked).fit().into(bg);

    mEmail = byId(result,
        R.id.capture_email_email);
    mPassword = byId(result,
        R.id.capture_email_password);
    mConfirmPassword = byId(result,
        R.id.capture_email_confirm_password);
    byIdWithClick(result,
        R.id.capture_email_submit, mSubmitEmailListener);
    mEmailOptIn = byId(result, R.id.capture_email_checkbox);

    // valueOf throws on a string that is not a constant name, but newInstance always stores one.
    mType = UserType.valueOf(getArguments().getString(USER_TYPE));
    // Each type shows its own copy view and hides the other one.
    switch (mType) {

      case ACCOUNT:
        byId(result, R.id.capture_email_non_deposit_copy).setVisibility(View.VISIBLE);
        byId(result, R.id.capture_email_deposit_copy).setVisibility(View.GONE);
        break;

      case DEPOSITOR:
        byId(result, R.id.capture_email_deposit_copy).setVisibility(View.VISIBLE);
        byId(result, R.id.capture_email_non_deposit_copy).setVisibility(View.GONE);
        break;
    }

    return result;
  }

  private View.OnClickListener mSubmitEmailListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      final String password = mPassword.getText().toString();
      final String confirmPassword = mConfirmPassword.getText().toString();

      // The mismatch check runs first, so two different passwords report a mismatch even if both
      // also break the validity rule.
      if (!password.equals(confirmPassword)) {
        final GeneralAlertDialog dialogFragment
            = GeneralAlertDialog.newInstance(R.string.skz_password_match_error, false, true);
        dialogFragment.show(getFragmentManager());
      } else if (!PasswordValidation.isValid(confirmPassword)) {
        final GeneralAlertDialog dialogFragment = GeneralAlertDialog.newInstance(
            getString(PasswordValidation.getErrorMessageResourceId()), false, true);
        dialogFragment.show(getFragmentManager());
      } else {
        ProgressModalDialog.show(getFragmentManager());

        UserApi.UserPatch userPatch = new UserApi.UserPatch();
        // The email gets no local check; a server error with param "email" drives the email alert
        // in the failure callback.
        userPatch.email = mEmail.getText().toString();
        userPatch.password = password;
        // The generated password kept in preferences serves as the old password for the change.
        userPatch.old_password = mPrefs.getGeneratedPassword();
        userPatch.email_opt_in = mEmailOptIn.isChecked();

        mUserApi.updateUser(mUser.getId(), userPatch, getUpdateEmailCallback());
      }
    }
  };

  private Callback<User> getUpdateEmailCallback() {
    final FragmentActivity activity = getActivity();
    final FragmentManager fragmentManager = getFragmentManager();

    return new Callback<User>() {
      @Override
      public void success(User user, Response response) {
        // The generated password is removed only after the server accepts the new one, so a failed
        // request can be retried with it.
        LanravoUserPreferences.instance(activity).removeGeneratedPassword();
        LanravoUserPreferences.instance(activity).updateUser(user);

        // The progress dialog is closed before the isAdded check, so it goes away even when this
        // fragment has been detached.
        ProgressModalDialog.dismiss(fragmentManager);

        mPrefs.updateUser(user);
        // Once detached, as after a rotation during the request, there is nothing left to dismiss
        // and the listener's screen has gone too.
        if (!isAdded()) {
          return;
        }
        dismiss();
        if (mListener != null) {
          mListener.onAccountSaved();
        }
      }

      @Override
      public void failure(RetrofitError error) {
        ProgressModalDialog.dismiss(fragmentManager);

        final com.lanravo.model.Error lanraVoError = GeneralAlertDialog.errorFromRetrofitError(error);
        GeneralAlertDialog dialog;
        // A param of "email" gets an alert typed for email validation and built from the raw
        // error. A param of "password" gets a fixed not-valid message. Anything else, including no
        // param, gets the general message.
        if (isEmailError(lanraVoError)) {
          dialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.EMAIL_VALIDATION_ERROR);
        } else if (isPasswordError(lanraVoError)) {
          dialog = GeneralAlertDialog.newInstance(activity.getString(R.string.skz_password_not_valid));
        } else {
          dialog = GeneralAlertDialog.newInstance(activity.getString(R.string.skz_general_error_msg));
        }

        if (dialog != null) {
          // These static setters set up the alert's buttons just before it is shown, so it gets OK
          // without Cancel.
          GeneralAlertDialog.setShowCancelButton(false);
          GeneralAlertDialog.setShowOkButton(true);
          dialog.show(fragmentManager);
        }
      }
    };
  }

  /**
   * Calling equals on the literal keeps a null param from throwing; it simply returns false.
   */
  private boolean isEmailError(com.lanravo.model.Error lanraVoError) {
    return "email".equals(lanraVoError.param);
  }

  private boolean isPasswordError(com.lanravo.model.Error lanraVoError) {
    return "password".equals(lanraVoError.param);
  }
}
