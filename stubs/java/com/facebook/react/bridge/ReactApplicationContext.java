// Stand-in for React Native's ReactApplicationContext: the context the host builds at start and
// hands to each package.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context) {
        super(context);
    }
}
