/*
 * Gson fills both fields; getTicketSubjects returns the array itself, so a change to it is seen by
 * every holder.
 */
package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * Help and support set-up: the subjects a ticket may have and where the FAQ categories live.
 */
public class SupportInfo {
    @Expose private String[] ticketSubjects;
    @Expose private String helpCategoriesUrl;

    public String[] getTicketSubjects() {
        return ticketSubjects;
    }

    public String getHelpCategoriesUrl() {
        return helpCategoriesUrl;
    }
}
