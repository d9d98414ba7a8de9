/*
 * Builds an ImageView for an overlay item and starts the shared image loader on the item's URI;
 * BlockRenderer sizes it from the item and raises it above its siblings.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An image floating over the block's other items at its own position and size.
 */
public class OverlayItem extends BlockItem {

    @Override
    public View createView(Context context) {
        ImageView image = new ImageView(context);
        ImageLoader.getInstance().displayImage(getUri().toString(), image);
        return image;
    }
}
