package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the Play expansion downloader's progress report: b is the overall progress in
 * bytes.
 */
public class DownloadProgressInfo {
    public long b;
}
