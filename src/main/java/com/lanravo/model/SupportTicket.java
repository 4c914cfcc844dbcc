/*
 * Plain support-ticket holder with no Parcel or @Expose handling; values arrive only through its
 * fields or the contact-us factory.
 */
package com.lanravo.model;

/**
 * Model for the support tickets
 */
public class SupportTicket {

    private String id;
    private String created_at;
    private String last_updated;
    private String subject;
    private String message;
    private String match_id;
    private Boolean has_unread_comments;
    private Boolean has_user_comments;

    /**
     * Fills only subject and message; id, timestamps, match_id and both comment flags stay null,
     * so callers reading them get null.
     */
    public static SupportTicket createContactUsSupportTicket(String aSubject, String aMessage) {
        SupportTicket s = new SupportTicket();
        s.subject = aSubject;
        s.message = aMessage;
        return s;
    }

    public String getId() {
        return this.id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getMatch_id() {
        return match_id;
    }

    /**
     * Boxed Boolean, so it may be null rather than false.
     */
    public Boolean getHas_unread_comments() {
        return has_unread_comments;
    }

    public Boolean getHas_user_comments() {
        return has_user_comments;
    }
}
