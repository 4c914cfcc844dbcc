// Stand-in for React Native's NativeModule: a Java module registered with the host.
package com.facebook.react.bridge;

public interface NativeModule {

    /**
     * The name JS knows the module by.
     */
    String getName();

    /**
     * Called when the host tears the context down.
     */
    void onCatalystInstanceDestroy();
}
