// Stand-in for React Native's ViewManager: makes the native view behind a JS component.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {

    /**
     * The component name JS uses.
     */
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);
}
