// Stand-in for React Native's ReactInstanceManager: does what the host does at start, without a
// JS bundle or native bridge: builds the context and asks each registered package for its native
// modules.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private ReactApplicationContext mCurrentReactContext;
    private Activity mCurrentActivity;

    private ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds the context and its native modules at once, on the calling thread: there is no
     * bundle to load first.
     */
    public void createReactContextInBackground() {
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            // Only the registered packages are asked; React Native also adds its core modules
            // package, which this stub does not.
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.initializeWithModules(modules);
        if (mCurrentActivity != null) {
            context.onHostResume(mCurrentActivity);
        }
        mCurrentReactContext = context;
    }

    /**
     * Null until createReactContextInBackground has run, and again after destroy.
     */
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /**
     * Gives the activity now in front to the context (now, or once it is built).
     */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    /**
     * Tears down the context: its modules get onCatalystInstanceDestroy.
     */
    public void destroy() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.destroy();
            mCurrentReactContext = null;
        }
        mCurrentActivity = null;
    }

    public static class Builder {
        private Application mApplication;
        private final List<ReactPackage> mPackages = new ArrayList<>();

        public Builder setApplication(Application application) {
            mApplication = application;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        /**
         * No check here: without setApplication, the manager is built with a null application,
         * whereas React Native's builder throws.
         */
        public ReactInstanceManager build() {
            return new ReactInstanceManager(mApplication, new ArrayList<>(mPackages));
        }
    }
}
