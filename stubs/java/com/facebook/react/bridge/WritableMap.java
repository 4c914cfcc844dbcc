// Stand-in for React Native's WritableMap: a ReadableMap that Java fills before sending to JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {

    void putString(String key, String value);

    void putBoolean(String key, boolean value);
}
