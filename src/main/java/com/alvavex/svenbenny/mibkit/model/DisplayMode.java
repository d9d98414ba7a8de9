/*
 * Names the two playback places a media item can choose between.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * Where a media item plays: inside its block, or not in the page at all.
 */
public enum DisplayMode {
    INLINE, FULLSCREEN
}
