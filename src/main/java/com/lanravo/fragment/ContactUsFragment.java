/*
 * Shows a contact-support form: a spinner of ticket subjects fetched from the server and a message
 * box, which on send posts a support ticket for the signed-in user. On success it shows a notice
 * whose OK button pops the back stack. onAttach sets the API clients and the stored user before
 * onCreateView, which starts the subject request, and before any tap on the send button. The
 * subject array and any typed message are saved across recreation; a saved array is reused instead
 * of fetching again. When built with a username, the loaded subjects are set to the "Report Abuse"
 * entry and the message is prefilled with that name.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.util.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.LanravoError;

public class ContactUsFragment extends BaseHomeFragment {

    private static final String ARG_USERNAME = "username";
    private static final String TICKET_SUBJECTS = "ticket_subjects";
    private static final String SUPPORT_MESSAGE = "support_message";
    /**
     * Compared with exact equals against the server-sent subjects in getIndex; when no entry
     * matches, the first subject is selected instead.
     */
    private static final String REPORT_USER = "Report Abuse";


    /**
     * Null unless newInstance(String) received a non-empty username; a non-null value triggers the
     * report prefill once the subjects load.
     */
    private String mUserToReport;

    private EditText mMessage;
    /**
     * Written only by the spinner listener, so it holds the subject text at the spinner's current
     * position.
     */
    private String mSubject;
    /**
     * Filled either from saved state or from the subjects response; the adapter, the spinner
     * listener and getIndex all index into this same array.
     */
    private String[] mTicketSubjects;

    private Spinner mSpinner;

    private LanravoApi mLanravoApi;
    private UserApi mUserApi;

    private User mUser;

    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the same array that backs the adapter, so it maps straight to the
            // subject text.
            mSubject = mTicketSubjects[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mSubject = mTicketSubjects[0/*Ticket default*/];
        }
    };

    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = mMessage.getText().toString();
            // An empty message shows an alert and makes no request; the progress modal is shown
            // only for a real send and is hidden by the send callback.
            if (!TextUtils.isEmpty(message)) {
                showProgressModal();
                SupportTicket ticket = SupportTicket.createContactUsSupportTicket(mSubject, message);
                // The ticket is filed under the id of the user loaded in onAttach.
                mUserApi.sendSupportTicket(mUser.getId(), ticket, getSendSupportTicketCallback());
            } else {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_contact_us_empty_message_error, false, true);
                dialog.show(getFragmentManager());
            }
        }
    };

    public ContactUsFragment() { }

    public static ContactUsFragment newInstance() {
        ContactUsFragment fragment = new ContactUsFragment();
        return fragment;
    }

    /**
     * A null or empty username leaves the arguments unset, so the fragment then behaves like
     * newInstance() with no report prefill.
     */
    public static ContactUsFragment newInstance(String username) {
        ContactUsFragment fragment = new ContactUsFragment();
        if (!TextUtils.isEmpty(username)) {
            fragment.setArguments(new Bundle());
            fragment.getArguments().putString(ARG_USERNAME, username);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(ARG_USERNAME)) {
            mUserToReport = getArguments().getString(ARG_USERNAME);
        } else {
            mUserToReport = null;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreate and onCreateView, so the APIs and the stored user are
        // ready when the view fires the subject request.
        ApiClient client = ApiClient.getInstance(activity);
        mUserApi = client.user();
        mLanravoApi = client.api();

        mUser = LanravoUserPreferences.instance(activity).getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View result = inflater.inflate(R.layout.fragment_contact_us, container, false);

        byIdWithClick(result, R.id.skz_contact_us_send_button, mSendListener);

        mSpinner = byId(result, R.id.skz_contact_us_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);

        mMessage = byId(result, R.id.ticket_text);

        // The message is restored only inside this branch; when no subject array was saved, the
        // subjects are fetched afresh and any saved message is not applied.
        if (savedInstanceState != null && savedInstanceState.getStringArray(TICKET_SUBJECTS) != null) {
            mMessage.setText(savedInstanceState.getString(SUPPORT_MESSAGE));
            mTicketSubjects = savedInstanceState.getStringArray(TICKET_SUBJECTS);
            setSpinnerAdapter();
        } else {
            showProgressModal();
            mLanravoApi.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when null; a rotation before the subjects arrive restores a null array, so
        // the subjects are fetched again.
        outState.putStringArray(TICKET_SUBJECTS, mTicketSubjects);
        // Only a non-empty message is saved, so on restore the missing key yields null text.
        String currentMessage = mMessage.getText().toString();
        if (!TextUtils.isEmpty(currentMessage)) {
            outState.putString(SUPPORT_MESSAGE, currentMessage);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the Spinner adapter
     */
    private void setSpinnerAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.ticket_subject_spinner_item,
                mTicketSubjects);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner.setAdapter(adapter);

    }

    /**
     * The callback for when the support ticket subjects list is returned
     *
     * @return A callback to use on the support ticket subjects list call
     */
    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {
            @Override
            public void success(SupportInfo supportInfo) {
                mTicketSubjects = supportInfo.getTicketSubjects();
                // The adapter is attached before setSelection, because selecting an index needs
                // the entries in place.
                setSpinnerAdapter();
                hideProgressModal();
                if (mUserToReport != null) {
                    // The new selection reaches mSubject through the spinner listener.
                    mSpinner.setSelection(getIndex(REPORT_USER));
                    mMessage.setText(getString(R.string.skz_report_player_message_format, mUserToReport));
                }
            }

            @Override
            public void failure(LanravoError error) {
                // Only the modal is dismissed here; no dialog is shown.
                hideProgressModal();
            }
        };
    }

    /**
     * Gets the callback that is used when sending the support ticket
     *
     * @return A callback to use on the send support ticket api call
     */
    private Callback<SupportTicket> getSendSupportTicketCallback() {
        // Captured when the request is made, so the success handler and the dialog's OK action use
        // the manager from send time.
        final FragmentManager fragmentManager = getFragmentManager();

        return new LanravoCallback<SupportTicket>(getActivity(), false) {
            @Override
            public void success(SupportTicket supportTicket) {
                hideProgressModal();

                GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        // Confirming the notice leaves the contact screen by popping the back
                        // stack.
                        fragmentManager.popBackStack();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                    }
                };
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_contact_us_success_title, R.string.skz_contact_us_success_message, R.string.skz_sign_in_okay);
                // These two calls go through the class rather than the dialog instance; they are
                // made after newInstance and before show.
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setListener(listener);
                dialog.show(fragmentManager);
            }

            @Override
            public void failure(LanravoError error) {
                hideProgressModal();
            }
        };
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    /**
     * Linear scan that keeps the last matching index and returns 0 when nothing matches; for
     * example {"General","Report Abuse"} gives 1, while {"General","Billing"} gives 0.
     */
    private int getIndex(String myString){
        int index = 0;
        for(int i = 0; i < mTicketSubjects.length; i++){
            if(mTicketSubjects[i].equals(myString)){
                index = i;
            }
        }
        return index;
    }
}
