// Stand-in for React Native's ReadableNativeArray: a ReadableArray backed by a list; values are
// as in WritableNativeMap.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableNativeArray implements ReadableArray {
    private final ArrayList<Object> mValues;

    ReadableNativeArray(List<?> values) {
        mValues = new ArrayList<Object>(values);
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public double getDouble(int index) {
        return ((Number) mValues.get(index)).doubleValue();
    }

    @Override
    public ReadableMap getMap(int index) {
        return Arguments.toReadableMap(mValues.get(index));
    }
}
