package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.SettingCell;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * The fragment that will be added to the game's {@link android.app.Activity} that will
 * setup the new user sequence.
 */
public class WelcomeFragment extends BaseLanravoFragment {

    // Lanravo API
    private LanravoApi mLanravoApi;

    // DB: SharedPrefs
    private LanravoPreferences prefGlobal;

    // Container ID
    public int mContainerId = -1;
    
    // Activity context
    private FragmentActivity mActivity;

    // FTUE: Load when callbacks are complete
    private int proceedCounter = 2;

    // Counter value held during a pause; MAX_VALUE when not paused
    private int pausedCounter = Integer.MAX_VALUE;

    /**
     * Model:   Handle the response for the games settings
     * View:    Does nothing, maintain load state
     * Control: None
     */
    private final Callback<SettingCell[]> mSettingCallback =
            new Callback<SettingCell[]>() {

                // Each of the two setup calls decrements proceedCounter once, and whichever
                // succeeds second (counter reaches 0) opens the FTUE, so the calls may finish in
                // either order.
                @Override
                public void success(SettingCell[] settings, Response response) {
                    // Update shared pref with settings changes
                    prefGlobal.updateSettings(settings);
                    // Call FTUE load for tutorial sequence
                    if (--proceedCounter <= 0)
                        loadFTUE();
                }

                // Failure does not touch proceedCounter, so the FTUE stays blocked until a retry
                // from the dialog succeeds.
                @Override
                public void failure(RetrofitError retrofitError) {
                    // This exact text is matched in showErrorDialog to choose the retry, so the
                    // two must change together.
                    showErrorDialog("Error getting Game Settings", null);
                }
            };

    /**
     * Model:   Handle the response for the games mopub ad units
     * View:    Does nothing, maintain load state
     * Control: None
     */
    private final LanravoCallback<MoPubAdUnits[]> mMopubCallback =
            new LanravoCallback<MoPubAdUnits[]>(mActivity) {

                // The LanravoCallback is built while fields initialize, before onCreate sets
                // mActivity, so its constructor gets null here.
                @Override
                public void success(MoPubAdUnits[] moPubAdUnits) {
                    // Update shared pref with mopub settings changes
                    prefGlobal.updateMopubAdUnits(moPubAdUnits);
                    // Call FTUE load for tutorial sequence
                    if (--proceedCounter <= 0)
                        loadFTUE();
                }

                @Override
                public void failure(LanravoError lanravoError) {
                    // The dialog's positive button looks for this exact text to call getMoPubUnits
                    // again.
                    showErrorDialog("Error getting MoPub settings", null);
                }
            };

    /**
     * Builds the callback run after the user is created and logged in; on success it
     * clears the database and requests the game settings and mopub ad units.
     *
     * @param activity Games {@link android.app.Activity}
     * @return LanravoCallback for the login result
     */
    private LanravoCallback mCompletionCallback(final FragmentActivity activity) {
        return new LanravoCallback<Object>(activity) {

            @Override
            public void success(Object o) {
                // The login result can come back after the activity has started closing; then the
                // DB is not cleared and no settings are requested.
                if (activity != null && !activity.isFinishing()) {
                    // Get database helper instance and clear the DB
                    LanravoDBHelper lanravoDBHelper = LanravoDBHelper.getInstance(activity);
                    lanravoDBHelper.clearDBOnExists();

                    // API: Get settings & mopub ids
                    mLanravoApi.getSettings(mSettingCallback);
                    // Both requests are sent together; proceedCounter starts at 2 so the FTUE
                    // waits for both to succeed.
                    mLanravoApi.getMoPubUnits(mMopubCallback);
                }
            }

            @Override
            public void failure(LanravoError error) {
                error.printStackTrace();

                // Only RetrofitError failures show a dialog, and its empty text makes the positive
                // button go to the NETWORK retry branch.
                if (error instanceof RetrofitError) {
                    showErrorDialog("", error);
                }
            }
        };
    }

