/*
 * Shows the item's text in a TextView; the parser fills text from the element body, and
 * BlockRenderer gives it wrap-content size.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A piece of text at the block's position, sized to its content.
 */
public class TextItem extends BlockItem {
    public String text;

    @Override
    public View createView(Context context) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }
}
