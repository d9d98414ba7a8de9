/*
 * Derives a view id from a text id by hashing alone, with no table or stored state.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * Turns the text id of a block into a view id.
 */
public final class ViewIdUtils {

    /**
     * The same text always gives the same id. Ids lie in 0x01000000..0x01FFFFFF, apart from
     * resource ids (0x7f...) and View.generateViewId() ids (below 0x01000000).
     */
    public static int toViewId(String id) {
        // The mask keeps the low 24 bits, so hash 0x12345678 gives 0x345678 and then 0x01345678;
        // two texts can still collide.
        return (id.hashCode() & 0x00FFFFFF) | 0x01000000;
    }
}
