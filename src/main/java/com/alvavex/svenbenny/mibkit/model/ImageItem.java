/*
 * Supplies a plain ImageView for an image item; createView delegates to createImageView, which
 * BlockRenderer calls directly so it gets an ImageView.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * An image filling its block; the renderer loads the file into the view.
 */
public class ImageItem extends BlockItem {

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }

    @Override
    public View createView(Context context) {
        return createImageView(context);
    }
}
