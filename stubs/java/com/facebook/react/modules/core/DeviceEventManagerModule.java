// Stand-in for React Native's DeviceEventManagerModule: holds the emitter interface Java uses to
// send events to JS (see ReactContext.getJSModule).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter extends JavaScriptModule {

        void emit(String eventName, Object data);
    }
}
