package com.alvavex.svenbenny.whitelabelapplication.expansion;

import com.google.android.vending.expansion.downloader.a.n;

/**
 * Downloads the single issue's expansion file.
 */
public class SingleIssueDownloaderService extends n {
    /** Salt of the licence obfuscator. */
    public static final byte[] SALT = {7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84};
}
