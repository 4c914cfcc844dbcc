/*
 * Holds one location with its key-to-id map. Gson fills the exposed fields, or createFromMap
 * rebuilds units from a generic map whose values should be nested maps.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

/**
 * The MoPub ad units of one ad location (e.g. "ftue_video"): value maps each key to an ad unit id.
 */
public class MoPubAdUnits {
    @Expose private String location;
    @Expose private HashMap<String, String> value;

    public String getLocation() {
        return location;
    }

    public HashMap<String, String> getValue() {
        return value;
    }

    /**
     * Rebuilds the units from the stored map of location to value map (see
     * LanravoPreferences.updateMopubAdUnits); values that are not maps give an empty value.
     */
    public static MoPubAdUnits[] createFromMap(Map<String, Object> aMap) {
        // There is one slot per entry of aMap, filled in that map's iteration order, so the order
        // depends on the Map type passed in.
        MoPubAdUnits[] result = new MoPubAdUnits[aMap.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : aMap.entrySet()) {
            MoPubAdUnits unit = new MoPubAdUnits();
            unit.location = entry.getKey();
            unit.value = new HashMap<>();
            if (entry.getValue() instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) entry.getValue()).entrySet()) {
                    // String.valueOf turns a number key or value into its text, and a null into
                    // "null".
                    unit.value.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            result[i++] = unit;
        }
        return result;
    }
}
