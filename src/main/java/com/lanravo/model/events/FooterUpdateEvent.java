package com.lanravo.model.events;

/**
 * Posted on the otto bus when the stored user was refreshed, so the footer balances are redrawn.
 */
public class FooterUpdateEvent {
}
