package com.alvavex.svenbenny.mibkit.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A rectangle of a vertical and the items drawn in it. Sizes are in the design pixels
 * until scale() turns them into screen pixels.
 */
public class Block implements Serializable {
    public String id;
    public int left, top, width, height;
    /** ARGB; fully transparent means no background. */
    public int backgroundColor;
    public Popup popup;
    public boolean panning;
    public float zoom = 1;
    /** Source image size and the frame it is shown in, for panning/zoom blocks. */
    public int imageWidth, imageHeight, frameWidth, frameHeight;
    /** Offset of the image in source image pixels, for panning/zoom blocks. */
    public int panX, panY;
    public final ArrayList<BlockItem> items = new ArrayList<BlockItem>();
    private int topMargin;

    public ArrayList<BlockItem> getItems() {
        return items;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** Set by the renderer to the top margin the block's views were laid out at. */
    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public int getHeight() {
        return height;
    }

    public Popup getPopup() {
        return popup;
    }

    public String getId() {
        return id;
    }

    public boolean isPanning() {
        return panning;
    }

    public float getZoom() {
        return zoom;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getPanX() {
        return panX;
    }

    public int getPanY() {
        return panY;
    }

    /**
     * Multiplies the block's and its items' positions and sizes, e.g. by screen width / design
     * width. Image, frame and pan values stay in source pixels.
     */
    public void scale(float factor) {
        left = Math.round(left * factor);
        top = Math.round(top * factor);
        width = Math.round(width * factor);
        height = Math.round(height * factor);
        for (BlockItem item : items) {
            item.scale(factor);
        }
    }
}
