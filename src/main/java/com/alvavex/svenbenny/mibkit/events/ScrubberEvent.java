/*
 * ContentFragment handles it on the main thread while started.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Tells the reader's scrubber what to do: "off" hides it, any other action shows it.
 */
public class ScrubberEvent {
    public String mAction;
}
