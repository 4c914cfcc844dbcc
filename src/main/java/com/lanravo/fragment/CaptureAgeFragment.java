/*
 * Collects a birth date and agreement to the terms in a full-screen dialog and saves the date to
 * the user's personal info on the server. The submit button is enabled only while the terms
 * checkbox is ticked and mCalendar holds a picked date. checkSubmitButtonState re-checks this
 * after every checkbox change and every displayed date. Submitting first fetches the current
 * personal info, changes only its birth date and sends the whole object back. On success the date
 * is cached in preferences, the dialog closes and the target fragment is told if it implements
 * AgeListener. A picked date survives recreation as a month, day, year int array in the saved
 * state.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.TermsOfServiceDialog;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.DateUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.widget.FontButton;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Asks the user for a birth date and agreement to the terms of service.
 * <p>
 * The AgeListener (the target fragment) is invoked once the birth date
 * has been saved.  It's up to the listener to show the next screen.
 */
public class CaptureAgeFragment extends OverlayDialogFragment {

  /**
   * Bundle key for the month, day, year array that onSaveInstanceState writes and onCreateView
   * reads back.
   */
  private static final String BIRTH_DATE = "birth_date";

  /**
   * Number of years subtracted from the calendar's year to choose the year the date picker opens
   * on; no local age check uses it.
   */
  private int MINIMAL_AGE = 18;

  private View mRootView;

  private UserApi mUserApi;
  private User mUser;
  private LanravoUserPreferences mPrefs;

  private AgeListener mListener;

  private FontButton mSubmitButton;
  /**
   * Null until a date is picked or restored, and its being non-null is one of the two conditions
   * that enable submit.
   */
  private Calendar mCalendar;

  private CheckBox mAgreeToTermsCheckbox;
  private TextView mBirthDate;

  public static CaptureAgeFragment newInstance() {
      return new CaptureAgeFragment();
  }

  @Override
  public void onAttach(Activity aActivity) {
    super.onAttach(aActivity);
    mUserApi = ApiClient.getInstance(aActivity).user();
    mPrefs = LanravoUserPreferences.instance(aActivity);
    mUser = mPrefs.getUser();
    // Only a target fragment implementing AgeListener is kept; otherwise mListener stays null and
    // a successful save just closes the dialog.
    if (getTargetFragment() instanceof AgeListener) {
      mListener = (AgeListener) getTargetFragment();
    }
  }

  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
    super.onCreateView(aInflater, aContainer, aSavedState);

    setFullscreen(true);

    mRootView = aInflater.inflate(R.layout.fragment_capture_age, aContainer, false);

    // Load the background into the view
    ImageView bg = byId(mRootView, R.id.skz_capture_age_bg);
    Picasso.with(getActivity()).load(R.drawable.bg_unlocked).fit().into(bg);

    mAgreeToTermsCheckbox = byId(mRootView, R.id.capture_age_checkBox);
    mBirthDate = byIdWithClick(mRootView, R.id.select_birth_date, mDatePickerListener);
    mSubmitButton = byId(mRootView, R.id.capture_age_submit);
    // Submit starts disabled and has no click listener; checkSubmitButtonState attaches
    // mSubmitBirthDateListener only when it enables the button.
    setSubmitButtonEnableState(false);
    byIdWithClick(mRootView, R.id.capture_age_terms, mTermsOfServiceListener);
    byIdWithClick(mRootView, R.id.capture_age_sign_in, mSignInListener);

    mAgreeToTermsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        checkSubmitButtonState();
      }
    });

    // Entries are read in the month, day, year order that onSaveInstanceState writes them, and a
    // fresh Calendar is needed first because displayBirthDate writes into mCalendar.
    if (aSavedState != null && aSavedState.getIntArray(BIRTH_DATE) != null) {
      int[] birthDate = aSavedState.getIntArray(BIRTH_DATE);
      mCalendar = Calendar.getInstance();
      displayBirthDate(birthDate[0], birthDate[1], birthDate[2]);
    } else {
      // With no saved date the field shows today's date only as a placeholder; mCalendar stays
      // null, so submit stays disabled.
      mBirthDate.setText(DateFormat.getDateFormat(getActivity()).format(Calendar.getInstance().getTime()));
    }

    return mRootView;
  }

  /**
   * Disabled uses the orange background at half opacity, while enabled uses the primary background
   * at full opacity.
   */
  private void setSubmitButtonEnableState(boolean isEnabled) {

    if (!isEnabled) {
      mSubmitButton.setBackgroundResource(R.drawable.btn_bg_orange_med);
      mSubmitButton.setEnabled(false);
      mSubmitButton.setAlpha(0.5f);
    } else {
      mSubmitButton.setBackgroundResource(R.drawable.primary_button);
      mSubmitButton.setEnabled(true);
      mSubmitButton.setAlpha(1.0f);
    }

  }

  private void checkSubmitButtonState() {
    if (mAgreeToTermsCheckbox.isChecked() && mCalendar != null) {
      setSubmitButtonEnableState(true);
      // The submit handler is attached here, when the button is enabled, and not when the view is
      // inflated.
      byIdWithClick(mRootView, R.id.capture_age_submit, mSubmitBirthDateListener);
    } else {
      setSubmitButtonEnableState(false);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mCalendar != null) {
      int[] birthDate = new int[3];
      // Calendar.MONTH is zero-based, and it goes unchanged back into displayBirthDate and
      // Calendar.set, so the month round-trips correctly.
      birthDate[0] = mCalendar.get(Calendar.MONTH);
      birthDate[1] = mCalendar.get(Calendar.DAY_OF_MONTH);
      birthDate[2] = mCalendar.get(Calendar.YEAR);
      outState.putIntArray(BIRTH_DATE, birthDate);
    }
  }

    private View.OnClickListener mDatePickerListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      // mCalendar is set only when a date is picked, so cancelling the picker leaves submit
      // disabled.
      final Calendar calendar = mCalendar != null ? mCalendar : Calendar.getInstance();

      final DatePickerDialog.OnDateSetListener mListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
          // mCalendar must be assigned before displayBirthDate because that method calls set on
          // it; the picked values then overwrite the reused calendar, e.g. monthOfYear 0 and
          // dayOfMonth 15 mean January 15.
          mCalendar = calendar;
          displayBirthDate(monthOfYear, dayOfMonth, year);
        }
      };

      // The picker opens on the calendar's year minus MINIMAL_AGE, with the calendar's month and
      // day. With no earlier pick, that is 18 years before today.
      final DatePickerDialog mDatePickerDialog = new DatePickerDialog(getActivity(),
          android.R.style.Theme_Holo_Dialog_MinWidth, mListener, calendar.get(Calendar.YEAR) - MINIMAL_AGE,
          calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

      Window w = mDatePickerDialog.getWindow();
      w.setBackgroundDrawableResource(R.drawable.bg_date_picker);
      mDatePickerDialog.getDatePicker().setCalendarViewShown(false);
      mDatePickerDialog.getDatePicker().setSpinnersShown(true);
      // Passing the dialog itself as the OK listener lets DatePickerDialog handle the press, and
      // it then delivers the spinners' date to mListener.
      mDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.skz_ok),
          mDatePickerDialog);
      mDatePickerDialog.show();
    }
  };

  private View.OnClickListener mSubmitBirthDateListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      // Re-checks the same two conditions that enable the button and shows an alert naming
      // whichever one is missing.
      if (!mAgreeToTermsCheckbox.isChecked()) {
        final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
            R.string.skz_capture_age_terms_agree_error_message, false, true);
        dialog.show(getFragmentManager());
      } else if (mCalendar == null) {
        final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(
            R.string.skz_capture_age_enter_birthday, false, true);
        dialog.show(getFragmentManager());
      } else {
        ProgressModalDialog.show(getFragmentManager());
        // The current personal info is fetched first so that the update can send it back with only
        // the birth date changed.
        mUserApi.getUserPersonalInfo(mUser.getId(), getRequestPersonalInfoCallback());
      }
    }
  };

  private void displayBirthDate(int month, int day, int year) {
    mCalendar.set(year, month, day);
    // The date is formatted in the device's date format and placed into the
    // skz_stream_expanded_space template. The colour change then sets it apart from the
    // placeholder.
    mBirthDate.setText(String.format(mBirthDate.getContext().getString(R.string.skz_stream_expanded_space), DateUtils.toCurrentSystemDateFormat(mBirthDate.getContext(), mCalendar.getTime())));
    mBirthDate.setTextColor(getResources().getColor(R.color.input_text));
    checkSubmitButtonState();
  }

  private View.OnClickListener mTermsOfServiceListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final TermsOfServiceDialog termsOfServiceDialog = TermsOfServiceDialog.newInstance();
      termsOfServiceDialog.show(getFragmentManager(), "terms_of_service_dialog");
    }
  };

  private View.OnClickListener mSignInListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      SignInFragment.show(getFragmentManager());
    }
  };

  private Callback<UserPersonalInfo> getRequestPersonalInfoCallback() {
    final FragmentActivity activity = getActivity();
    // The activity and FragmentManager are captured now, so the callbacks use these references
    // instead of calling the getters when the reply arrives.
    final FragmentManager fragmentManager = getFragmentManager();

    return new LanravoCallback<UserPersonalInfo>(activity) {
      @Override
      public void success(UserPersonalInfo userPersonalInfo) {
        // mCalendar is non-null here because a submit reaches this request only after passing that
        // check.
        String birthDate = UserPersonalInfo.PARSER.format(mCalendar.getTime());
        userPersonalInfo.setBirthDate(birthDate);
        mUserApi.updateUserPersonalInfo(mUser.getId(), userPersonalInfo, mUpdateBirthDateCallback);
      }

      @Override
      public void failure(LanravoError error) {
        // Only the progress dialog is closed; this dialog stays open, so the user can submit
        // again.
        ProgressModalDialog.dismiss(fragmentManager);
      }
    };
  }

  private Callback<UserPersonalInfo> mUpdateBirthDateCallback = new Callback<UserPersonalInfo>() {
    public void success(UserPersonalInfo userPersonalInfo, Response response) {
      // Caches the birth date as the server returned it, not the locally formatted string.
      mPrefs.setBirthDate(userPersonalInfo.getBirthDate());
      ProgressModalDialog.dismiss(getFragmentManager());
      // The dialog is closed before the listener is told, leaving the listener to show the next
      // screen.
      dismiss();
      if (mListener != null) {
        mListener.ageIsOver18();
      }
    }

    public void failure(RetrofitError error) {
      ProgressModalDialog.dismiss(getFragmentManager());

      // Network errors carry no response
      int errorCode = error.getResponse() != null ? error.getResponse().getStatus() : 0;
      // Status 422 gets a dedicated capture-age error alert. Any other status, including 0 when
      // there is no response, gets the generic alert built from the error.
      switch (errorCode) {
        case 422:
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(R.string.skz_capture_age_error_title).setMessage(R.string.skz_capture_age_error_message).setNegativeButton(R.string.skz_ok, null);

          AlertDialog alert = builder.create();
          alert.show();
          break;

        default:
          final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error);
          dialog.show(getFragmentManager());
          break;
      }
    }
  };

  public interface AgeListener {
    public void ageIsOver18();
  }
}
