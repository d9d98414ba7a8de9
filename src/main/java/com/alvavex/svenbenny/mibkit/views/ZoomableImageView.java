/*
 * Keeps zoom and pan in fields and rebuilds the image matrix from them when the zoom, the drawable
 * or the view size changes. Nothing is applied until setZoom switches the scale type to MATRIX.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image shown at a zoom and pan offset through a plain matrix: the image is scaled to fill
 * the view, then by the zoom, then moved left/up by the offset (view pixels).
 */
public class ZoomableImageView extends ImageView {
    /**
     * Both limits start at 1, so setZoom pins every zoom to 1 until the limits are set.
     */
    private float maxZoom = 1;
    private float minZoom = 1;
    private float zoom = 1;
    private float panX;
    private float panY;

    public ZoomableImageView(Context context) {
        super(context);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    /**
     * The zoom is kept between the min and max zoom.
     */
    public void setZoom(float scale, float x, float y) {
        // With min 1 and max 3, a scale of 5 gives 3 and 0.5 gives 1; the pan is stored as given,
        // with no limit.
        zoom = Math.max(minZoom, Math.min(maxZoom, scale));
        panX = x;
        panY = y;
        setScaleType(ScaleType.MATRIX);
        updateMatrix();
    }

    public float getZoom() {
        return zoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable d = getDrawable();
        // Waits until a drawable with a width is set and the view is laid out; onSizeChanged runs
        // this again at layout.
        if (getScaleType() != ScaleType.MATRIX || d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        // The larger ratio makes the image cover both sides: a 1080x1920 view and a 540x1200 image
        // give max(2, 1.6) = 2, so zoom 1.5 draws at 3.
        float fill = Math.max((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        Matrix m = new Matrix();
        m.setScale(fill * zoom, fill * zoom);
        m.postTranslate(-panX, -panY);
        setImageMatrix(m);
    }
}
