/*
 * Two popup kinds; BlockRenderer returns no views for MODAL blocks.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * Inline popups are laid out in the page; modal ones get no views there.
 */
public enum PopupType {
    INLINE, MODAL
}
