/*
 * Lets a signed-in user edit their name, email and shipping address: the current personal info is
 * loaded from the user API when the view is created, and edits are saved back through it. onAttach
 * picks up the preferences, the API client and the stored user. onCreateView binds the fields,
 * fills the country spinner from the platform's ISO country list with the US entry sorted toward
 * the top, and starts the load. Saving is a chain: if the email text differs from the stored
 * user's email, the user is patched first and the returned user is stored in preferences, then the
 * personal info is sent, and success shows an alert and pops the back stack. A progress modal
 * shown at the start is hidden when the chain ends in success or failure.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.User;
import com.lanravo.model.UserPersonalInfo;
import com.lanravo.util.LanravoUserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.LanravoError;

public class ProfileInfoFragment extends BaseHomeFragment {
    private LanravoUserPreferences prefs;
    private UserApi userApi;
    private User user;
    /**
     * Holds every ISO country as a Country; the spinner adapter wraps this same list, so spinner
     * positions index into it.
     */
    private List<Country> countryList;
    /**
     * Stays null until a load succeeds; the update button checks it to choose between reloading
     * and saving.
     */
    private UserPersonalInfo userPersonalInfo;
    private Spinner country;
    /**
     * Set by the spinner listener; the save path reads the spinner's selected item instead.
     */
    private Country selCountry;
    private EditText firstName, lastName, email, street,
            unitNumber, city, state, postalCode;
    private ArrayAdapter<Country> adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.prefs = LanravoUserPreferences.instance(activity);
        this.userApi = ApiClient.getInstance(activity).user();
        // This cached user's id keys every API call here, and its email is what the email field is
        // compared against to detect a change.
        this.user = prefs.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        View result = inflater.inflate(R.layout.fragment_profile_info, container, false);

        firstName = byId(result, R.id.first);
        lastName = byId(result, R.id.last);
        email = byId(result, R.id.email);
        street = byId(result, R.id.street);
        unitNumber = byId(result, R.id.apt);
        city = byId(result, R.id.city);
        state = byId(result, R.id.state);
        postalCode = byId(result, R.id.post);

        country = byId(result, R.id.country);
        country.setOnItemSelectedListener(countrySelectedListener);
        // The list must exist before setSpinnerAdapter, which wraps it.
        countryList = getAllCountries();

        // If the left entry is the top (US) country it sorts first; if only the right one is, it
        // sorts first; otherwise entries compare by display name in the default locale, e.g.
        // "Canada" versus "France" puts Canada first.
        Collections.sort(countryList, new Comparator<Country>() {
            public int compare(Country lhs, Country rhs) {
                return lhs.isTop() ? -1 : rhs.isTop() ? 1 : lhs.getLocale().getDisplayCountry().compareTo(
                        rhs.getLocale().getDisplayCountry());
            }

        });
        // Built after sorting, so the spinner shows the sorted order.
        setSpinnerAdapter();



        byIdWithClick(result, R.id.update_personal_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing loaded yet, the click retries the load instead of saving, since
                // updatePersonalInfo writes into this object.
                if (ProfileInfoFragment.this.userPersonalInfo == null) {
                    loadPersonalInformation();
                    return;
                }
                ProfileInfoFragment.this.showProgressModal();

                // A null cached email never equals the field text, so it takes the update-email
                // branch.
                if (!ProfileInfoFragment.this.email.getText().toString().equals(ProfileInfoFragment.this.user.getEmail())) {
                    // EMAIL WAS CHANGED - UPDATE FIRST
                    updateEmail();
                } else {
                    updatePersonalInfo();
                }
            }
        });

        // Starts the load each time the view is created.
        loadPersonalInformation();

        return result;
    }

    private void loadPersonalInformation() {
        showProgressModal();

        // The fields stay empty until this returns; on failure userPersonalInfo remains null and the
        // update button loads it again instead of saving.
        userApi.getUserPersonalInfo(user.getId(), new LanravoCallback<UserPersonalInfo>(getActivity()) {
            @Override
            public void success(UserPersonalInfo userPersonalInfo) {
                ProfileInfoFragment.this.userPersonalInfo = userPersonalInfo;
                firstName.setText(ProfileInfoFragment.this.userPersonalInfo.getFirstName());
                lastName.setText(ProfileInfoFragment.this.userPersonalInfo.getLastName());
                email.setText(ProfileInfoFragment.this.user.getEmail());
                street.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getAddressLineOne());
                unitNumber.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getAddressLineTwo());
                city.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getCity());
                state.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getState());
                postalCode.setText(ProfileInfoFragment.this.userPersonalInfo.getShippingAddress().getZip());
                // Runs after the fields are filled; the selection fires the spinner listener,
                // which sets postal code visibility and the state hint for that country.
                setSelectedCountry();
                ProfileInfoFragment.this.hideProgressModal();
            }

            @Override
            public void failure(LanravoError error) {
                ProfileInfoFragment.this.hideProgressModal();
            }
        });
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_update_profile);
    }

    /**
     * Patches only the email; the callback continues with updatePersonalInfo only on success, so
     * personal info is not sent if the email change fails.
     */
    private void updateEmail() {
        UserApi.UserPatch userPatch = new UserApi.UserPatch();
        userPatch.email = email.getText().toString();

        userApi.updateUser(user.getId(), userPatch, getUpdateEmailCallback());
    }

    private Callback<User> getUpdateEmailCallback() {
        return new LanravoCallback<User>(getActivity()) {
            @Override
            public void success(User user) {
                // Stores the server's user in preferences; the fragment's own user field keeps the
                // value read in onAttach.
                prefs.updateUser(user);
                updatePersonalInfo();
            }

            @Override
            public void failure(LanravoError error) {
                ProfileInfoFragment.this.hideProgressModal();
            }
        };
    }

    /**
     * Copies each field into the loaded userPersonalInfo in place, reusing its existing shipping
     * address object, then sends the whole object; a prior successful load is required.
     */
    private void updatePersonalInfo() {
        userPersonalInfo.setFirstName(firstName.getText().toString());
        userPersonalInfo.setLastName(lastName.getText().toString());

        UserPersonalInfo.Address shippingAddress = userPersonalInfo.getShippingAddress();
        shippingAddress.setAddressLineOne(street.getText().toString());
        shippingAddress.setAddressLineTwo(unitNumber.getText().toString());
        shippingAddress.setCity(city.getText().toString());
        shippingAddress.setState(state.getText().toString());
        shippingAddress.setZip(postalCode.getText().toString());
        // Stores the two-letter code of the selected Locale, e.g. an entry built from "FR" stores
        // "FR".
        shippingAddress.setCountry(((Country) country.getSelectedItem()).getLocale().getCountry());
        userPersonalInfo.setShippingAddress(shippingAddress);

        userApi.updateUserPersonalInfo(user.getId(), userPersonalInfo, getUpdateUserPersonalInfoCallback());
    }

    private Callback<UserPersonalInfo> getUpdateUserPersonalInfoCallback() {
        // Captured when the callback is built rather than when it runs.
        final FragmentManager manager = getFragmentManager();

        return new LanravoCallback<UserPersonalInfo>(getActivity()) {
            @Override
            public void success(UserPersonalInfo userPersonalInfo) {
                hideProgressModal();
                GeneralAlertDialog.newInstance(R.string.skz_update_successful, false, true, false).show(manager);
                // After the confirmation is shown, popping the back stack leaves this screen.
                manager.popBackStack();
            }

            @Override
            public void failure(LanravoError error) {
                ProfileInfoFragment.this.hideProgressModal();
            }
        };
    }

    /**
     * Linear search for the entry whose two-letter code equals the saved country; with a null or
     * unmatched code the spinner keeps its current selection.
     */
    private void setSelectedCountry() {
        for (final Country countryItem : countryList) {
            if (userPersonalInfo.getShippingAddress().getCountry() != null
                    && countryItem.getLocale().getCountry().equals(userPersonalInfo.getShippingAddress().getCountry())) {
                country.setSelection(adapter.getPosition(countryItem));
                break;
            }
        }

    }

    private void setSpinnerAdapter() {
        // ArrayAdapter renders each item with toString, so rows show the display country name.
        adapter = new ArrayAdapter<Country>(getActivity(), R.layout.ticket_subject_spinner_item, countryList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country.setAdapter(adapter);
    }

    private List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<Country>();
        // Locale.getISOCountries returns two-letter codes; a Locale with an empty language and
        // that country is enough for display names and ISO3 lookups.
        String[] isoCountryCodes = Locale.getISOCountries();
        for (String countryCode : isoCountryCodes) {
            Locale locale = new Locale("", countryCode);
            countries.add(new Country(locale));
        }
        return countries;
    }

    private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int position, long id) {
            // Only when the selected code equals the country string resource is the postal code
            // shown and the state hint used; any other country hides the postal code and uses the
            // province hint.
            selCountry = countryList.get(position);
            if (selCountry.getLocale().getCountry().equals(
                    getResources().getString(R.string.skz_personal_info_address_country_list_usa_item))) {
                postalCode.setVisibility(View.VISIBLE);
                state.setHint(R.string.skz_withdrawal_state_hint);
            } else {
                postalCode.setVisibility(View.GONE);
                state.setHint(R.string.skz_personal_info_address_province_hint);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Falls back to the first entry of the sorted list.
            selCountry = countryList.get(0);
        }
    };

    /**
     * Wraps a Locale so the spinner can list it by its display name.
     */
    class Country {
        Locale locale;

        public boolean isTop() {
            // Compares ISO3 codes with the US locale's, so only the US entry counts as top.
            return getLocale().getISO3Country().equalsIgnoreCase(Locale.US.getISO3Country());
        }

        public Country(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        @Override
        public String toString() {
            return locale.getDisplayCountry();
        }
    }
}
