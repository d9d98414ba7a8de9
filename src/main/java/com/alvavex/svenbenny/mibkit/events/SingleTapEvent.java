package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted when a page of the reader is tapped once; the reader then shows its scrubber.
 */
public class SingleTapEvent {
}
