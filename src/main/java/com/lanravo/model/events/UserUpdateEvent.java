package com.lanravo.model.events;

/**
 * Posted on the otto bus when the user or their matches changed, so the views showing them
 * refresh.
 */
public class UserUpdateEvent {
}
