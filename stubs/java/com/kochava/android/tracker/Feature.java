// Stand-in for Kochava's tracker (com.kochava.android.tracker.Feature): sends nothing.
package com.kochava.android.tracker;

import android.content.Context;

import java.util.Map;

/**
 * Every member ignores its arguments and keeps no state.
 */
public class Feature {

    public Feature(Context context, Map<String, Object> data) {
    }

    public void linkIdentity(Map<String, String> data) {
    }

    public void event(String eventName, String eventData) {
    }
}
