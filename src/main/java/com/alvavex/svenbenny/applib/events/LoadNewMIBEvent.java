package com.alvavex.svenbenny.applib.events;

/**
 * Posted when the reader opens an issue; mMIBPath is the folder.
 */
public class LoadNewMIBEvent {
    public String mMIBPath;
}
