/*
 * Popup settings of a block; when attributes are absent, the defaults give an inline, visible
 * popup.
 */
package com.alvavex.svenbenny.mibkit.model;

import java.io.Serializable;

/**
 * Marks a block as a popup: its views sit in one popup view, hidden unless visible.
 */
public class Popup implements Serializable {
    public PopupType type = PopupType.INLINE;
    public boolean visible = true;
}
