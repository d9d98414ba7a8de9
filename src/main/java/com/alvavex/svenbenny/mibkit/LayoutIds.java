/*
 * Holds the layout resource id of a scrubber thumbnail for reader code.
 */
package com.alvavex.svenbenny.mibkit;

import com.ironlifemag.ironlife.R;

/**
 * Layout resources the reader inflates.
 */
public final class LayoutIds {
    public static final int scrubber_thumbnail = R.layout.scrubber_thumbnail;
}
