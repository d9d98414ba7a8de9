package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks to download an issue (its MIB).
 */
public class DownloadMIBEvent {
    /** The issue id as text. */
    public String mMIBId;
}
