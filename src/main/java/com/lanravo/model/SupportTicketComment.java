package com.lanravo.model;

/**
 * Request body of a comment on a support ticket; nothing in the app sends one yet.
 */
public class SupportTicketComment {
}
