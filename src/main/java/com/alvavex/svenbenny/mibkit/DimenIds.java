/*
 * Collects the dimension resource ids the reader uses into constants, so reader code refers to
 * these names instead of the app's R class directly.
 */
package com.alvavex.svenbenny.mibkit;

import com.ironlifemag.ironlife.R;

/**
 * Dimension resources the reader reads (values in res/values/mibkit.xml).
 */
public final class DimenIds {
    public static final int hotZoneMargin = R.dimen.hotZoneMargin;
    public static final int default_scrubber_preview_width = R.dimen.default_scrubber_preview_width;
    public static final int default_scrubber_preview_height = R.dimen.default_scrubber_preview_height;
}
