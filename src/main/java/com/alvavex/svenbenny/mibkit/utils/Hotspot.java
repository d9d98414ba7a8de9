package com.alvavex.svenbenny.mibkit.utils;

import java.io.Serializable;

/**
 * A tappable rectangle of a vertical (in the design pixels) and the link it opens.
 */
public final class Hotspot implements Serializable {
    /** Link (folder name) of the vertical the hotspot belongs to. */
    public final String vertical;
    public final String link;
    public final int left, top, width, height;

    public Hotspot(String vertical, String link, int left, int top, int width, int height) {
        this.vertical = vertical;
        this.link = link;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
