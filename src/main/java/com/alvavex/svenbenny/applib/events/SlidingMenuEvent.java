/*
 * Carries the chosen sliding menu entry to the main screen over the event bus.
 */
package com.alvavex.svenbenny.applib.events;

/**
 * Asks the main screen to show the screen of a sliding menu entry.
 */
public class SlidingMenuEvent {

    /** The menu entries, in menu order. */
    public enum EVENT { STORELIBRARY, FAVORITES, LIVE, MYACCOUNT, ALERTS, FEEDBACK, ABOUT, IMPORT_EXPORT, NOW_READING, HELP }

    /**
     * Which menu entry was chosen.
     */
    public EVENT eventType;

    public SlidingMenuEvent(EVENT eventType) {
        this.eventType = eventType;
    }
}
