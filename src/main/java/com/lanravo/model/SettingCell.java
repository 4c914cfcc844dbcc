/*
 * Gson fills both fields, and the value is handed back as raw text with no conversion here.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * One game setting from the server, a key and its value as text.
 */
public class SettingCell {
    @Expose private String key;
    @Expose private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
