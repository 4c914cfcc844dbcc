// Stand-in for React Native's ReactRootView: the view a JS application is drawn into. No JS
// bundle runs here, so nothing is ever mounted in it.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    /**
     * Nothing was mounted, so there is nothing to take down.
     */
    public void unmountReactApplication() {
    }
}
