/*
 * Shows the signed-in user's transactions as a paged list filtered by category, with a footer of
 * balances that link to HomeActivity. onAttach loads preferences, the API and the cached user.
 * onCreateView then asks for the categories, and only their response builds the spinner and finds
 * the list view. Choosing a spinner entry resets the paging state and requests a first page, with
 * this fragment as the Retrofit callback. Each page that arrives is appended and the adapter is
 * rebuilt. A scroll listener then asks for the next page once the last row shows, using the shared
 * offset, filter, isUpdate and lastVisibleItem fields.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.model.Transaction;
import com.lanravo.model.TransactionCategory;
import com.lanravo.model.User;
import com.lanravo.userBalance.BalanceItem;
import com.lanravo.userBalance.BalanceItemAdapter;
import com.lanravo.util.NumberUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.Timber;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserTransactionsFragment extends RecyclerViewFragment implements Callback<Transaction[]> {

    /**
     * Intent extra key. The footer click listeners put one of the three value tags below under it
     * when they open HomeActivity.
     */
    public static final String BALANCE_TAG = "tag_balance";
    public static final String CASH_VALUE_TAG = "cash";
    public static final String Z_VALUE_TAG = "z";
    public static final String TICKETZ_VALUE_TAG = "ticketz";
    public static final String EMPTY_VALUE = "";
    private View result;
    private Spinner transactionFilterSpinner;
    private LanravoUserPreferences lanravoPreferences;
    private UserApi userApi;
    private ListView balanceListView;
    private ArrayList<BalanceItem> balanceItemsArray;
    private BalanceItemAdapter balanceItemAdapter;
    /**
     * Number of transactions asked for in each getTransactions call.
     */
    private final int pageSize = 50;
    /**
     * Paging cursor sent with every request. It is reset to "0" for a new filter, then set to the
     * id of the last transaction in each page received.
     */
    private String offset = "0";
    /**
     * Type of the selected category. It stays "" until the spinner reports a selection.
     */
    public String filter = "";
    private User user;
    private ArrayList<TransactionCategory> categoriesArrayList;
    /**
     * True while a scroll-triggered page request is pending. It blocks further scroll requests,
     * tells success to restore the scroll position, and tells failure to keep the current list.
     */
    private boolean isUpdate = false;
    /**
     * Index of the first visible row when paging was triggered. It is restored with setSelection
     * after the adapter is rebuilt.
     */
    private int lastVisibleItem = 0;

    public static UserTransactionsFragment newInstance() {
        UserTransactionsFragment fragment = new UserTransactionsFragment();
        return fragment;
    }

    public UserTransactionsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These are resolved here so onCreateView and setupFooter can use them. user may be null,
        // and then no transactions are requested and the footer is left unfilled.
        lanravoPreferences = LanravoUserPreferences.instance(activity);
        userApi = ApiClient.getInstance(getActivity()).user();
        user = lanravoPreferences.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        result = inflater.inflate(R.layout.fragment_user_transactions, container, false);
        categoriesArrayList = new ArrayList<TransactionCategory>();
        // The request is asynchronous, so the spinner and balanceListView stay unset until the
        // categories arrive.
        getTransactionCategories();
        setupFooter(byId(result, R.id.skz_home_footer));

        return result;
    }

    private void setupSpinner() {
        ArrayList<String> transactionTexts = new ArrayList<String>();
        // Labels keep the category order, so a spinner position indexes categoriesArrayList
        // directly in checkSpinnerSelectedItem.
        for (int i = 0; i < categoriesArrayList.size(); i++) {
            transactionTexts.add(categoriesArrayList.get(i).getText());
        }
        String[] textsData = transactionTexts.toArray(new String[transactionTexts.size()]);

        transactionFilterSpinner = byId(result, R.id.spinnerTransactions);

        // Creating adapter for spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(result.getContext(), R.layout.spinner_user_balance_item, textsData);
        // Drop down layout style - list view with radio button
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        transactionFilterSpinner.setAdapter(adapter);

        transactionFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                checkSpinnerSelectedItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        balanceListView = byId(result, R.id.balanceListView);
    }

    /**
     * Starts a fresh listing for the category at the given position. The list is hidden and only
     * made visible again by a success with a non-empty page, so an empty category leaves it
     * hidden.
     */
    public void checkSpinnerSelectedItem(int position) {
        Timber.d("SELECTED ITEM ON SPINNER = " + transactionFilterSpinner.getItemAtPosition(position).toString());
        offset = "0";
        balanceItemsArray = new ArrayList<BalanceItem>();
        lastVisibleItem = 0;
        balanceListView.setVisibility(View.INVISIBLE);
        filter = categoriesArrayList.get(position).getType();
        if (user != null) {
            userApi.getTransactions(user.getId(), pageSize, offset, filter, UserTransactionsFragment.this);
        }
    }

    /**
     * Appends one page and moves offset to the last transaction's id, so the next request
     * continues after it.
     */
    private void getTransactionsForListView(Transaction transactions[]) {
        Timber.d("TRANSACTIONS COUNT = " + transactions.length);
        for (Transaction currentTransaction : transactions) {
            balanceItemsArray.add(currentTransaction.getBalanceItem());
            offset = currentTransaction.getId();
        }

        // Striping runs over the whole list on each page. For example, after two pages of 50, rows
        // 0, 2, …, 98 are gray.
        for (int i = 0; i < balanceItemsArray.size(); i++) {
            if (i % 2 == 0) {
                balanceItemsArray.get(i).setGrayBackground(R.color.balance_item_gray);
            }
        }

        // A new adapter is built for every page, which resets the scroll position. The isUpdate
        // branch below restores it.
        balanceItemAdapter = new BalanceItemAdapter(result.getContext(), balanceItemsArray);
        if (balanceListView != null) {
            balanceListView.setAdapter(balanceItemAdapter);
        }

        if (isUpdate) {
            isUpdate = false;
            balanceListView.setSelection(lastVisibleItem);
        }

        // The listener is replaced on each page and reads the shared fields at scroll time.
        balanceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isUpdate) {
                    // Example: with 50 rows and 10 visible, reaching row 49 sets lastVisibleItem
                    // to 49 - 10 + 1 = 40, the first visible row, which is reselected after the
                    // next page loads.
                    if (balanceListView.getLastVisiblePosition() == totalItemCount - 1) {
                        isUpdate = true;
                        lastVisibleItem = balanceListView.getLastVisiblePosition() - visibleItemCount + 1;
                        getNextTransactions();
                    }
                }
            }
        });

    }

    private void getNextTransactions() {
        // This is only reached through the scroll listener. That listener exists only after a
        // successful first load, and a first load is only requested when user is non-null.
        userApi.getTransactions(user.getId(), pageSize, offset, filter, this);
    }

    private void getTransactionCategories() {
        userApi.getTransactionCategories(new Callback<ArrayList<TransactionCategory>>() {
            @Override
            public void success(ArrayList<TransactionCategory> responseArray, Response response) {
                categoriesArrayList = responseArray;
                setupSpinner();
            }

            @Override
            public void failure(RetrofitError error) {
                Timber.d("Error: " + error.toString());
            }
        });
    }

    /**
     * Fills the avatar and the three balances and wires each to its listener. Cash uses two
     * decimals in the default locale, so 3.5 shows as "3.50". Ticketz is only set when ticketz
     * info exists.
     */
    public void setupFooter(View footer) {
        if (user != null) {
            Picasso.with(footer.getContext()).load(user.getAvatarUrl()).into((ImageView) byId(footer, R.id.skz_home_footer_avatar));

            TextView ticketz = byId(footer, R.id.skz_home_footer_ticketz);
            TextView cash = byId(footer, R.id.skz_home_footer_cash);
            TextView z = byId(footer, R.id.skz_home_footer_z);

            cash.setOnClickListener(cashListener);
            z.setOnClickListener(zListener);
            ticketz.setOnClickListener(ticketzListener);

            cash.setText(String.format("%.2f", user.getCashBalance()));
            if (user.getTicketzInfo() != null) {
                String ticketzFormatted = NumberUtils.formatTicketz(user.getTicketzInfo().getBalance());
                ticketz.setText("" + ticketzFormatted);
            }
            z.setText("" + user.getZBalance());
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_user_balance_title);
    }

    /**
     * Each of the three listeners opens HomeActivity with BALANCE_TAG naming the balance that was
     * tapped.
     */
    public View.OnClickListener cashListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
            intent.putExtra(BALANCE_TAG, CASH_VALUE_TAG);
            startActivity(intent);
        }
    };

    public View.OnClickListener zListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
            intent.putExtra(BALANCE_TAG, Z_VALUE_TAG);
            startActivity(intent);
        }
    };

    public View.OnClickListener ticketzListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
            intent.putExtra(BALANCE_TAG, TICKETZ_VALUE_TAG);
            startActivity(intent);
        }
    };

    @Override
    public void success(Transaction[] transactions, Response response) {
        Timber.d("TRANSACTION LENGTH= " + transactions.length);
        if (transactions.length != 0) {
            balanceListView.setVisibility(View.VISIBLE);
            getTransactionsForListView(transactions);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        Timber.e("FAILURE GET TRANSACTIONS INFO = " + error.toString());
        // A failed next page keeps the pages already shown and lets scrolling ask again.
        if (isUpdate) {
            isUpdate = false;
            return;
        }
        // Otherwise the list is replaced with an empty adapter.
        balanceItemAdapter = new BalanceItemAdapter(result.getContext(), new ArrayList<BalanceItem>());
        if (balanceListView != null) {
            balanceListView.setAdapter(balanceItemAdapter);
        }

    }
}
