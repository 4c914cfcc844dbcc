/*
 * Makes an OverlayDialogFragment fullscreen in onCreate, so the window gets sized in onStart. It
 * removes the window dim when a dialog exists. It then leaves building the content, mask included,
 * to createView in the subclass.
 */
package com.lanravo.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fullscreen overlay whose window neither dims nor draws a frame: the content darkens the screen
 * itself, with a MaskingFrameLayout that leaves a hole over the part being pointed out. Holes are
 * given in screen coordinates, which is why the overlay covers the whole screen.
 */
public abstract class MaskingOverlayDialog extends OverlayDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before onStart, where the parent sizes the window to match the screen.
        setFullscreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is added to a container, and then there is no window
        // to adjust.
        if (getDialog() != null) {
            // Zero dim, because the mask draws its own darkening and a window dim would darken the
            // hole as well.
            getDialog().getWindow().setDimAmount(0f);
        }
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the overlay's content, mask included.
     */
    protected abstract View createView(LayoutInflater aInflater, ViewGroup aContainer,
                                       Bundle aSavedInstanceState);
}
