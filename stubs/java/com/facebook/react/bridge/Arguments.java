// Stand-in for React Native's Arguments: builds bridge maps and arrays from plain Java ones, as
// the JS side would send them (e.g. from JSON parsed by Gson).
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {

    /**
     * Nested java.util.Map and List values are read back as ReadableMap and ReadableArray.
     */
    public static WritableNativeMap makeNativeMap(Map<String, ?> values) {
        WritableNativeMap map = new WritableNativeMap();
        map.mValues.putAll(values);
        return map;
    }

    public static ReadableArray makeNativeArray(List<?> values) {
        return new ReadableNativeArray(values);
    }

    @SuppressWarnings("unchecked")
    static ReadableMap toReadableMap(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, ?>) value);
        }
        return (ReadableMap) value;
    }

    static ReadableArray toReadableArray(Object value) {
        if (value instanceof List) {
            return makeNativeArray((List<?>) value);
        }
        return (ReadableArray) value;
    }
}
