// Stand-in for React Native's ReadableMap: a map of values passed between JS and Java.
package com.facebook.react.bridge;

public interface ReadableMap {

    boolean hasKey(String name);

    /**
     * True when the key is missing or holds null.
     */
    boolean isNull(String name);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);
}
