/*
 * Shows a help screen with a spinner of support subjects and a web view that renders the articles
 * of the chosen subject. Creating the view asks the API for support info, fetches the subject-list
 * JSON from its help-categories URL and fills the spinner. Selecting an entry then fetches that
 * subject's article JSON from the same base URL plus the subject id, and renders it as HTML. The
 * base URL and the parallel title and id arrays are filled by the first fetch and read by the
 * selection path. A progress modal covers each fetch.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.util.RetrieveData;
import com.lanravo.util.Timber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.LanravoError;

public class FAQFragment extends BaseHomeFragment {
    private Spinner mSpinner;
    private WebView mSubjectBody;
    private ScrollView mContentLayout;
    private String[] mSubjectIDArray;
    private String[] mSubjectTitleArray;
    private String mHelpURL;
    private LanravoApi mLanravoAPI;
    /**
     * Checked only in onCreateView, so it must be set before the view is created for the contact
     * button to work; when it is null the contact row is hidden.
     */
    private ContactLanraVoListener mContactLanraVoListener;
    /**
     * Subject title to preselect once the list loads; it must match a title exactly, and is
     * ignored when no entry matches.
     */
    private String initialPageTitle;
    
    
    @Override
    public String getTitle(){
        return getString(R.string.skz_menu_help);
    }
    
    public void setContactLanraVoListener(ContactLanraVoListener listener) {
        this.mContactLanraVoListener = listener;
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLanravoAPI = ApiClient.getInstance(getActivity()).api();
        View root = inflater.inflate(R.layout.skz_new_faq_dialog, container, false);
        mSpinner = byId(root, R.id.skz_faq_sinpper);
        // Selecting an entry drives the detail fetch, so the listener is attached here, before the
        // adapter is set after the asynchronous list load.
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mSubjectBody = byId(root, R.id.skz_faq_context_body);
        mContentLayout = byId(root, R.id.content_layout);
        
        Button mContactLanraVoButton = byId(root, R.id.skz_contact_custom_service);
        if (mContactLanraVoListener != null) {
            mContactLanraVoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves this screen first; the listener is then invoked from a handler on the
                    // thread running this click.
                    getFragmentManager().popBackStack();
                    // Give the back stack pop time to finish before opening the contact screen
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            mContactLanraVoListener.onContactLanraVo();
                        }
                        
                    }, 1000);
                }
            });
        } else {
            mContactLanraVoButton.setClickable(false);
            ((LinearLayout) byId(root, R.id.cantact_lanravo_layout)).setVisibility(View.GONE);
        }
        View homePage = byId(root, R.id.skz_home_page);
        homePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        setupSpinner();
        return root;
    }
    
    public void setInitialPageTitle(String title) {
        this.initialPageTitle = title;
    }
    
    /**
     * Maps the spinner position to the id at the same index, since the title and id arrays are
     * filled in lockstep; position 2 loads the subject whose id is mSubjectIDArray[2].
     */
    private Spinner.OnItemSelectedListener mTicketSubjectSelectedListener = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
            setupSubjectDetail(mSubjectIDArray[pos]);
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };
    
    /**
     * Asks for confirmation before leaving the app: the positive action opens the home page URL
     * with an ACTION_VIEW intent, and both actions dismiss the dialog. The listener and button
     * visibility are set through static setters before the dialog is shown.
     */
    private void showDialog() {
        final GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_title_leave_app,
                R.string.skz_view_page_in_browser, R.string.skz_ok);
        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.skz_home_page_url)));
                startActivity(browserIntent);
                dialog.dismiss();
            }
            
            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        };
        GeneralAlertDialog.setListener(listener);
        GeneralAlertDialog.setShowOkButton(true);
        GeneralAlertDialog.setShowCancelButton(true);
        
        dialog.show(getFragmentManager());
    }
    
    private void setupSpinner() {
        // The modal is hidden either by the failure callback or after the list JSON has been
        // handled, whether or not it parsed.
        showProgressModal();
        mLanravoAPI.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
        
    }
    
    private void setSpinnerAdapter() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mSpinner.getContext(), R.layout.ticket_subject_spinner_item,
                mSubjectTitleArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
        if (initialPageTitle != null) {
            // getPosition compares with equals, so the title must match exactly; -1 leaves the
            // spinner on its default first entry.
            int position = dataAdapter.getPosition(initialPageTitle);
            if (position != -1)
                mSpinner.setSelection(position);
        }
    }
    
    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {
            @Override
            public void success(SupportInfo supportInfo) {
                // Stored for setupSubjectDetail, which builds each subject's URL from it.
                mHelpURL = supportInfo.getHelpCategoriesUrl();
                RetrieveData retrieveData = new RetrieveData();
                retrieveData.setListener(new RetrieveData.JsonGetterListener() {
                    public void onJsonStringRetrieved(String jsonString) {
                        try {
                            JSONArray jsonArray = new JSONArray(jsonString);
                            // Both arrays are sized to the JSON array, so index i in one matches
                            // index i in the other. For example,
                            // [{"id":"a","title":"A"},{"id":"b","title":"B"}] gives titles {A,B}
                            // and ids {a,b}. A missing title or id throws, and the adapter is then
                            // not set.
                            mSubjectTitleArray = new String[jsonArray.length()];
                            mSubjectIDArray = new String[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject j = jsonArray.getJSONObject(i);
                                mSubjectTitleArray[i] = j.getString("title");
                                mSubjectIDArray[i] = j.getString("id");
                            }
                            setSpinnerAdapter();
                        } catch (JSONException je) {
                            Timber.e("Getting subject lists error");
                        }
                        // Placed after the try so the modal closes even when parsing fails.
                        hideProgressModal();
                    }
                });
                retrieveData.execute(supportInfo.getHelpCategoriesUrl());
            }

            @Override
            public void failure(LanravoError error) {
                hideProgressModal();
            }
            
        };
    }
    
    /**
     * Fetches mHelpURL + "/" + subjectID, so base H and id 7 give H/7, and expects a JSON array of
     * objects that each have a title and a body.
     */
    private void setupSubjectDetail(String subjectID) {
        showProgressModal();
        RetrieveData retrieveData = new RetrieveData();
        retrieveData.setListener(new RetrieveData.JsonGetterListener() {
            public void onJsonStringRetrieved(String jsonString) {
                try {
                    StringBuilder finalContentBuilder = new StringBuilder();
                    JSONArray allContents = new JSONArray(jsonString);
                    for (int i = 0; i < allContents.length(); i++) {
                        JSONObject content = (JSONObject) allContents.get(i);
                        // Each article is formatted through the skz_faq_subject_format string with
                        // title then body as arguments, and appended in array order, so the page
                        // lists them one after another.
                        finalContentBuilder.append(String.format(mSubjectBody.getContext().getString(R.string.skz_faq_subject_format),
                                content.getString("title"), content.getString("body")));
                    }
                    mSubjectBody.getSettings().setDefaultTextEncodingName("utf-8");
                    // No base URL or history URL is given; the content is passed as UTF-8 HTML
                    // text.
                    mSubjectBody.loadDataWithBaseURL(null, finalContentBuilder.toString(), "text/html", "utf-8", null);
                    // Returns the surrounding scroll view to the top, so a newly chosen subject
                    // starts at its first article.
                    mContentLayout.scrollTo(0, 0);
                } catch (JSONException je) {
                    Timber.e("Getting subject detail error");
                }
                // Hidden whatever the parse outcome, matching the show at the start of this
                // method.
                hideProgressModal();
            }
        });
        retrieveData.execute(mHelpURL + "/" + subjectID);
    }
}
