/*
 * VerticalFragment posts it for hotspot links that do not start with "#".
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * An "internal:" link to follow, e.g. "issue/101" or "library/open".
 */
public class InternalLinkEvent {
    public String mDestination;
}
