/*
 * One event class for all three stages; subscribers tell them apart by isStarted and isDone.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted by the Decompressor: started (with the entry count), progress (entries done) and done
 * (with the result). mMIBPath is the zip, mDecompressPath the folder it is unpacked to.
 */
public class DecompressEvent {
    public boolean isStarted;
    public boolean isDone;
    public boolean result;
    public String mMIBPath;
    public String mDecompressPath;
    public long mNumOfEntries;
    /**
     * Entries done so far.
     */
    public int mProgress;
}
