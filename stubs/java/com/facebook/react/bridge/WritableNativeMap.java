// Stand-in for React Native's WritableNativeMap: a WritableMap backed by a HashMap. Values are
// Strings, Booleans, Numbers, null, maps (a ReadableMap or a java.util.Map) and arrays (a
// ReadableArray or a java.util.List).
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap implements WritableMap {
    final HashMap<String, Object> mValues = new HashMap<>();

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mValues.get(name) == null;
    }

    @Override
    public String getString(String name) {
        return (String) mValues.get(name);
    }

    /**
     * A missing key fails here with a NullPointerException from the unboxing, and so do getDouble
     * and getBoolean, while React Native throws its NoSuchKeyException.
     */
    @Override
    public int getInt(String name) {
        return ((Number) mValues.get(name)).intValue();
    }

    @Override
    public double getDouble(String name) {
        return ((Number) mValues.get(name)).doubleValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) mValues.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return Arguments.toReadableMap(mValues.get(name));
    }

    @Override
    public ReadableArray getArray(String name) {
        return Arguments.toReadableArray(mValues.get(name));
    }

    @Override
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }
}
