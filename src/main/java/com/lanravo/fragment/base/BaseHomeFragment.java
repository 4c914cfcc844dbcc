/*
 * Base for screens hosted by HomeActivity. It provides a title hook for the activity and forwards
 * navigation and placeholder toasts to it.
 */
package com.lanravo.fragment.base;

import android.support.v4.app.Fragment;

import com.lanravo.activity.HomeActivity;
import com.lanravo.util.ViewUtils;

/**
 * A screen shown inside HomeActivity.
 */
public class BaseHomeFragment extends BaseLanravoFragment {

    /**
     * @return The title HomeActivity shows for this screen; null when the screen has none.
     */
    public String getTitle() {
        // Overridden by screens that have a title, such as SupportMessageDetailsFragment, which
        // returns its ticket's subject.
        return null;
    }

    /**
     * Shows aFragment as the next screen of HomeActivity.
     */
    public void navigateTo(final Fragment aFragment) {
        ((HomeActivity) getActivity()).navigateTo(aFragment);
    }

    /**
     * Uses the hosting activity as the context for ViewUtils.
     */
    public void placeholderToast(final String aToast) {
        ViewUtils.placeholderToast(getActivity(), aToast);
    }
}
