package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted when a page view of the reader is long-pressed.
 */
public class LongPressEvent {
}
