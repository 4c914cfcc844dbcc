// Stand-in for React Native's ReactContext: keeps the native modules the host registered, the
// activity in front, and records the events sent to JS while the instance is active.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<Pair<String, Object>> mEmittedEvents = new ArrayList<>();
    private boolean mActive;
    private Activity mCurrentActivity;

    /**
     * Events emitted while no instance is active are dropped.
     */
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    if (mActive) {
                        mEmittedEvents.add(new Pair<>(eventName, data));
                    }
                }
            };

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Called by the host once the modules are built; the instance is active from then on.
     */
    public void initializeWithModules(List<NativeModule> modules) {
        mNativeModules.addAll(modules);
        mActive = true;
    }

    /**
     * Called by the host on teardown: each module gets onCatalystInstanceDestroy.
     */
    public void destroy() {
        mActive = false;
        for (NativeModule module : mNativeModules) {
            module.onCatalystInstanceDestroy();
        }
        mNativeModules.clear();
        mCurrentActivity = null;
    }

    public boolean hasActiveCatalystInstance() {
        return mActive;
    }

    /**
     * The registered module of the given class, or null when none is.
     */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mNativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    /**
     * Only the device event emitter exists here.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Asking for any other JS module interface fails here with a ClassCastException, while
        // React Native hands back a proxy for any registered JS module.
        return jsInterface.cast(mEventEmitter);
    }

    /**
     * Events sent to JS so far, as (name, params), in order.
     */
    public List<Pair<String, Object>> getEmittedEvents() {
        return mEmittedEvents;
    }

    /**
     * Set by the host when an activity comes to the front.
     */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
