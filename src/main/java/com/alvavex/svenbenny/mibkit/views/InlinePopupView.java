/*
 * A plain FrameLayout with only the code constructor, so it can be built in code but not inflated
 * from XML.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the views of an inline popup block at the block's place in the page.
 */
public class InlinePopupView extends FrameLayout {

    public InlinePopupView(Context context) {
        super(context);
    }
}
