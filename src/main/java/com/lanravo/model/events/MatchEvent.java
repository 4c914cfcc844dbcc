package com.lanravo.model.events;

/**
 * Posted on SingletonBus when a match result was not sent (no player of the user, or the
 * request failed).
 */
public class MatchEvent {
}
