/*
 * Describes a video or sound item whose view is a VideoView with a MediaController, pointed at the
 * item's URI; BlockRenderer adds that view only while displayMode is INLINE.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A video or sound file; shown in the page only in INLINE mode, with play controls.
 */
public class MediaItem extends BlockItem {
    /**
     * The parser switches this to FULLSCREEN only when display is "fullscreen".
     */
    public DisplayMode displayMode = DisplayMode.INLINE;

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    @Override
    public View createView(Context context) {
        VideoView video = new VideoView(context);
        video.setMediaController(new MediaController(context));
        video.setVideoURI(getUri());
        return video;
    }
}
