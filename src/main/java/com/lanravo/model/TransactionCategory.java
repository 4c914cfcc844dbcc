/*
 * Holds one balance-history filter read from JSON: getText gives the label to show and getType
 * gives the value the request carries.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * A filter of the balance history: text is its label, type the category value sent with the
 * transactions request.
 */
public class TransactionCategory {
    @Expose private String text;
    @Expose private String type;

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }
}