    /**
     * Lifecycle: Create
     *
     * @param savedInstanceState the {@link android.os.Bundle} state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity context
        if (mActivity == null)
            mActivity = getActivity();
        // API: Instance and get object
        mLanravoApi = ApiClient.getInstance(mActivity).api();
        // GlobalUserPrefs: Instance of util
        prefGlobal = LanravoPreferences.instance(getActivity());
        // Login starts on every onCreate, so a recreated fragment runs the whole sequence again
        // with a fresh proceedCounter of 2.
        ApiClient apiClient = ApiClient.getInstance(mActivity);
        apiClient.createUserAndLogIn(mCompletionCallback(mActivity), mActivity);
    }

    /**
     * Layout: Build components
     *
     * @param inflater  LayoutInflater used to inflate the Layout
     * @param container the root ViewGroup which will contain or parent
     * @param savedInstanceState the saved state
     * @return the loaded view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Intermediate view used for load
        View v = inflater.inflate(R.layout.welcome_fragment, container, false);
        // Container ID
        mContainerId = container.getId();
        // View
        return v;
    }

    /**
     * Lifecycle: Resume
     */
    @Override
    public void onResume() {
        // Restores the counter with any successes that arrived during the pause, and loads the
        // FTUE if it reached 0 while paused or before the first resume.
        super.onResume();

        proceedCounter = pausedCounter - (Integer.MAX_VALUE - proceedCounter);

        // Load FTUE sequence
        if (proceedCounter <= 0 && pausedCounter > 0)
            loadFTUE();
        pausedCounter = Integer.MAX_VALUE;
    }

    /**
     * Lifecycle: Pause
     */
    @Override
    public void onPause() {
        // While paused, a late success only decrements from MAX_VALUE and stays far above 0, so no
        // fragment transaction runs while the activity is stopped.
        super.onPause();

        // Cancel proceed
        pausedCounter = proceedCounter;
        proceedCounter = Integer.MAX_VALUE;

    }

    /**
     * Method that handles showing the FTUE sequence
     */
    private void loadFTUE() {
        // Callbacks may run off the main thread; fragment transactions must run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Build the FTUE fragment
                    FTUEFragment ftueFragment = new FTUEFragment();
                    // Needs mContainerId from onCreateView; it is -1 until the view is built.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(mContainerId, ftueFragment, "SKZ_FTUE_FRAGMENT")
                            .addToBackStack("welcome")
                            .commit();

                }
        });
    }

    /**
     * Method to handle error dialogs
     *
     * @param string the string generated for the error
     */
    private void showErrorDialog(final String string, final LanravoError error) {
        GeneralAlertDialog.NoticeDialogListener alertDialogListener = new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                // The branch is chosen by exact string match against the text given in the failure
                // callbacks.
                if (string.equals("Error getting MoPub settings"))
                {
                    dialog.dismiss();
                    mLanravoApi.getMoPubUnits(mMopubCallback);
                }
                else if (string.equals("Error getting Game Settings"))
                {
                    dialog.dismiss();
                    mLanravoApi.getSettings(mSettingCallback);
                }
                else if (error instanceof RetrofitError &&
                               ((RetrofitError) error).getKind() == RetrofitError.Kind.NETWORK) {
                    dialog.dismiss();
                    ApiClient ac = ApiClient.getInstance(mActivity);
                    ac.createUserAndLogIn(mCompletionCallback(mActivity), mActivity);
                }
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();

            }
        };

        // Create dialog and show fragment
        GeneralAlertDialog alertFragment = GeneralAlertDialog.newInstance(null,
                GeneralAlertDialogType.HTTP_CONNECTION_ERROR, alertDialogListener);
        // Called on the class, so this setting applies to GeneralAlertDialog as a whole and not
        // only to alertFragment.
        GeneralAlertDialog.setShowCancelButton(false);
        alertFragment.show(mActivity.getSupportFragmentManager());
    }
}
