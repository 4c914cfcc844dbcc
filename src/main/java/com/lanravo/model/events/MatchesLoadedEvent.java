package com.lanravo.model.events;

/**
 * Posted on SingletonBus once fresh matches are stored, so the match stream reloads.
 */
public class MatchesLoadedEvent {
}
