/*
 * Shows a form for the user's name, phone and shipping address as a step of a withdrawal, and
 * blocks the withdrawal until the form is complete. When the activity is created it loads the
 * saved info from the API, fills the fields, and validates them at once. On submit it validates
 * again; unedited data goes straight to WithdrawalCompleteFragment with the amount, while edited
 * data raises WithdrawalInfoChangedDialog, whose answer either saves through the API or restores
 * the server copy. mUserPersonalInfo is the shared reference copy that edits are compared against.
 * The soft-input mode is set to resize in onCreate and set back to adjust-nothing in onDestroy.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.WithdrawalInfoChangedDialog;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.lanravo.util.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit.LanravoError;

public class WithdrawalPersonalInfoFragment extends BaseHomeFragment
        implements WithdrawalInfoChangedDialog.WithdrawalInfoChangeDialogListener {
    /**
     * Bundle key for the withdrawal amount; written by newInstance and read back in onCreate.
     */
    private static final String ARG_AMOUNT = ".amount";

    /**
     * Read from preferences in onCreate; its id keys both the load and the update request, so it
     * must be non-null by then.
     */
    private User mUser;
    /**
     * Last copy returned by the server, or null until a load or save succeeds; infoHasChanged
     * compares the fields against it.
     */
    private UserPersonalInfo mUserPersonalInfo;

    /**
     * Passed on unchanged to WithdrawalCompleteFragment; it is not used in any other way here.
     */
    private String amount;

    /**
     * Overwritten by the spinner listener on each selection.
     */
    private Country selCountry;
    private List<Country> countryList;
    /**
     * Sorted by display name in setSpinnerAdapter; setSelectedCountry uses getPosition on it to
     * find a country's spinner index.
     */
    ArrayAdapter<Country> adapter;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhone;
    private EditText mStreet;
    private EditText mUnitNumber;
    private EditText mCity;
    private EditText mState;
    private EditText mZipCode;
    private Spinner mCountry;

    // Submit button
    private Button mSubmit;

    /**
     * The empty Bundle is attached first, so putString writes into the same arguments object that
     * onCreate reads.
     */
    public static WithdrawalPersonalInfoFragment newInstance(String amount) {
        final WithdrawalPersonalInfoFragment frag = new WithdrawalPersonalInfoFragment();
        final Bundle args = new Bundle();
        frag.setArguments(args);
        frag.getArguments().putString(ARG_AMOUNT, amount);
        return frag;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_withdrawal_funds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        amount = this.getArguments().getString(ARG_AMOUNT);
        // Resizing keeps the focused field above the keyboard; setupOldTablet overrides this on
        // API 21 and below, and onDestroy resets it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * On older devices, keeps the window from resizing for the keyboard and places the
     * content container below the header.
     */
    private void setupOldTablet(View parent) {
        // The check uses <=, so API 21 itself also gets the adjust-nothing mode.
        if (Build.VERSION.SDK_INT <= 21) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            View infoContainer = parent.findViewById(R.id.info_content_container);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoContainer.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.info_content_header);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skz_fragment_withdrawal_info, container, false);
        setupOldTablet(view);
        // Built before the listener and adapter are set up, since both index into this list.
        this.countryList = this.getAllCountries();

        mFirstName = byId(view, R.id.first);
        mLastName = byId(view, R.id.last);
        mPhone = byId(view, R.id.phone);
        mStreet = byId(view, R.id.street);
        mUnitNumber = byId(view, R.id.apt);
        mCity = byId(view, R.id.city);
        mState = byId(view, R.id.state);
        mZipCode = byId(view, R.id.zipcode);
        mCountry = byId(view, R.id.country);
        mCountry.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        setSpinnerAdapter();

        mSubmit = byIdWithClick(view, R.id.skz_withdrawal_confirm, mSubmitListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Closed again by either callback of the load request.
        showProgressModal();
        updateUserInfo();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    private void updateUserInfo(){
        ApiClient.getInstance(getActivity()).user().getUserPersonalInfo(mUser.getId(),
                new LanravoCallback<UserPersonalInfo>(getActivity()) {
                    // Captured when the callback is built, because the fragment may be detached by
                    // the time the response arrives.
                    final Activity activity = getActivity();
                    final FragmentManager fragmentManager = getFragmentManager();

                    @Override
                    public void success(UserPersonalInfo userPersonalInfo) {
                        // Dismissed before the isAdded check, so the modal closes even if the
                        // fragment has since left the screen.
                        ProgressModalDialog.dismiss(fragmentManager);
                        if(activity != null && isAdded()) {
                            mUserPersonalInfo = userPersonalInfo;
                            setFragmentValues();
                            // The return value is ignored; this call only shows an alert for the
                            // first empty field in the loaded data.
                            isInfoValid(fragmentManager);
                        }
                    }

                    @Override
                    public void failure(LanravoError error) {
                        ProgressModalDialog.dismiss(fragmentManager);
                        Timber.e(error, "Failed to load personal info!");
                    }
                });
    }

    private void setFragmentValues(){
        mFirstName.setText(mUserPersonalInfo.getFirstName());
        mLastName.setText(mUserPersonalInfo.getLastName());
        mPhone.setText(mUserPersonalInfo.getPhoneNumber());
        // The address getters assume getShippingAddress() is non-null.
        mStreet.setText(mUserPersonalInfo.getShippingAddress().getAddressLineOne());
        mUnitNumber.setText(mUserPersonalInfo.getShippingAddress().getAddressLineTwo());
        mCity.setText(mUserPersonalInfo.getShippingAddress().getCity());
        mState.setText(mUserPersonalInfo.getShippingAddress().getState());
        mZipCode.setText(mUserPersonalInfo.getShippingAddress().getZip());
        setSelectedCountry();
    }

    private void setSelectedCountry(){
        for(Country country : countryList){
            // With no saved country, the loop ends without a match and the spinner keeps its
            // current item.
            if(mUserPersonalInfo.getShippingAddress().getCountry() == null){
                continue;
            }

            // Both sides are ISO country codes; for example, saved "CA" matches the Country built
            // from Locale("", "CA").
            if(country.getLocale().getCountry().equals(mUserPersonalInfo.getShippingAddress().getCountry())){
                mCountry.setSelection(adapter.getPosition(country));
                break;
            }
        }
    }

    /**
     * Checks first name, last name, street, city, state, zip and then phone in that order; only
     * the first empty one gets an alert and focus. Unit number and country are never checked. For
     * example, with every field filled but the city, it shows the city error, focuses mCity and
     * returns false.
     */
    private boolean isInfoValid(FragmentManager fragmentManager){
        boolean isValid = false;

        if (TextUtils.isEmpty(mFirstName.getText())) {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_withdrawal_first_name_error, false, true);
            dialog.show(fragmentManager);
            mFirstName.requestFocus();
        } else if(TextUtils.isEmpty(mLastName.getText())) {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_withdrawal_last_name_error, false, true);
            dialog.show(fragmentManager);
            mLastName.requestFocus();
        } else if(TextUtils.isEmpty(mStreet.getText())) {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_withdrawal_street_address_error, false, true);
            dialog.show(fragmentManager);
            mStreet.requestFocus();
        } else if(TextUtils.isEmpty(mCity.getText())) {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_withdrawal_city_error, false, true);
            dialog.show(fragmentManager);
            mCity.requestFocus();
        } else if(TextUtils.isEmpty(mState.getText())) {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_withdrawal_province_error, false, true);
            dialog.show(fragmentManager);
            mState.requestFocus();
        } else if(TextUtils.isEmpty(mZipCode.getText())){
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_withdrawal_zip_code_error, false, true);
            dialog.show(fragmentManager);
            mZipCode.requestFocus();
        } else if(TextUtils.isEmpty(mPhone.getText()) ) {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_withdrawal_phone_number_error, false, true);
            dialog.show(fragmentManager);
            mPhone.requestFocus();
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Validation comes first; on success, edited data needs the dialog's answer, and unedited data
     * proceeds straight to the completion screen.
     */
    private void confirmPersonalInfo(FragmentManager fragmentManager){
        if(isInfoValid(fragmentManager)){
			ViewUtils.hideKeyboard(mSubmit);
            if(infoHasChanged()){
                // The answer comes back in onDialogDismissed.
                WithdrawalInfoChangedDialog dialog = new WithdrawalInfoChangedDialog();
                // The target fragment is how the dialog reaches onDialogDismissed here.
                dialog.setTargetFragment(this, 0);
                dialog.show(fragmentManager, "WithdrawalInfoChangedDialog");
            } else {
                navigateTo(WithdrawalCompleteFragment.newInstance(amount));
            }
        }
    }

    @Override
    public void onDialogDismissed(boolean aSaveChanges) {
        // Saving sends the edits to the server; declining overwrites the edits with the last
        // server copy, if one was loaded.
        if (aSaveChanges) {
            syncUserInfo();
        } else if (mUserPersonalInfo != null) {
            setFragmentValues();
        }
    }

    /**
     * Without a loaded copy it always reports a change, so the dialog is shown. Otherwise it
     * returns true at the first field that differs. Each field is compared as exact text except
     * address line two, where a null server value equals an empty field and " 4B " equals "4B".
     * For example, a null server first name against an empty field counts as a change.
     */
    private boolean infoHasChanged(){
        if (mUserPersonalInfo == null) {
            return true;
        }
        return !TextUtils.equals(mUserPersonalInfo.getFirstName(), mFirstName.getText()) ? true
             : !TextUtils.equals(mUserPersonalInfo.getLastName(), mLastName.getText()) ? true
             : !TextUtils.equals(mUserPersonalInfo.getPhoneNumber(), mPhone.getText()) ? true
             : !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getAddressLineOne(), mStreet.getText()) ? true
             : !nullSafetyTextEquals(mUserPersonalInfo.getShippingAddress().getAddressLineTwo(), mUnitNumber.getText().toString()) ? true
             : !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getCity(), mCity.getText()) ? true
             : !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getState(), mState.getText()) ? true
             : !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getZip(), mZipCode.getText()) ? true
             : !TextUtils.equals(mUserPersonalInfo.getShippingAddress().getCountry(), ((Country)mCountry.getSelectedItem()).getLocale().getCountry()) ? true
             : false;
    }

    /**
     * Treats null as "" and trims both sides before comparing.
     */
    private boolean nullSafetyTextEquals(String a, String b) {
        return TextUtils.equals(a == null ? "" : a.trim(), b == null ? "" : b.trim());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ///////////////////////////////////////////////////////////////////////////

    private View.OnClickListener mSubmitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fragment manager is fetched at click time, not when the listener was created.
            confirmPersonalInfo(getFragmentManager());
        }
    };

    /**
     * Builds the update request from the current field text, with the country taken as the ISO
     * code of the spinner's selected item.
     */
    public void syncUserInfo(){
        UserPersonalInfo info = new UserPersonalInfo();
        info.setFirstName(mFirstName.getText().toString());
        info.setLastName(mLastName.getText().toString());
        info.setPhoneNumber(mPhone.getText().toString());

        UserPersonalInfo.Address address = new UserPersonalInfo.Address();
        address.setAddressLineOne(mStreet.getText().toString());
        address.setAddressLineTwo(mUnitNumber.getText().toString());
        address.setCity(mCity.getText().toString());
        address.setState(mState.getText().toString());
        address.setZip(mZipCode.getText().toString());
        address.setCountry(((Country)mCountry.getSelectedItem()).getLocale().getCountry());
        info.setShippingAddress(address);

        showProgressModal();
        // A successful save feeds back into confirmPersonalInfo, which leads either to the
        // completion screen or to the dialog again.
        ApiClient.getInstance(getActivity()).user().updateUserPersonalInfo(mUser.getId(), info,
                new LanravoCallback<UserPersonalInfo>(getActivity()) {
                    // Captured at creation for the same reason as in the load callback.
                    FragmentManager fragmentManager = getFragmentManager();
                    Activity activity = getActivity();
                    @Override
                    public void success(UserPersonalInfo userPersonalInfo) {
                        if (activity != null && isAdded()) {
                            mUserPersonalInfo = userPersonalInfo;
                            // The server's values replace the fields; the country spinner is not
                            // changed here.
                            mFirstName.setText(mUserPersonalInfo.getFirstName());
                            mLastName.setText(mUserPersonalInfo.getLastName());
                            mPhone.setText(mUserPersonalInfo.getPhoneNumber());
                            mStreet.setText(mUserPersonalInfo.getShippingAddress().getAddressLineOne());
                            mUnitNumber.setText(mUserPersonalInfo.getShippingAddress().getAddressLineTwo());
                            mCity.setText(mUserPersonalInfo.getShippingAddress().getCity());
                            mState.setText(mUserPersonalInfo.getShippingAddress().getState());
                            mZipCode.setText(mUserPersonalInfo.getShippingAddress().getZip());

                            // Runs the submit flow again. If the server returned exactly what was
                            // sent, infoHasChanged is false and the user moves on; if the server
                            // altered a value, the fields now match the new copy in any case.
                            confirmPersonalInfo(fragmentManager);
                        }
                        // Dismissed after the confirm step, so any navigation or dialog starts
                        // while the modal is still open.
                        ProgressModalDialog.dismiss(fragmentManager);
                    }

                    @Override
                    public void failure(LanravoError error) {
                        ProgressModalDialog.dismiss(fragmentManager);
                        Timber.e(error, "Failed to update personal info!");
                    }
                });
    }

    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position is looked up in countryList.
            selCountry = countryList.get(position);

            // Compares the ISO code with a string resource. On a match the zip field takes digits
            // only and the state field shows the state hint; otherwise it takes any text and shows
            // the province hint.
            if(selCountry.getLocale().getCountry().equals(getResources().getString(R.string.skz_personal_info_address_country_list_usa_item))){
                mZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                mState.setHint(getResources().getString(R.string.skz_personal_info_address_state_hint));
            } else {
                mZipCode.setInputType(InputType.TYPE_CLASS_TEXT);
                mState.setHint(getResources().getString(R.string.skz_personal_info_address_province_hint));
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Set the selected country to the first object in list
            selCountry = countryList.get(0);
        }
    };

    private void setSpinnerAdapter() {
        // Country.toString supplies the text shown for each row.
        adapter = new ArrayAdapter<Country>(getActivity(), R.layout.ticket_subject_spinner_item, countryList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Sorts by country name in the device's default locale.
        adapter.sort(new Comparator<Country>() {
            @Override
            public int compare(final Country object1, final Country object2) {
                return object1.getLocale().getDisplayCountry().compareTo(object2.getLocale().getDisplayCountry());
            }
        });

        mCountry.setAdapter(adapter);
    }

    private List<Country> getAllCountries() {

        List<Country> countries = new ArrayList<>();
        // Gives two-letter ISO codes; the empty language makes each Locale stand for a country
        // only, so getDisplayCountry returns its name.
        String[] isoCountryCodes = Locale.getISOCountries();

        for (String countryCode : isoCountryCodes) {
            Locale locale = new Locale("", countryCode);
            countries.add(new Country(locale));
        }

        return countries;
    }


    /**
     * Wraps one country Locale; toString is the spinner label. It does not override equals, so
     * adapter.getPosition only finds the same instances held in countryList.
     */
    class Country{

        Locale locale;

        public Country(Locale locale){
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        @Override
        public String toString(){
            return locale.getDisplayCountry();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the window to adjust-nothing rather than to the mode it had before onCreate.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
}
