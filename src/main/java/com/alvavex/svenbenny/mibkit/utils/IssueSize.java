/*
 * Immutable width and height pair fixed at construction; it is Serializable, so it can be written
 * with Java serialisation.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.io.Serializable;

/**
 * Design size of an issue's pages in pixels (from its device string).
 */
public final class IssueSize implements Serializable {
    public final int width;
    public final int height;

    public IssueSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
