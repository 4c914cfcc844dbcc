// Stand-in for React Native's ReactContextBaseJavaModule: base of the native modules that keep
// their context.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    /**
     * The activity the host last gave the context, or null.
     */
    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    /**
     * Constants exported to JS; none by default.
     */
    public Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}
