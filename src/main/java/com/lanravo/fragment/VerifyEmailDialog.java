/*
 * Asks the user to confirm an email address and polls the server until the account reports it
 * verified. Polling starts in onCreate: mEmailPoll fetches the user, and mUserCallback stores it
 * and reposts the poll on mSendButton every ten seconds while it is unverified. The send button
 * either requests a verification mail, when the input equals the saved email, or patches the
 * user's email first. After either succeeds, switchToEmailSent shows resend/OK and starts a Timer
 * that also polls every ten seconds. A verified user notifies the target fragment's listener and
 * dismisses the dialog. The lifecycle methods remove posted polls on pause, restart them on resume
 * once a mail was sent, and cancel the Timer on destroy.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class VerifyEmailDialog extends OverlayDialogFragment {

    /**
     * Delay in milliseconds, used both for postDelayed polls and for the Timer period.
     */
    private static final long TEN_SECONDS = 10000;

    /**
     * Implemented by the target fragment to learn that the email is verified.
     */
    public interface VerifyEmailListener {
        public void onEmailVerified();
    }

    private EditText mEmailInput;
    private Button mSendButton;
    private Button mOkayButon;
    private VerifyEmailListener mListener;
    private LanravoUserPreferences mPrefs;
    private User mUser;
    private UserApi mUserApi;
    private Timer timer = new Timer();

    /**
     * Set once a verification mail was requested or the email was updated. onResume restarts
     * polling only then.
     */
    private boolean mEmailSent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = LanravoUserPreferences.instance(getActivity());
        mUser = mPrefs.getUser();
        mUserApi = ApiClient.getInstance(getActivity()).user();
        // The first poll runs before the view exists. Follow-up polls are posted on mSendButton's
        // handler.
        mEmailPoll.run();

        // Without a target that implements the listener, verification only dismisses the dialog.
        if (getTargetFragment() instanceof VerifyEmailListener) {
            mListener = (VerifyEmailListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);

        View view = inflater.inflate(R.layout.skz_fragment_verify_email, container, false);

        mEmailInput = byId(view, R.id.skz_verify_email_input);
        mEmailInput.addTextChangedListener(mEmailWatcher);
        mSendButton = byIdWithClick(view, R.id.skz_verify_email_send, mSendListener);
        mOkayButon = byIdWithClick(view, R.id.skz_verify_email_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A prefilled address enables the button through mEmailWatcher's pattern check. With no
        // saved email, the button stays disabled until a valid address is typed.
        if (mUser.getEmail() != null) {
            mEmailInput.setText(mUser.getEmail());
        } else {
            mSendButton.setEnabled(false);
        }

        return view;
    }

    private TextWatcher mEmailWatcher = new ViewUtils.TextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The whole input must match Android's email pattern, so partial addresses keep the
            // button disabled.
            mSendButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(mEmailInput.getText()).matches());
        }
    };

    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.hideKeyboard(mEmailInput);

            // Pending polls are removed so they don't run while the request is in flight.
            if (mEmailPoll != null) {
                mSendButton.removeCallbacks(mEmailPoll);
            }

            ProgressModalDialog.show(getFragmentManager());

            // An unchanged, non-empty saved email only needs a new verification mail. Any other
            // input is sent as an email patch first.
            if (mUser.getEmail() != null && mUser.getEmail().length() > 0 && TextUtils.equals(mEmailInput.getText(), mUser.getEmail())) {
                sendEmailVerification();
            } else {
                UserApi.UserPatch emailUpdate = new UserApi.UserPatch();
                emailUpdate.email = mEmailInput.getText().toString();
                mUserApi.updateUser(mUser.getId(), emailUpdate, new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        switchToEmailSent();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        // An error whose param is "email" gets the email-validation alert, and any
                        // other error shows the server's message. Exceptions while parsing or
                        // showing the alert are only logged.
                        try {
                            com.lanravo.model.Error lanravoError = GeneralAlertDialog.errorFromRetrofitError(error);
                            GeneralAlertDialog alert = null;
                            if(isEmailError(lanravoError)){
                                alert = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.EMAIL_VALIDATION_ERROR);
                            } else {
                                alert = GeneralAlertDialog.newInstance(lanravoError.message);
                            }
                            if (alert != null) {
                                GeneralAlertDialog.setShowCancelButton(false);
                                GeneralAlertDialog.setShowOkButton(true);
                                alert.show(getActivity().getSupportFragmentManager());
                            }
                        } catch(Exception e){
                            Timber.e("Verifying email failed");
                            e.printStackTrace();

                        }
                    }
                });
            }
        }
    };

    private Runnable mEmailPoll = new Runnable() {
        @Override
        public void run() {
            mUserApi.getUser(mUserCallback);
        }
    };

    /**
     * Keeps the cached user current and stops at verification. Both the unverified case and
     * failures repost the poll, so the chain continues until the user is verified or the callbacks
     * are removed.
     */
    private Callback<User> mUserCallback = new Callback<User>() {
        @Override
        public void success(User user, Response response) {
            mPrefs.updateUser(user);
            mUser = mPrefs.getUser();
            if (mUser.isEmailVerified()) {
                if (mListener != null) {
                    mListener.onEmailVerified();
                }
                dismiss();
            } else {
                mSendButton.postDelayed(mEmailPoll, TEN_SECONDS);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            mSendButton.postDelayed(mEmailPoll, TEN_SECONDS);
        }
    };

    /**
     * True when the server error names the "email" parameter.
     */
    private boolean isEmailError(com.lanravo.model.Error e) {
        return "email".equals(e.param);
    }

    /**
     * Refetches the user first, so an already-verified account closes the dialog without another
     * mail. The progress dialog is dismissed on every outcome.
     */
    private void sendEmailVerification() {
        mUserApi.getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                mPrefs.updateUser(user);
                mUser = mPrefs.getUser();
                if (mUser.isEmailVerified()) {
                    ProgressModalDialog.dismiss(getFragmentManager());
                    if (mListener != null) {
                        mListener.onEmailVerified();
                    }
                    dismiss();
                } else {
                    mUserApi.sendEmailVerification(mUser.getId(), new UserApi.DummyRequest(),
                            new LanravoCallback<Response>(getActivity()) {
                                @Override
                                public void success(Response data) {
                                    ProgressModalDialog.dismiss(getFragmentManager());
                                    switchToEmailSent();
                                }

                                @Override
                                public void failure(LanravoError error) {
                                    ProgressModalDialog.dismiss(getFragmentManager());
                                }
                            });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(getFragmentManager());
            }
        });
    }

    private void switchToEmailSent() {
        mEmailSent = true;
        mSendButton.setText(R.string.skz_verify_email_resend);
        mOkayButon.setVisibility(View.VISIBLE);
        // The Timer runs the task at once and then every ten seconds on its own thread, calling
        // mEmailPoll. It cancels itself and the Timer once the cached mUser is verified.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(mUser.isEmailVerified()){
                    this.cancel();
                    timer.cancel();
                    timer.purge();
                } else {
                    mEmailPoll.run();
                }
            }
        }, 0, TEN_SECONDS);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pending polls are removed before polling at once, so only one postDelayed chain is
        // active after resume.
        if (mEmailSent) {
            mSendButton.removeCallbacks(mEmailPoll);
            mEmailPoll.run();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops posted polls while paused. The Timer's schedule is unaffected here.
        mSendButton.removeCallbacks(mEmailPoll);
    }

    @Override
    public void onDestroy() {
        // Cancelling the Timer ends its scheduled polls when the dialog is destroyed.
        timer.cancel();
        super.onDestroy();
    }
}
