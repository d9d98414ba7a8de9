/*
 * Base of the things a block draws: each subclass makes its own View, while this class keeps the
 * file and the rectangle that Block.scale resizes.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.Serializable;

/**
 * One item of a block. Position and size (used by media and overlay items) are relative to the
 * block.
 */
public abstract class BlockItem implements Serializable {
    /** Absolute path of the item's file, or null. */
    public String file;
    public int left, top, width, height;

    /** A file:// URI of the item's file, or null when it has none. */
    public Uri getUri() {
        return file == null ? null : Uri.fromFile(new File(file));
    }

    /**
     * Each subclass builds its own view for the given context.
     */
    public abstract View createView(Context context);

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Package-private, so only the model's scale calls (from Block, and overrides such as
     * HostedItem's) change the sizes.
     */
    void scale(float factor) {
        left = Math.round(left * factor);
        top = Math.round(top * factor);
        width = Math.round(width * factor);
        height = Math.round(height * factor);
    }
}
