// Stand-in for React Native's ReadableArray: a list of values passed between JS and Java.
package com.facebook.react.bridge;

public interface ReadableArray {

    int size();

    double getDouble(int index);

    ReadableMap getMap(int index);
}
