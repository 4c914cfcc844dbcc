package com.lanravo.react;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * RCTViewManagers wrap native Views for usage in JS.
 *
 * This implementation provides a plain ReactViewGroup for SKZReactBeveledButton.
 */
public class BeveledButtonViewManager extends ViewGroupManager<ReactViewGroup> {
    @Override
    public String getName() {
        // This string is the component name JS uses to refer to this view.
        return "SKZReactBeveledButton";
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
        // No bevel drawing happens here; the JS side gets a plain view group.
        return new ReactViewGroup(reactContext);
    }
}
