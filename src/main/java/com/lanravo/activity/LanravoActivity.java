package com.lanravo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.lanravo.R;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.util.ApplicationBackgroundMonitor;
import com.lanravo.util.KeySequence;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.ViewUtils;

/**
 * Parent activity for all activities in Lanravo. Provides some convenience
 * and utility methods.
 */
public abstract class LanravoActivity extends AppCompatActivity {

    public LanravoUserPreferences mPrefs;
    private ApplicationBackgroundMonitor backgroundMonitor;

    /**
     * Holds the last 8 key-up codes, matching the length of the debug sequence below.
     */
    private KeySequence lastKeySequence = new KeySequence(8);


    @Override
    public void onCreate(Bundle aState) {
        super.onCreate(aState);
        // Subclasses that call setContentView again replace this base layout.
        setContentView(R.layout.lanravo_activity);

        mPrefs = LanravoUserPreferences.instance(this);
        LanravoPreferences.instance(this).applyOrientation(this);

        backgroundMonitor = new ApplicationBackgroundMonitor();
        // A monitor is registered per activity instance and unregistered in onDestroy, so
        // instances do not pile up on the application.
        getApplication().registerActivityLifecycleCallbacks(backgroundMonitor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getApplication().unregisterActivityLifecycleCallbacks(backgroundMonitor);
    }

    /**
     * Options of where to navigate to next in the activity, if applicable.
     *
     * @param aFragment The fragment to navigate to.
     */
    public abstract void navigateTo(final Fragment aFragment);

    /**
     * All activities keep an instance of user preferences saved for use.
     *
     * @return An instance of the user preferences.
     */
    public LanravoUserPreferences prefs() {
        return mPrefs;
    }

    /**
     * Convenience method to return the view from itself as a casted view type
     * specified by the parameter type declaration.
     *
     * @param aId The id of the resource.
     * @param <T> The type of view class it will be returned as.
     *
     * @return The view by id passed in.
     */
    public <T extends View> T byId(final int aId) {
        return ViewUtils.byId(this, aId);
    }

    /**
     * Convenience method to return the view from the given parent as a casted view type
     * specified by the parameter type declaration.
     *
     * @param aParent The view to search in.
     * @param aId The id of the resource.
     * @param <T> The type of view class it will be returned as.
     *
     * @return The view by id passed in.
     */
    public <T extends View> T byId(final View aParent, final int aId) {
        return ViewUtils.byId(aParent, aId);
    }

    public void placeholderToast(final String aToast) {
        ViewUtils.placeholderToast(this, aToast);
    }

    public void showProgressModal() {
        ProgressModalDialog.show(getSupportFragmentManager());
    }

    public void hideProgressModal() {
        ProgressModalDialog.dismiss(getSupportFragmentManager());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        lastKeySequence.addKeyPress(keyCode);
        // this volume key sequence opens the debug menu
        Integer[] debugSequence = new Integer[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};
        // The comparison runs on every key-up, so the menu opens as soon as the most recent 8
        // presses match the sequence. It is pushed onto the back stack so Back closes it.
        if(lastKeySequence.equals(debugSequence)){


            Fragment item = new DebugMenuFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.contents_container, item, "item").addToBackStack("item").commit();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Delegates to this activity's own monitor, which only starts observing once onCreate has run.
     */
    protected boolean didApplicationComeToForeground() {
        return backgroundMonitor.didApplicationReturnToForeground();
    }
}
