// Stand-in for React Native's NetworkingModule ("RCTNetworking"): the module JS networking goes
// through. It takes its client from OkHttpClientProvider when built; no JS sends requests here.
package com.facebook.react.modules.network;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import okhttp3.OkHttpClient;

public class NetworkingModule extends ReactContextBaseJavaModule {
    private final OkHttpClient mClient;

    public NetworkingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mClient = OkHttpClientProvider.getOkHttpClient();
    }

    @Override
    public String getName() {
        return "RCTNetworking";
    }
}
